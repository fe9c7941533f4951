/*
 * Builds each CSVRowImpl by copying every argument into a new row, and adds one setting that
 * applies to the whole factory.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.util.List;

public class CSVRowFactoryImpl implements CSVRowFactory {

	/**
	 * True by default, and passed to every row this factory creates as that row's
	 * invalid-XML-character setting.
	 */
	private boolean preventXMLExceptionFromCSVQuotedValues = true;

	@Override
	public CSVRow createNewRow(File sourceFile, int lineNumber, List<String> columnNames, String[] values, String separator, String quote) {
		CSVRowImpl newRow = new CSVRowImpl();
		newRow.setSourceFile(sourceFile);
		newRow.setLineNumber(lineNumber);
		newRow.setColumnNames(columnNames);
		newRow.setValues(values);
		newRow.setSeparator(separator);
		newRow.setQuote(quote);
		newRow.setExceptOnInvalidXMLCharacters(preventXMLExceptionFromCSVQuotedValues);
		return newRow;
	}

	public void setPreventXMLExceptionFromCSVQuotedValues(boolean preventXMLExceptionFromCSVQuotedValues) {
		this.preventXMLExceptionFromCSVQuotedValues=preventXMLExceptionFromCSVQuotedValues;
	}

}
