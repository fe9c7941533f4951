package nl.dorvolio.zorgttp.pvm.xml.conversion;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 Interface class for iterating over CSV rows with easy access to CSV data 
 of each row, streaming inputs including constructing summary lists in an
 accumulation phase during iteration (e.g. to count values for each column
 name prior to generating output) and process them in later phases.<br>
 Default implementation does regard missing columns values for header labels
 as ignorable (violating RFC4180).
 */
public interface CSVRowIterator extends Iterator<CSVRow> {

	/**
	 * Column names for csv input.
	 *
	 * @return A list of column names (can be null).
	 * @throws IOException When the column names could not be read from the csv.
	 */
	List<String> getColumnNames() throws IOException;

	/**
	 * Returns file for csv input prepared to read from file.
	 *
	 * @return File of csv input.
	 */
	File getCsvFile();

	/**
	 * Returns csv reader for csv input, prepared to read from file.
	 *
	 * @return Reader of csv input.
	 */
	CSVReader getCsvInput() throws IOException;

	/**
	 * Close opened csv input.
	 */
	void closeCsvInput() throws IOException;

	/**
	 * Setter for CSVReader (to read from already available csv input).
	 *
	 * @param csvInput Reader of csv input.
	 */
	void setCsvInput(CSVReader csvInput);

	/**
	 * Sets the separator character of the input stream.
	 *
	 * @param separator The separator character
	 */
	void setSeparator(String separator);

	/**
	 * Returns the separator character of the input stream.
	 *
	 * @return Separator character
	 */
	String getSeparator();

	/**
	 * Sets the quote of the input stream.
	 *
	 * @param quote The quote
	 */
	void setQuote(String quote);

	/**
	 * Returns the quote that surrounds values in the input stream.
	 *
	 * @return Quote for csv values.
	 */
	String getQuote();

	/**
	 * Toggle functionality to convert the first row of an input stream into
	 * column names.
	 *
	 * @param firstLineForColumnLabels When true, the first row of an input stream
	 *                                 is converted into column names.
	 */
	void setFirstLineForColumnLabels(boolean firstLineForColumnLabels);

	/**
	 * Setter for the factory that creates the rows.
	 */
	void setRowFactory(CSVRowFactory rowFactory);

	/**
	 * Builds a quoted representation of a value for a CSV line.
	 * 
	 * @param value value content without extra CSV characters such as separator and
	 *              quotation. Cannot be null
	 * @return value quoted with given separator and quotation character
	 */
	String getCSVQuotedValue(String value);

	/**
	 * Builds a quoted set representation of a set of values for a CSV line.
	 * 
	 * @param values value content without extra CSV characters such as separator and
	 *               quotation. Cannot be null
	 * @return value quoted with given separator and quotation character
	 */
	String getCSVQuotedValues(String[] values);

	/**
	 * Builds a quoted set representation of a set of values for a CSV line, using
	 * a custom separator.
	 * 
	 * @param values value content without extra CSV characters such as separator and
	 *               quotation. Cannot be null
	 * @return value quoted with given separator and quotation character
	 */
	String getCSVQuotedValuesSeparator(String[] values, String customSeparator);

	/**
	 * Retrieval of column name by regular expression. Returns the column name
	 * that is the only one matching the regular expression.
	 *
	 * @param regex
	 * @return the full header, or null when no or multiple headers match.
	 */
	String findColumnByRegEx(String regex) throws IOException;

	/**
	 * Returns the column name based on input indices.
	 * If index does not exist, an exception is thrown.   
	 *
	 * @param columnIndex index of column
	 */
	String getColumnLabel(int columnIndex) throws IOException;

	/**
	 * Return all column names except the columns designated for exclusion.
	 *
	 * @param excludeHeaderNames contains a list of header names that should be
	 *                           ignored.
	 * @return the selected headers.
	 */
	String[] getHeadersExcluding(List<String> excludeHeaderNames) throws IOException;

	/**
	 * Return string represenations containing all column names for iterating
	 * currently over input stream, except columns as designated by column names for
	 * exclusion.
	 *
	 * @param excludeHeaderNames contains a list of header names that should be
	 *                           ignored.
	 * @return the selected headers.
	 */
	String[] getHeadersExcluding(String[] excludeHeaderNames) throws IOException;

	/**
	 * Whether the header labels contain this exact name.
	 */
	public boolean hasColumnName(String columnName);

}
