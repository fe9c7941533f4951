/*
 * Reads a practice code from the first data row of a CSV file whose first line holds the column
 * labels. readPraktijkAGBCode locates the file in a folder, reads the code and stores it for
 * getPraktijkAGBCode. Separator, quote, charset, file name and column name are configured before
 * that call, and copyProperties can take the separator and quote from another iterator.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PraktijkCodeReader {
	private static final Logger LOGGER = LoggerFactory.getLogger(PraktijkCodeReader.class);

	private String praktijkAGBCode;
	private String praktijkCSV = "PRAKTIJK.csv";

	private String charsetName = "UTF-8";
	private String separator;
	private String quote;
	
	protected String praktijkAGBCodeColumn = "AGBCODE";


	public void readPraktijkAGBCode(String folder) {
		// An IOException is only logged and leaves the stored code unchanged. The RuntimeException
		// from file resolution is not caught here and propagates to the caller.
		try {
			CSVRowIterator iterator = createIterator(folder);
			try {
				praktijkAGBCode = readPraktijkCode(iterator);
			} finally {
				// The iterator is closed even when reading throws.
				iterator.closeCsvInput();
			}
		} catch (IOException ioe) {
			LOGGER.warn("While looking for the praktijkAGBCode: {}", ioe.getMessage(), ioe);
		}
	}

	public String readPraktijkCode(CSVRowIterator iterator) throws IOException {
		if (iterator.hasNext()) {
			CSVRow row = iterator.next();
			String agb = row.getValue(praktijkAGBCodeColumn);
			if (agb == null) {
				// When no column carries the exact name, the configured name is used as a regular
				// expression to find a label. If that also finds none, the result is null.
				String label = iterator.findColumnByRegEx(praktijkAGBCodeColumn);
				LOGGER.debug("Not finding a column named {}, alternative by regexp is {}", praktijkAGBCodeColumn, label);
				if (label != null) {
					agb = row.getValue(label);
				}
			}
			return agb;
		}
		// No data row gives null.
		return null;
	}

	private CSVRowIterator createIterator(String folder) {
		File praktijk = resolvePraktijkFile(folder, praktijkCSV);
		CSVRowIterator iterator = new CSVRowIteratorImpl(praktijk, charsetName);
		iterator.setSeparator(separator);
		iterator.setQuote(quote);
		iterator.setRowFactory(new CSVRowFactoryImpl());
		iterator.setFirstLineForColumnLabels(true);
		return iterator;
	}

	private File resolvePraktijkFile(String folder, String name) {
		File csv = new File(folder, praktijkCSV);
		// A readable file at the exact name is used first. Otherwise the folder must contain
		// exactly one regular file whose name matches ignoring case, such as praktijk.CSV, or a
		// RuntimeException is thrown.
		if (csv.exists() && csv.canRead()) {
			return csv;
		}
		LOGGER.debug("File {} not found, reverting to folder scan in {}", name, folder);
		File dir = new File(folder);
		if (!dir.isDirectory()) {
			throw new RuntimeException("Cannot find " + name + " in " + folder);
		}
		File[] hits = dir.listFiles((FileFilter) FileFilterUtils.and(FileFilterUtils.fileFileFilter(),
				FileFilterUtils.nameFileFilter(name, IOCase.INSENSITIVE)));
		if (hits == null || hits.length != 1) {
			throw new RuntimeException("Scanning " + folder + " for " + name + " failed: " + Arrays.toString(hits));
		}
		return hits[0];
	}

	public String getPraktijkAGBCode() {
		return praktijkAGBCode;
	}

	public void setPraktijkCSV(String praktijkCSV) {
		this.praktijkCSV = praktijkCSV;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public void setPraktijkAGBCodeColumn(String praktijkAGBCodeColumn) {
		this.praktijkAGBCodeColumn = praktijkAGBCodeColumn;
	}

	public void copyProperties(CSVRowIterator rows) {
		setQuote(rows.getQuote());
		setSeparator(rows.getSeparator());
	}
}
