/*
 * Generic code-keyed lookup table filled from a versioned XML resource. readVersion1Format pulls
 * CSV payloads out of the XML, passes each row through an inner handler to the subclass's
 * addRowToTableInput, and then replaces the map with the collected items. Keys are trimmed and
 * lower-cased, so lookups ignore case, and a later row with the same code overwrites an earlier
 * one.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.xml.route.BaseVersionedXMLServerResource;
import nl.dorvolio.zorgttp.pvm.services.serverresource.ResourceInitialisationFailureException;
import nl.dorvolio.zorgttp.pvm.xml.CsvFromXmlReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class DataTable<T> extends BaseVersionedXMLServerResource {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataTable.class);

	/**
	 * Header skipping and the separator are read when readVersion1Format creates its reader, so
	 * they must be set before loading.
	 */
	private boolean skipHeader = true;
	private char separator = ';';

	Map<String, T> tabel = new HashMap<>();

	DataTable() {
		rootElement = "DataTable";
	}

	/**
	 * code must be non-null, because trim is called on it; the result is null when the code is not
	 * listed.
	 */
	T getItemForCode(String code) {
		return tabel.get(code.trim().toLowerCase());
	}

	public void addAll(List<? extends T> list) {
		list.forEach( t-> {
			tabel.put(getCode(t).trim().toLowerCase(), t);
		});
	}

	/**
	 * Clears before adding, so the table holds exactly the given list, minus duplicate codes.
	 */
	public void setData(List<T> list) {
		tabel.clear();
		addAll(list);
	}

	protected int readVersion1Format(XMLEventReader reader) throws XMLStreamException, IOException, CsvValidationException, ResourceInitialisationFailureException {
		CsvFromXmlReader csvFromXmlReader = new CsvFromXmlReader(separator, skipHeader);
		Map<String, byte[]> fileContents = csvFromXmlReader.distillDataFromXml(reader);
		return fillTableWithObtainedData(fileContents, csvFromXmlReader);
	}

	private int fillTableWithObtainedData(Map<String, byte[]> fileContents, CsvFromXmlReader csvFromXmlReader) throws IOException, CsvValidationException, ResourceInitialisationFailureException {
		// One handler collects rows from all CSV payloads, so items from every embedded file
		// accumulate in one list.
		DataTableRowHandler rowHandler = new DataTableRowHandler();		
		for (Map.Entry<String, byte[]> entry:fileContents.entrySet()) {
			// The key is updated before each file so addRowToTableInput knows which payload a row
			// came from.
			rowHandler.key = entry.getKey();
			csvFromXmlReader.readCsvFile(entry.getValue(), rowHandler);
		}
		// The map is replaced only after every file is read, so an exception while reading leaves
		// the previous contents in place.
		setData(rowHandler.rows);
		LOGGER.info("Finished reading data from file, read {} rows", rowHandler.rows.size());
		// Returns the number of accepted rows, which can exceed the map size when codes repeat.
		return rowHandler.rows.size();
	}

	abstract String getCode(T t);
	
	public boolean isEmpty() {
		return tabel.isEmpty();
	}

	public void setSkipHeader(boolean skipHeader) {
		this.skipHeader = skipHeader;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	/**
	 * Non-static so it can call the enclosing table's abstract addRowToTableInput.
	 */
	private class DataTableRowHandler implements CsvFromXmlReader.IRowHandler {
		
		final ArrayList<T> rows = new ArrayList<>();
		String key;
		
		@Override
		public boolean addRowToTableInput(String[] row) {
			return DataTable.this.addRowToTableInput(key, row, rows);
		}
	}
	
	abstract boolean addRowToTableInput(String key, String[] row, ArrayList<T> t);

}
