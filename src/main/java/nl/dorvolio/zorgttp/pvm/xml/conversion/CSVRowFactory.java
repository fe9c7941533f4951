/*
 * Builds one CSVRow from a parsed line together with its column names and quoting settings.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.util.List;

public interface CSVRowFactory {

	public CSVRow createNewRow(File sourceFile, int lineNumber, List<String> columnNames, String[] values, String separator, String quote);

}
