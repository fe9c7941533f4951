/*
 * Splits a run of XML elements into gzip-compressed UTF-8 text per element name, and later reads
 * such a compressed block back as CSV rows. The map from distillDataFromXml supplies the byte
 * arrays that readCsvFile decompresses and parses with the configured separator, offering each row
 * to an IRowHandler. readCsvFile fails after the last row if the handler rejected any row.
 */
package nl.dorvolio.zorgttp.pvm.xml;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.services.serverresource.ResourceInitialisationFailureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record CsvFromXmlReader(char separator, boolean skipHeader) {
	private static final Logger LOGGER = LoggerFactory.getLogger(CsvFromXmlReader.class);

	/**
	 * Collects the character data of each element as gzip-compressed bytes, keyed by element name.
	 * 
	 * @param reader an XML Event Reader object
	 * @return the compressed data per element name
	 * @throws XMLStreamException 
	 */
	public Map<String, byte[]> distillDataFromXml(XMLEventReader reader) throws IOException, XMLStreamException {
		Map<String, byte[]> output = new HashMap<String, byte[]>();
		ByteArrayOutputStream bos = null;
		GZIPOutputStream os = null;
		XMLEvent e;
		String startElement = "";

		while (reader.hasNext()) {
			e = reader.nextEvent();
			// Each start tag opens a fresh compressed stream, so only text that follows the most
			// recent start tag is captured.
			if (e.isStartElement()) {
				startElement = e.asStartElement().getName().getLocalPart();
				bos = new ByteArrayOutputStream();
				os = new GZIPOutputStream(bos);
			}
			if (os != null && e.isCharacters()) {
				os.write(e.asCharacters().getData().getBytes(StandardCharsets.UTF_8));
			}
			// Closing the gzip stream finishes the compressed data before it is copied out; an
			// element name seen twice replaces the earlier entry.
			if (e.isEndElement() && os != null) {
				os.close();
				os = null;
				// put the step result in the map
				output.put(startElement, bos.toByteArray());
			}

			// Reading stops once no element is open and the next event is an end tag, such as the
			// closing tag around the elements; that tag is left unread.
			if (os == null && reader.peek().isEndElement()) {
				// if we arrive here there are no more steps
				break;
			}
		}
		return output;
	}
	
	public void readCsvFile(byte[] bytes, IRowHandler rowHandler)
			throws IOException, CsvValidationException, ResourceInitialisationFailureException {

		// The bytes must be gzip-compressed UTF-8 CSV, as stored by distillDataFromXml.
		try (CSVReader r = new CSVReaderBuilder(
				new InputStreamReader(
						new GZIPInputStream(new ByteArrayInputStream(bytes)),
						StandardCharsets.UTF_8))
				.withCSVParser(new RFC4180ParserBuilder().withSeparator(separator).build()).build()) {
			if (skipHeader) {
				r.readNext();
			}
			int skippedRows = 0;
			String[] row;
			while ((row = r.readNext()) != null) {
				boolean success = rowHandler.addRowToTableInput(row);
				if (!success) {
					skippedRows++;
				}
			}
			LOGGER.info("Finished filling {}. Skipped rows: {}", rowHandler.getClass().getName(), skippedRows);
			// Every row is offered before failing, so one rejected row out of a hundred still gets
			// logged and fails the whole read.
			if (skippedRows > 0) {
				throw new ResourceInitialisationFailureException("managed.resource.incomplete.initialisation");
			}
		}
	}

	public interface IRowHandler {
	    boolean addRowToTableInput(String[] row);
	}
	
}
