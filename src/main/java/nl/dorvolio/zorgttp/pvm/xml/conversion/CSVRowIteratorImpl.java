/*
 * Streams a CSV file record by record. The reader is opened lazily on the first read, the first
 * record can be taken as column names, and each later record is wrapped in a row built by the row
 * factory. hasNext reads one record ahead into a single buffer, and next hands that record out and
 * clears the buffer. rowCount counts records read, header included, and gates both the header read
 * and the opening of the reader, so neither repeats once reading has begun. At end of input the
 * reader is closed and cannot be reopened, so later hasNext calls return false.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import com.opencsv.AbstractCSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import nl.welmeno.zorgttp.pvm.xml.conversion.csv.LengthLimitingRowFactory;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

/**
 * General-purpose CSV row iterator implementation for a lean, efficient
 * memory-friendly CSV reader. Datastream's read sequentially with easy writing
 * of header names inc. optional decoding and encoding.
 */
public class CSVRowIteratorImpl implements CSVRowIterator {

	private File csvFile = null;
	private final String charsetName;
	private List<String> columnNames = null;
	/**
	 * Starts at 1 and grows with each read attempt, including the one that hits end of input. Rows
	 * receive rowCount - 1, so with a header the first data row is numbered 2; without a header it
	 * is numbered 1.
	 */
	private int rowCount = 1;
	private String separator;
	private String quote;
	private boolean detectAndRemoveBom = true;
	private boolean firstLineForColumnLabels = false;
	private CSVReader csvInput = null;
	private CSVRow buffer = null;
	/**
	 * Counts the rows handed out by next; the read-error message in hasNext reports the line after
	 * it.
	 */
	private int lineNumber = -1;
	private CSVRowFactory rowFactory = new LengthLimitingRowFactory();

	private static final String DEFAULT_SEPARATOR = ";";

	private static final String DEFAULT_QUOTE = "\"";

	private boolean rfc4180 = true;

	public CSVRowIteratorImpl(final File csvFile, final String charsetName) {
		this(csvFile, charsetName, DEFAULT_SEPARATOR, DEFAULT_QUOTE, true);
	}

	public CSVRowIteratorImpl(final File csvFile, final String charsetName, final boolean detectAndRemoveBom) {
		this(csvFile, charsetName, DEFAULT_SEPARATOR, DEFAULT_QUOTE, detectAndRemoveBom);
	}

	private CSVRowIteratorImpl(final File csvFile, final String charsetName, final String separator,
			final String quote, final boolean detectAndRemoveBom) {
		this.csvFile = csvFile;
		this.charsetName = charsetName;
		this.separator = separator;
		this.quote = quote;
		this.detectAndRemoveBom = detectAndRemoveBom;
		this.lineNumber = 0;
	}

	/**
	 * Wraps IOException from reading, including CSV validation failures, in an unchecked
	 * exception, because Iterator.hasNext cannot throw checked ones.
	 */
	@Override
	public boolean hasNext() {
		try {
			fillBuffer();
		} catch (final IOException e) {
			throw new RuntimeException(
					"Failed to read " + csvFile.getName() + " from line " + (lineNumber + 1) + " onward.\n" + e);
		}
		return buffer != null;
	}

	/**
	 * Returns null unless hasNext filled the buffer first. Clearing the buffer makes the next
	 * hasNext call read a new record.
	 */
	@Override
	public CSVRow next() {
		final CSVRow buf = buffer;
		buffer = null;
		lineNumber++;
		return buf;
	}

	@Override
	public void remove() {
		// remove values from CSV via CSVReader not supported
	}

	/**
	 * Reads only when header mode is on, no names are cached and no record has been read yet, so
	 * turning header mode on after iteration has started leaves the names null. A header a;b;
	 * gives [a, b]. The list comes from Arrays.asList and is fixed-size.
	 */
	@Override
	public List<String> getColumnNames() throws IOException {
		// Column names are read once from the first line; a trailing empty label is dropped.
		if (firstLineForColumnLabels && columnNames == null && rowCount == 1) {
			final String[] values = readNextFromCSV();
			if (values != null) {
				if (StringUtils.isEmpty(values[values.length - 1])) {
					columnNames = Arrays.asList(Arrays.copyOf(values, values.length - 1));
				} else {
					columnNames = Arrays.asList(values);
				}
				rowCount++;
			}
		}
		return columnNames;
	}

	@Override
	public File getCsvFile() {
		return csvFile;
	}

	@Override
	public void setCsvInput(final CSVReader csvInput) {
		this.csvInput = csvInput;
	}

	/**
	 * Null or empty input is ignored and the current value is kept; the parser and the quoting
	 * helpers use only the first character.
	 */
	@Override
	public void setSeparator(final String separator) {
		if (!StringUtils.isEmpty(separator)) {
			this.separator = separator;
		}
	}

	@Override
	public String getSeparator() {
		return separator;
	}

	@Override
	public void setQuote(final String quote) {
		if (!StringUtils.isEmpty(quote)) {
			this.quote = quote;
		}
	}

	@Override
	public String getQuote() {
		return quote;
	}

	@Override
	public void setFirstLineForColumnLabels(final boolean firstLineForColumnLabels) {
		this.firstLineForColumnLabels = firstLineForColumnLabels;
	}

	@Override
	public void setRowFactory(final CSVRowFactory rowFactory) {
		if (rowFactory != null) {
			this.rowFactory = rowFactory;
		}
	}

