/*
 * Checked exception that target file selection may throw, as findTargetFile declares.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

public class MultipleMatchesException extends Exception {

	public MultipleMatchesException(String message) {
		super(message);
	}
}
