/*
 * Static helpers that map between column names and indices through a name-to-index map, compute
 * the indices left after exclusions, and write values as one CSV line through opencsv without its
 * line ending.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Low-level exchange of CSV values while avoiding dependency on various CSV
 * implementations beyond opencsv.
 */
public class CSVUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(CSVUtil.class);

	/**
	 * Returns -1 for a name missing from the map.
	 */
	protected static int columnNameToIndex(final String columnNameForIndex, final Map<String, Integer> columnNames) {
		final Integer index = columnNames.get(columnNameForIndex);
		return index != null ? index : -1;
	}

	/**
	 * Unknown names are skipped and the array is trimmed, so the result can be shorter than the
	 * input: [a, x, b] with a→0 and b→2 gives [0, 2].
	 */
	protected static int[] columnNamesToIndices(final String[] columnNamesForIndices,
			final Map<String, Integer> columnNames) {
		final int[] out = new int[columnNamesForIndices.length];
		int i = 0;
		for (final String label : columnNamesForIndices) {
			final int columnIndex = columnNameToIndex(label, columnNames);
			if (columnIndex != -1) {
				out[i++] = columnIndex;
			}
		}
		return Arrays.copyOfRange(out, 0, i);
	}

	/**
	 * Reverse lookup by linear scan; returns the first name in the map's iteration order that
	 * holds the index, or null if none does.
	 */
	protected static String getColumnName(final int index, final Map<String, Integer> columnNames) {
		for (final Map.Entry<String, Integer> entry : columnNames.entrySet()) {
			if (entry.getValue() == index) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Exclusions outside 0..rowLength-1 and duplicate exclusions have no effect, and the result is
	 * sorted. For example, length 5 excluding {3, 1, 7} gives [0, 2, 4].
	 */
	public static int[] getIndicesComplement(final int rowLength, final int[] indicesForExclusion) {
		final Set<Integer> indices = new HashSet<>();
		for (int i = 0; i < rowLength; i++) {
			indices.add(Integer.valueOf(i));
		}
		for (final int j : indicesForExclusion) {
			indices.remove(j);
		}
		final int[] selectedIndices = new int[indices.size()];
		int i = 0;
		for (final int v : indices) {
			selectedIndices[i++] = v;
		}
		Arrays.sort(selectedIndices);
		return selectedIndices;
	}

	public static List<String> findColumnNameByRegEx(final String regex, final Map<String, Integer> columnNames) {
		final List<String> hits = new ArrayList<>();

		final Pattern pattern = Pattern.compile(regex);
		for (final String name : columnNames.keySet()) {
			if (pattern.matcher(name).matches()) {
				hits.add(name);
			}
		}

		return hits;
	}

	/**
	 * writeNext without a flag quotes every value, so [a, b] with ; and " becomes "a";"b". The
	 * writer's trailing newline is then removed. A close failure is logged, not thrown.
	 */
	public static String toCSVQuotedValues(final String[] values, final char separator, final char quote) {
		final StringWriter sw = new StringWriter();
		final ICSVWriter csvw = new CSVWriterBuilder(sw)
				.withParser(new CSVParserBuilder().withSeparator(separator).withQuoteChar(quote).build()).build();
		csvw.writeNext(values);

		try {
			csvw.close();
		} catch (final IOException e) {
			LOGGER.error(e.getMessage(), e);
		}

		return eraseEndOfLine(sw.toString(), "\n");
	}

	private static String eraseEndOfLine(final String line, final String endOfLine) {
		if (line != null && endOfLine != null && line.endsWith(endOfLine)) {
			return line.substring(0, line.length() - endOfLine.length());
		} else {
			return line;
		}
	}

	// Utility class.
	private CSVUtil() {
		throw new IllegalStateException("utility class");
	}

}
