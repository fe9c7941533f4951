/*
 * Callback that receives header properties as a name and text, plus an optional hook called when a
 * new header starts.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;

public interface HeaderPropertyHandler {
	
	public void handleHeaderProperty(String name, String text, ProcessingResult result);

	public default void newHeader(ProcessingResult result) {
	}

}
