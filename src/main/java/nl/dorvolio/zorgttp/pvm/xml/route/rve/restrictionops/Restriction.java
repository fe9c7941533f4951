/*
 * Holds one parsed rule: file type, record key, position range, source line and operation.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops;

public record Restriction(String filetype, String key, int start, int length, long lineNumber, RestrictionOperation operation) {
}
