/*
 * The two operation kinds a rule can carry, read from the end of its operation cell.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops;

public enum RestrictionOperationTypes
{
	BLANK, KEEP
}
