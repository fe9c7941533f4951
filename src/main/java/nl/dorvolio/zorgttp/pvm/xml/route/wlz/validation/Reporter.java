/*
 * Callback that receives each diagnostic together with the input file it belongs to.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.wlz.validation;

public interface Reporter {

	void found(String inputFile, Diagnostic diag);

}
