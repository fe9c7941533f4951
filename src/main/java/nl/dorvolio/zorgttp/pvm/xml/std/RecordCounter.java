/*
 * Numbers records in the order of the calls and returns the number as the line ID.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.xml.PseudonymLineIDGenerator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public class RecordCounter implements PseudonymLineIDGenerator {

	long value = 1;
	
	@Override
	public String[] next(PseudonimizationRecordContext pc) {
		// The first call gives {"1", null} and the next gives {"2", null}; the second slot is
		// always null.
		String result[] = new String[]{String.valueOf(value), null};
		value++; 
		return result;
	}

}
