/*
 * Copies CSV parsing settings from its setters into a new row iterator for each input file, and
 * the inherited template merge then reads that iterator. It also puts the input's charset, file
 * name and byte size into the template context. Call the setters before createIterator, because
 * each call copies the current settings into the new iterator.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVFileVelocityApplier extends AbstractVelocityApplier {

	private static final Logger LOGGER = LoggerFactory.getLogger(CSVFileVelocityApplier.class);

	/**
	 * Copied into each new iterator, and false until it is set.
	 */
	private boolean firstLineForColumnLabels = false;
	private String separator;

	private boolean stripBom = true;
	private String quote;
	private CSVRowFactory rowFactory;
	/**
	 * Empty by default, and in that case the context property falls back to the platform default
	 * charset name.
	 */
	private String charsetCSVInputFile= "";
	/**
	 * Boxed so that null can mean "not configured", which leaves the iterator's own default
	 * parsing mode in place.
	 */
	private Boolean rfC4180ParsingExplicitEnabled;

	public CSVFileVelocityApplier() {
		super();
		// Sets the inherited progress message key and temp file prefix for CSV-to-XML runs.
		this.setProgressTrackerMessage("CSVtoXML.mergingTemplate");
		this.setTempFilePrefix("csv_as_xml-");
	}

	@Override
	public CSVRowIterator createIterator(File file) {

		LOGGER.debug("Creating row iterator for file: {}", file.getAbsolutePath());
		CSVRowIteratorImpl iterator = new CSVRowIteratorImpl(file, charsetCSVInputFile, stripBom);
		iterator.setFirstLineForColumnLabels(firstLineForColumnLabels);
		iterator.setSeparator(separator);
		iterator.setQuote(quote);
		iterator.setRowFactory(rowFactory);
		// only override the iterator's parsing mode when explicitly configured
		if(rfC4180ParsingExplicitEnabled!=null) {
			iterator.setRfc4180ParsingEnabled(rfC4180ParsingExplicitEnabled);
			LOGGER.debug("configured RfC4180 parsing: {}",(rfC4180ParsingExplicitEnabled)?"enabled":"disabled");
		}
		LOGGER.debug("configured separator character: '{}'",separator);
		LOGGER.debug("configured quote character: '{}'",quote);
		LOGGER.debug("configured charset csvInput: {}",charsetCSVInputFile);
		return iterator;
	}

	@Override
	protected Map<String, Object> getVelocityApplierSpecificContextProperties(Object input) {
		// The cast expects the iterator that createIterator produced, since it supplies the source
		// file for the name and size entries.
		CSVRowIterator rows = (CSVRowIterator)input;
		Map<String, Object> contextProperties = new HashMap<>();
		// A blank charset falls back to the JVM default name, and the result is upper-cased, so
		// "utf-8" becomes "UTF-8".
		contextProperties.put("charsetCSVInput", StringUtils.upperCase(!StringUtils.isBlank(charsetCSVInputFile)?charsetCSVInputFile:Charset.defaultCharset().name()));
		contextProperties.put("inputFileName", rows.getCsvFile().getName());
		contextProperties.put("inputFileSize",rows.getCsvFile().length());
		return contextProperties;
	}

	/**
	 * Once this is called, every later iterator has its parsing mode overridden, because the boxed
	 * field is no longer null.
	 */
	public void setRfC4180ParsingEnabled(boolean rfC4180ParsingEnabled) {
		this.rfC4180ParsingExplicitEnabled = rfC4180ParsingEnabled;
	}

	public void setFirstLineForColumnLabels(boolean firstLineForColumnLabels) {
		this.firstLineForColumnLabels = firstLineForColumnLabels;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public void setRowFactory(CSVRowFactory rowFactory) {
		this.rowFactory = rowFactory;
	}

	public void setCharsetCSVInputFile(String charsetCSVInputFile) {
		this.charsetCSVInputFile = charsetCSVInputFile;
	}

	public void setStripBom(boolean stripBom) {
		this.stripBom = stripBom;
	}


}
