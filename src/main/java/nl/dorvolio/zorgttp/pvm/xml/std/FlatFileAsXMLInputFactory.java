/*
 * Builds a streaming XML event reader over a flat text file, so that CSV or fixed-position input
 * can be fed to code that consumes XML events. An instance is set up through its setters.
 * createXMLEventReader then picks a CSV or a fixed-position reader by the fileType string and
 * hands that reader the stored settings. Settings that belong to the other file type are kept but
 * not used. The fixed-position path edits the ignore-line list in place before passing it on, so
 * later calls see the already pruned list.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVtoXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;

public class FlatFileAsXMLInputFactory implements ZorgTTPXMLInputFactory {
	
	/**
	 * The accepted values of fileType. They are compared with equals, so they are case-sensitive:
	 * "CSV" matches neither and falls through to the IllegalStateException.
	 */
	public static final String FIXED_POSITION_TYPE = "fixed";
	public static final String CSV_TYPE = "csv";

	/**
	 * Must hold one of the two type constants before createXMLEventReader is called; null or any
	 * other value makes that call throw.
	 */
	private String fileType;
	
	/**
	 * CSV attributes;
	 */
	private String separator = ";";
	private String quote = "\"";
	private boolean headersFromFirstLine = false;
	private boolean useDefaultHeaders = false;
	private boolean showRowNumbers = false;
	private List<String> headers;
	private List<String> ignoreLines;
	private List<String> headerLines;

	private String inputCharSet = "";
	private String xmlEncoding = "UTF-8";

	/**
	 * Fixed position attributes.
	 */
	private LineFormatSpecifier singleLineFormat;
	/**
	 * Used only when singleLineFormat is null, together with keyPosition and keyLength, which stay
	 * 0 if their setters are never called.
	 */
	private List<LineFormatSpecifier> formats;
	private int keyPosition;
	private int keyLength;
	private boolean includeKeyAsAttribute = true;
	private String header = null;
	private String emitMode = "default";
	private boolean ignoreUnknownKey = false;

	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		// A null file yields a null reader rather than an exception, and this check comes before
		// the file type is looked at.
		if (input == null) return null;
		if (CSV_TYPE.equals(fileType)) {
			return createCSVReader(input);
		}
		if (FIXED_POSITION_TYPE.equals(fileType)) {
			return createFixedPositionReader(input);
		}
		throw new IllegalStateException("Choose your file type");
	}

	public CSVtoXMLEventReader createCSVReader(File input) throws FileNotFoundException, XMLStreamException {
		CSVtoXMLEventReader reader = new CSVtoXMLEventReader(input, separator, quote, xmlEncoding, headersFromFirstLine, useDefaultHeaders, showRowNumbers);
		// Labels from the first line take precedence: the explicit headers are passed on only when
		// the first line is not the header and a list was set.
		if (!headersFromFirstLine && headers != null) {
			reader.setHeaderLabels(headers);
		}
		return reader;
	}

	public FieldMaskingFixedPositionXMLEventReader createFixedPositionReader(File input) throws IOException {
		FieldMaskingFixedPositionXMLEventReader reader = new FieldMaskingFixedPositionXMLEventReader(input, inputCharSet);
		reader.setEmitMode(emitMode);
		// Runs before the list is handed to the reader, so a line that is in both lists is treated
		// as a header line, not ignored. The setter keeps the caller's list reference, so the
		// removal changes that same list.
		removeHeaderLinesFromIgnoreLines();
		reader.setIgnoreLines(ignoreLines);
		reader.setHeaderLines(headerLines);
		if (header != null) {
			reader.setHeader(header);
		}
		// A single format is applied on its own and the key settings are not passed; without one,
		// the format list and all key-related settings go to the reader.
		if (singleLineFormat != null) {
			reader.setSingleFormat(singleLineFormat);
		} else {
			reader.setFormats(formats);
			reader.setKeyPosition(keyPosition);
			reader.setKeyLength(keyLength);
			reader.setIncludeKeyAsLineAttribute(includeKeyAsAttribute);
			reader.setIgnoreUnknownKey(ignoreUnknownKey);
		}
		// xmlEncoding defaults to UTF-8, so this is skipped only when it was explicitly set to
		// null.
		if (xmlEncoding != null) {
			reader.setEncoding(xmlEncoding);
		}
		// Called only after every setting above is applied, so initialization sees the complete
		// configuration.
		reader.initialize();
		return reader;
	}

	public List<String> getHeaderLines() {
		return headerLines;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public void setKeyPosition(int keyPosition) {
		this.keyPosition = keyPosition;
	}

	public void setHeaders(List<String> headers) {
		this.headers = headers;
	}

	public void setHeadersFromFirstLine(boolean headersFromFirstLine) {
		this.headersFromFirstLine = headersFromFirstLine;
	}

	public void setUseDefaultHeaders(boolean useDefaultHeaders) {
		this.useDefaultHeaders = useDefaultHeaders;
	}

	public void setShowRowNumbers(boolean showRowNumbers) {
		this.showRowNumbers = showRowNumbers;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public void setSingleLineFormat(LineFormatSpecifier singleLineFormat) {
		this.singleLineFormat = singleLineFormat;
	}

	public void setFormats(List<LineFormatSpecifier> formats) {
		this.formats = formats;
	}

	public void setIncludeKeyAsAttribute(boolean includeKeyAsAttribute) {
		this.includeKeyAsAttribute = includeKeyAsAttribute;
	}

	public void setIgnoreLines(List<String> ignoreLines) {
		this.ignoreLines = ignoreLines;
	}

	public void setHeaderLines(List<String> headerLines) {
		this.headerLines = headerLines;
	}

	private void removeHeaderLinesFromIgnoreLines() {
		if (ignoreLines != null && headerLines != null) {
			for (String headerLine : headerLines) {
				// List.remove(Object) drops only the first equal entry: ignoreLines [A, A] with
				// headerLines [A] leaves [A].
				ignoreLines.remove(headerLine);
			}
		}
	}

	public void setInputCharSet(String inputCharSet) {
		this.inputCharSet = inputCharSet;
	}

	public String getInputCharSet() {
		return inputCharSet;
	}

	public void setXmlEncoding(String xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setEmitMode(String emitMode) {
		this.emitMode = emitMode;
	}

	public void setIgnoreUnknownKey(boolean ignoreUnknownKey) {
		this.ignoreUnknownKey = ignoreUnknownKey;
	}
	
}
