package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.xml.route.BaseVersionedXMLServerResource;
import nl.dorvolio.zorgttp.pvm.services.serverresource.ResourceInitialisationFailureException;
import nl.dorvolio.zorgttp.pvm.services.serverresource.UnsupportedFormatException;
import nl.dorvolio.zorgttp.pvm.services.serverresource.ZorgTTPServerResource;
import nl.dorvolio.zorgttp.pvm.xml.CsvFromXmlReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookup table of Postcode - SES (sociale economie status) tuples,
 * read from CSV data embedded in XML.
 */
public class PostcodeData extends BaseVersionedXMLServerResource implements ZorgTTPServerResource {
	private static final Logger LOGGER = LoggerFactory.getLogger(PostcodeData.class);

	private boolean skipHeader = true;
	private char separator = ';';
	private final Map<String, String> data;

	/**
	 * Package-private: instances are created inside this package; the map is presized for about
	 * ten thousand postcodes.
	 */
	PostcodeData() {
		super();
		data = HashMap.newHashMap(10000);
		rootElement = "postcode_data";
	}

	/**
	 * Find the SES data for the given poscode.
	 *
	 * @param pc           postcode to lookup
	 * @param whenNotFound value to return when not found
	 * @return the found ses or whenNotFound
	 */
	public String find(String pc, String whenNotFound) {
		String value = data.get(normalizePostcode(pc));
		if (value == null) {
			return whenNotFound;
		}
		return value;
	}

	/**
	 * Keys are stored and looked up through this same normalization, so "1234 ab" and "1234AB"
	 * match. Only spaces are removed, not other whitespace.
	 */
	protected String normalizePostcode(String pc) {
		if (pc == null) {
			return null;
		}
		return pc.toUpperCase().replace(" ", "");
	}

	/**
	 * Replaces all previous contents. Keys that collapse to the same normalized form keep the last
	 * value the iteration reaches.
	 */
	public void setData(Map<String, String> init) {
		data.clear();
		for (Map.Entry<String, String> entry : init.entrySet()) {
			data.put(normalizePostcode(entry.getKey()), entry.getValue());
		}
	}

	/**
	 * Look at the xml data and try to build the csv data from it.
	 */
	protected int loadData(XMLEventReader reader, String format)
			throws Exception {
		// Only format "1.0" is supported; any other value throws UnsupportedFormatException.
		if ("1.0".equals(format)) {
			int count = readVersion1Format(reader);
			// An empty table is treated as a failed load rather than accepted, so a resource that
			// produced no rows raises an error instead of clearing all lookups.
			if (count == 0) {
				LOGGER.warn("No records found for PostcodeData");
				throw new ResourceInitialisationFailureException("managed.resource.no.contents");
			}
			return count;
		}
		throw new UnsupportedFormatException(format);
	}

	/**
	 * Special routine that reads xml data in a version 1 format and fills the csv data.
	 *
	 * @param reader contains the xml data to read
	 * @return number of rows that were read
	 * @throws XMLStreamException             iff parse error
	 * @throws IOException                    iff there was an error reading the data
	 * @throws CsvValidationException         iff csv data was invalid
	 * @throws ResourceInitialisationFailureException iff data was invalid
	 */
	protected int readVersion1Format(XMLEventReader reader)
			throws XMLStreamException, IOException, CsvValidationException,
			ResourceInitialisationFailureException {
		CsvFromXmlReader csvFromXmlReader = new CsvFromXmlReader(separator, skipHeader);
		Map<String, byte[]> fileContents = csvFromXmlReader.distillDataFromXml(reader);
		return fillTableWithObtainedData(fileContents, csvFromXmlReader);
	}

	/**
	 * Collects rows from every CSV file into one map, so the same postcode appearing in several
	 * files keeps the value from the last row read.
	 */
	class RowHandler implements CsvFromXmlReader.IRowHandler {
		final HashMap<String, String> rows = new HashMap<>();

		@Override
		public boolean addRowToTableInput(String[] row) {
			return PostcodeData.this.addRowToTableInput(row, rows);
		}
	}

	/**
	 * Fills in the lookup-table from the data obtained from the CSV file.
	 *
	 * @param fileContents      the CSV data that has been read
	 * @param csvFromXmlReader  the reader used
	 * @return the number of rows that have been read
	 * @throws IOException iff there was an error reading the data
	 * @throws CsvValidationException iff invalid csv format in input was encountered
	 * @throws ResourceInitialisationFailureException iff data supplied was incorrect
	 */
	private int fillTableWithObtainedData(
			Map<String, byte[]> fileContents, CsvFromXmlReader csvFromXmlReader
	) throws IOException, CsvValidationException, ResourceInitialisationFailureException {
		RowHandler rowHandler = new RowHandler();
		// All files are read before setData, so the live table is replaced only once, after every
		// file parsed without an exception.
		for (Map.Entry<String, byte[]> entry : fileContents.entrySet()) {
			csvFromXmlReader.readCsvFile(entry.getValue(), rowHandler);
		}
		setData(rowHandler.rows);
		LOGGER.info("Finished reading data from file, read {} rows", rowHandler.rows.size());
		// This counts distinct raw postcodes, not CSV rows; duplicates and skipped short rows are
		// not counted.
		return rowHandler.rows.size();
	}


	/**
	 * Add a row of data to the collection of PostcodeData
	 *
	 * @param row   the columns of this row
	 * @param rows where to add/update the row
	 * @return true iff the row was added to the table
	 */
	private boolean addRowToTableInput(String[] row, HashMap<String, String> rows) {
		// A row needs at least a postcode and a value; extra columns beyond the second are
		// ignored.
		if (row.length <= 1) {
			String rowForLogging = Arrays.toString(row);
			LOGGER.info("Too few parameters for adding postcode data. Skipping this one: {}.", rowForLogging);
			return false;
		}
		rows.put(row[0], row[1]);
		return true;
	}

	@Override
	public String getInformationString() {
		return "PostcodeData resource version " + version + ", url " + updateUrl;
	}

	public void setSkipHeader(boolean skipHeader) {
		this.skipHeader = skipHeader;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}
}
