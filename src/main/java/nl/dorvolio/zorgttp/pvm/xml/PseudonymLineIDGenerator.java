/*
 * Produces an array of strings for each pseudonymization record context.
 */
package nl.dorvolio.zorgttp.pvm.xml;


public interface PseudonymLineIDGenerator {

  String[] next(PseudonimizationRecordContext context);
}
