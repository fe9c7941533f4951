/*
 * Exposes CSVMemoryVelocityApplier unchanged under this name, adding no members.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

public class CSVVelocityApplier extends CSVMemoryVelocityApplier {

}