	@Override
	public CSVReader getCsvInput() throws IOException {
		// Builds a reader only before the first read. A reader supplied through setCsvInput is
		// therefore used instead of opening the file, and after closeCsvInput no new reader is
		// created.
		if (csvInput == null && rowCount == 1) {
			csvInput = new CSVReaderBuilder(constructReader(csvFile)).withCSVParser(getCsvParser()).build();
		}
		return csvInput;
	}

	/**
	 * Builds OpenCSV parser.
	 * 
	 * @return csv parser.
	 */
	protected AbstractCSVParser getCsvParser() {
		if (rfc4180) {
			return new RFC4180ParserBuilder().withQuoteChar(quote.charAt(0)).withSeparator(separator.charAt(0))
					.build();
		} else {
			return new CSVParserBuilder().withQuoteChar(quote.charAt(0)).withSeparator(separator.charAt(0)).build();
		}
	}

	@Override
	public void closeCsvInput() throws IOException {
		if (csvInput != null) {
			csvInput.close();
			csvInput = null;
		}
	}

	/**
	 * Returns null both at end of input and when no reader is available; opencsv validation errors
	 * are rethrown as IOException.
	 */
	private String[] readNextFromCSV() throws IOException {
		final CSVReader csvInput = getCsvInput();
		if (csvInput != null) {
			try {
				return csvInput.readNext();
			} catch (final CsvValidationException e) {
				throw new IOException(e);
			}
		}
		return null;
	}

	/**
	 * Without a charset or BOM handling, FileReader uses the platform default charset. Without a
	 * charset but with BOM handling, the default charset reads a BOMInputStream. With both, the
	 * BOM-stripped stream is decoded with the given charset. With a charset alone, a buffered file
	 * stream is decoded. A missing file becomes IllegalArgumentException.
	 */
	private Reader constructReader(final File file) throws IOException {
		try {
			if (StringUtils.isBlank(charsetName) && !detectAndRemoveBom) {
				return new FileReader(file);
			} else if (StringUtils.isBlank(charsetName) && detectAndRemoveBom) {
				return new InputStreamReader(BOMInputStream.builder().setFile(file).get());
			} else if (StringUtils.isNotBlank(charsetName) && detectAndRemoveBom) {
				return new InputStreamReader(BOMInputStream.builder().setFile(file).get(), charsetName);
			} else {
				return new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), charsetName);
			}
		} catch (final FileNotFoundException e) {
			throw new IllegalArgumentException("File not found: " + file.getAbsolutePath(), e);
		}
	}

	@Override
	public String getColumnLabel(final int columnIndex) throws IOException {
		return getColumnNames().get(columnIndex);
	}

	@Override
	public String[] getHeadersExcluding(final List<String> exclude) throws IOException {
		return getHeadersExcluding(exclude.toArray(new String[0]));
	}

	@Override
	public String[] getHeadersExcluding(final String[] excludeHeaderNames) throws IOException {

		/*
		 * If we do not use the firstRowLabels or no column names found to exclude from
		 * the data.
		 */

		if (getColumnNames() == null) {
			return new String[0];
		}

		// The cached list may be a fixed-size Arrays.asList list, so removeAll runs on a copy.
		// Every occurrence of an excluded name is removed, and the remaining names keep their
		// order.
		final ArrayList<String> names = new ArrayList<>(columnNames);
		names.removeAll(Arrays.asList(excludeHeaderNames));

		return names.toArray(new String[0]);
	}

	/**
	 * Toggles RFC4180-compliant parsing; when disabled the default opencsv parser
	 * is used.
	 *
	 * @param rfc4180 true or false
	 */
	public void setRfc4180ParsingEnabled(final boolean rfc4180) {
		this.rfc4180 = rfc4180;

	}

	@Override
	public String getCSVQuotedValue(final String value) {
		return CSVUtil.toCSVQuotedValues(new String[] { value }, separator.charAt(0), quote.charAt(0));
	}

	@Override
	public String getCSVQuotedValues(final String[] values) {
		return CSVUtil.toCSVQuotedValues(values, separator.charAt(0), quote.charAt(0));
	}

	@Override
	public String getCSVQuotedValuesSeparator(final String[] values, final String customSeparator) {
		return CSVUtil.toCSVQuotedValues(values, customSeparator.charAt(0), quote.charAt(0));
	}

	/**
	 * Matching is against the whole name. With names [Date from, Date to], the pattern Date.*
	 * matches both and returns null, while Date f.* returns Date from.
	 */
	@Override
	public String findColumnByRegEx(final String regex) throws IOException {
		final List<String> hits = new ArrayList<>();

		final Pattern pattern = Pattern.compile(regex);

		for (final String name : getColumnNames()) {
			if (pattern.matcher(name).matches()) {
				hits.add(name);
			}
		}

		return hits.size() == 1 ? hits.get(0) : null;
	}
	
	
	/**
	 * Does not trigger the header read, so this returns false until getColumnNames or hasNext has
	 * run.
	 */
	@Override
	public boolean hasColumnName(String columnName) {
		return columnNames != null && columnNames.contains(columnName);
	}
	
	/**
	 * A pending row is kept, so repeated hasNext calls skip no records. The header is read here
	 * before the first data record, so the data read never consumes it. A null read closes the
	 * input and ends iteration.
	 */
	private void fillBuffer() throws IOException {
		if (buffer != null) {
			return;
		}
		
		final List<String> columnNameMapping = this.getColumnNames();
		final String[] values = readNextFromCSV();
		rowCount++;
		if (values != null) {
			buffer = rowFactory.createNewRow(csvFile, rowCount - 1, columnNameMapping, values, separator, quote);
		} else {
			closeCsvInput();
		}
		
	}
	


}
