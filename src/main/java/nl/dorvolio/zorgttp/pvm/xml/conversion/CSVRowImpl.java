/*
 * Holds one parsed CSV record: its values, the column names, source file, line number, separator
 * and quote. It answers lookups by column index or by name. Name lookups go through a uniqueness
 * check that maps a missing name to -1, and every index read goes through getValue, which turns an
 * out-of-range index into null. Range, exclusion and selection helpers build an index array and
 * pass it to getSelectedValues. Output helpers escape values for XML or re-quote them as CSV,
 * optionally rejecting characters invalid in XML.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.text.StringEscapeUtils;

public class CSVRowImpl implements CSVRow {

	private File sourceFile;
	private int lineNumber;
	private boolean exceptOnInvalidXMLCharacters;
	/**
	 * Starts as an empty array, so getSize and the range helpers see zero values on a row that was
	 * never filled.
	 */
	private String[] values = new String[0];
	private List<String> columnNames;
	protected String separator;
	protected String quote;

	public File getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(final File sourceFile) {
		this.sourceFile = sourceFile;
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(final int lineNumber) {
		this.lineNumber = lineNumber;
	}

	@Override
	public String[] getValue() {
		return values;
	}

	@Override
	public String getValue(final int index) {
		// Returns null for a null array, a negative index or an index past the end, so callers can
		// pass the -1 from a failed name lookup.
		return values != null && (index >= 0 && index < values.length) ? values[index] : null;
	}

	@Override
	public String getValue(final String name) {
		return getValue(getColumnIndex(name));
	}

	@Override
	public String getXMLEncodedValue(final int index) {
		return xmlEncode(getValue(index));
	}

	@Override
	public String getXMLEncodedValue(final String name) {
		return xmlEncode(getValue(name));
	}

	/**
	 * Requires setColumnNames to have been called first. An absent name gives -1 from both indexOf
	 * and lastIndexOf, and that -1 is returned. A name that appears twice, as in [id, id], gives 0
	 * versus 1 and throws.
	 */
	private int getColumnIndex(final String name) {
		final int firstIndex = columnNames.indexOf(name);
		if (firstIndex == columnNames.lastIndexOf(name)) {
			return firstIndex;
		} else {
			throw new IllegalArgumentException("Column name " + name + " is not unique.");
		}
	}

	public void setValues(final String[] values) {
		this.values = values;
	}

	@Override
	public int getSize() {
		return values.length;
	}

	@Override
	public String getColumnLabel(final int columnIndex) {
		return columnNames.get(columnIndex);
	}

	public void setColumnNames(final List<String> columnNames) {
		this.columnNames = columnNames;
	}

	public void setSeparator(final String separator) {
		this.separator = separator;
	}

	public void setQuote(final String quote) {
		this.quote = quote;
	}

	/**
	 * Null stays null; any other value goes through escapeXml10, which replaces XML markup
	 * characters with entity references.
	 */
	protected String xmlEncode(final String value) {
		if (value == null) {
			return null;
		} else {
			return StringEscapeUtils.escapeXml10(value);
		}
	}

	@Override
	public String toXMLAttributeValue(final String value) {
		return XMLUtil.toXMLCDATAAttributeValue(value);
	}

	@Override
	public String[] getAllValuesExcluding(final List<String> exclude) {
		return getAllValuesExcluding(exclude.toArray(new String[0]));
	}

	@Override
	public String[] getAllValuesExcluding(final String[] exclude) {
		final int[] indicesForExclusion = columnNamesToIndices(exclude);
		return getAllValuesExcludingIndices(indicesForExclusion);
	}

	@Override
	public String[] getAllValuesExcludingIndices(final List<Integer> indicesForExclusion) {
		return getAllValuesExcludingIndices(ArrayUtils.toPrimitive(indicesForExclusion.toArray(new Integer[0])));
	}

	/**
	 * The complement is sorted ascending, so the output keeps row order whatever the exclusion
	 * order. For example, 4 values excluding {3, 1} yield the values at 0 and 2. Exclusions
	 * outside the row, including -1 from unknown names, remove nothing.
	 */
	@Override
	public String[] getAllValuesExcludingIndices(final int[] indicesForExclusion) {
		final int[] indicesSelection = CSVUtil.getIndicesComplement(values.length, indicesForExclusion);
		return getSelectedValues(indicesSelection);
	}

	/**
	 * Only -1 and indices at or past the end are replaced: start becomes 0 and end becomes the
	 * last index. With 5 values, (2, -1) selects 2..4 and (7, 1) selects 0..1. Other negatives are
	 * kept, and their positions come back as null from getValue.
	 */
	@Override
	public String[] getAllValuesBetween(final int startIndex, final int endIndex) {
		int indexStart = startIndex;
		if (startIndex == -1 || startIndex >= values.length) {
			indexStart = 0;
		}
		int indexEnd = endIndex;
		if (endIndex == -1 || endIndex >= values.length) {
			indexEnd = values.length - 1;
		}

		int i = 0;
		final int[] indices = new int[indexEnd - indexStart + 1];
		for (int col = indexStart; col <= indexEnd; col++) {
			indices[i] = col;
			i++;
		}
		return getSelectedValues(indices);
	}

	/**
	 * An unknown name maps to -1, so a missing end column means up to the last value and a missing
	 * start column means from the first.
	 */
	@Override
	public String[] getAllValuesBetween(final String startColumnName, final String endColumnName) {
		final int startIndex = getColumnIndex(startColumnName);
		final int endIndex = getColumnIndex(endColumnName);
		return getAllValuesBetween(startIndex, endIndex);
	}

	/**
	 * A start that is negative or past the end returns the whole row, not an empty array;
	 * getAllValuesUpTo treats an out-of-range end the same way.
	 */
	@Override
	public String[] getAllValuesFrom(final int start) {
		if (start < 0 || values.length <= start) {
			return getAllValuesBetween(0, values.length - 1);
		} else {
			return getAllValuesBetween(start, values.length - 1);
		}
	}

	@Override
	public String[] getAllValuesFrom(final String columnName) {
		return getAllValuesFrom(getColumnIndex(columnName));
	}

	@Override
	public String[] getAllValuesUpTo(final int end) {
		if (end < 0 || values.length <= end) {
			return getAllValuesBetween(0, getSize() - 1);
		} else {
			return getAllValuesBetween(0, end);
		}
	}

	@Override
	public String[] getAllValuesUpTo(final String columnName) {
		return getAllValuesUpTo(getColumnIndex(columnName));
	}

	@Override
	public String[] getSelectedValues(final String[] columns) {
		final int[] indices = columnNamesToIndices(columns);
		return getSelectedValues(indices);
	}

	/**
	 * The result's length and order follow the indices, duplicates included; each out-of-range
	 * index gives null.
	 */
	@Override
	public String[] getSelectedValues(final int[] indices) {
		final String[] out = new String[indices.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = getValue(indices[i]);
		}
		return out;
	}

	protected void illegalCharacter(final String message, final File csvFile, final int lineNumber) {
		//to be overwritten
	}

	/**
	 * Wrapper method around opencsv library to trap invalid characters for XML.
	 * Use {@link #setExceptOnInvalidXMLCharacters(boolean)} to enable checking
	 * for invalid xml content
	 * 
	 * @param values
	 * @param separator
	 * @param quote
	 * @return csv construction, including illegal XML characters if existing
	 */
	protected String toCSVQuotedValues(final String[] values, final char separator, final char quote) {
		final String s = CSVUtil.toCSVQuotedValues(values, separator, quote);
		// The check runs on the quoted output, so it covers every value in the line. sourceFile
		// must be set while the check is enabled, because its name is put into the message.
		if (exceptOnInvalidXMLCharacters && XMLUtil.containsInvalidCharacters(s)) {
			throw new IllegalArgumentException(
					"[" + sourceFile.getName() + ":" + lineNumber + "] Invalid XML character ASCII 0-8 14-31");
		}
		return s;
	}

	@Override
	public String getCSVQuotedValue(final String name) {
		// Only the first character of separator and quote is used, and both must be set before any
		// CSV quoting call. A missing column name puts a null value into the array handed to the
		// writer.
		return toCSVQuotedValues(new String[] { getValue(name) }, separator.charAt(0), quote.charAt(0));
	}

	@Override
	public String getCSVQuotedValue(final int index) {
		return toCSVQuotedValues(new String[] { getValue(index) }, separator.charAt(0), quote.charAt(0));
	}

	@Override
	public String toCSVQuotedValue(final String value) {
		return toCSVQuotedValues(new String[] { value }, separator.charAt(0), quote.charAt(0));
	}

	@Override
	public String toCSVQuotedValues(final String[] values) {
		return toCSVQuotedValues(values, separator.charAt(0), quote.charAt(0));
	}

	@Override
	public String getXMLAttributeValue(final String columnName) {
		return toXMLAttributeValue(getValue(columnName));
	}

	@Override
	public String getXMLAttributeValue(final int columnIndex) {
		return toXMLAttributeValue(getValue(columnIndex));
	}

	@Override
	public String getColumnName(final int columnIndex) {
		// Returns null for an index outside the name list, where getColumnLabel lets List.get
		// throw.
		if (columnIndex >= 0 && columnIndex < columnNames.size()) {
			return columnNames.get(columnIndex);
		} else {
			return null;
		}
	}

	@Override
	public List<String> getColumnNames() {
		return columnNames;
	}

	@Override
	public boolean hasColumnName(final String name) {
		return columnNames != null && columnNames.contains(name);
	}

	@Override
	public String toString() {
		// Builds text such as #3{[a](0), [b](1); columns: [x, 0][y, 1]; data.csv}. Values carry
		// their index in parentheses; column names carry theirs after a comma.
		final StringBuilder s = new StringBuilder("#").append(lineNumber).append("{");
		if (values == null || values.length <= 0) {
			s.append("no values");
		} else {
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					s.append(", ");
				}
				s.append("[").append(values[i]).append("](").append(i).append(")");
			}
		}
		if (columnNames != null && !columnNames.isEmpty()) {
			s.append("; columns: ");
			int i = 0;
			for (final String columnName : columnNames) {
				s.append("[").append(columnName).append(", ").append(i).append("]");
				i++;
			}
		}
		if (sourceFile != null) {
			s.append("; ").append(sourceFile);
		}
		return s.append("}").toString();
	}

	/**
	 * Each name goes through getColumnIndex, so a duplicated name throws and an unknown one
	 * becomes -1.
	 */
	private int[] columnNamesToIndices(final String[] columnNameSelection) {
		final int[] out = new int[columnNameSelection.length];
		for (int i = 0; i < columnNameSelection.length; i++) {
			final String name = columnNameSelection[i];
			out[i] = getColumnIndex(name);
		}
		return out;
	}

	/**
	 * Off by default. When on, the CSV quoting methods throw IllegalArgumentException for output
	 * that XMLUtil reports as containing invalid characters.
	 */
	public void setExceptOnInvalidXMLCharacters(final boolean enabled) {
		this.exceptOnInvalidXMLCharacters = enabled;
	}
}
