package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.List;

/**
 * One parsed CSV line whose values can be read by index or by column label.
 */
public interface CSVRow {

	public int getLineNumber();

	public String[] getValue();

	public String getValue(int column);

	public String getValue(String columnName);

	/**
	 * Returns the values at the specified column as a property value in XML
	 * eg:
	 * <div msg="XML-encoded &lt;value &gt; &amp; ('=apos;' and &quot;=quot;)">
	 * 
	 */
	public String getXMLEncodedValue(int column);

	public String getXMLEncodedValue(String columnName);

	public int getSize();

	public String getColumnLabel(int column);

	/**
	 * Returns all the values of this row, excluding the columns in columnLabels
	 * @param columnLabels the columns to exclude
	 * @return String[]
	 */
	public String[] getAllValuesExcluding(List<String> columnLabels);

	/**
	 * Returns all the values of this row, excluding the columns in columnLabels
	 * @param columnLabels the columns to exclude
	 * @return String[]
	 */
	public String[] getAllValuesExcluding(String[] columnLabels);

	/**
	 * Returns all the values of this row, excluding the columns in columnIndexes
	 * @param columnIndexes the indexes of the columns to exclude
	 * @return String[]
	 */
	public String[] getAllValuesExcludingIndices(int[] columnIndexes);
	public String[] getAllValuesExcludingIndices(List<Integer> columnIndexes);


	public String[] getAllValuesBetween(int startColumn, int endColumn);

	public String[] getAllValuesBetween(String from, String to);

	public String[] getAllValuesFrom(int index);

	public String[] getAllValuesFrom(String columnName);

	public String[] getAllValuesUpTo(int index);

	public String[] getAllValuesUpTo(String columnName);

	/**
	 * Returns the values for the columns with names columnLabels
	 * @param columnLabels the column names
	 * @return String[]
	 */
	public String[] getSelectedValues(String[] columnLabels);

	/**
	 * Returns the values for the columns at columnIndexes
	 * @param columnIndexes the columns indexes
	 * @return String[]
	 */
	public String[] getSelectedValues(int[] columnIndexes);

	public String getColumnName(int column);

	/*
	 * Returns an attribute in XML format: attribute="valueOfAttribute".
	 * Values are XML encoded, but no element name is added before the '='-sign.
	 *
	 *  @param columnName the columnlabel to take the attribute name from and the index of the value from
	 */
	public String getXMLAttributeValue(String columnName);

	/*
	 * Returns an attribute in XML format: attribute="valueOfAttribute".
	 * Values are XML encoded, but no element name is added before the '='-sign.
	 *
	 *  @param index index for both the columnlabel to take the attribute name from and the value from
	 */
	public String getXMLAttributeValue(int index);

	/*
	 * Escapes and XML encodes and returns value from key with a \" sign around it.
	 */
	public String toXMLAttributeValue(String key);

	/*
	 * Returns the raw value of the column with \" around it
	 * @param key the column name
	 */
	public String getCSVQuotedValue(String key);

	public String getCSVQuotedValue(int columnIndex);

	public List<String> getColumnNames();

	public String toCSVQuotedValue(String value);

	public String toCSVQuotedValues(String[] quotedString);

	public boolean hasColumnName(String columnName);


}
