/*
 * Loads a table that maps normalized numbers to lowercase status codes from a versioned XML
 * resource, and hands out HebonStatusQuery objects that look numbers up in it. readHeaderElement
 * stores the CSV separator, the skip-first-line flag and the optional code lists, which
 * readVersion1Format and statusFor then use, so a header must be read before its body for these
 * settings to apply. Raw numbers are normalized with the same justifier chain that is used for the
 * CSV keys, so both sides of a lookup are comparable.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.hebon;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.route.BaseVersionedXMLServerResource;
import nl.dorvolio.zorgttp.pvm.services.serverresource.UnsupportedFormatException;
import nl.dorvolio.zorgttp.pvm.services.serverresource.ZorgTTPServerResource;
import nl.zorgttp.pseudonym.hash.justifiers.Justifier;
import nl.zorgttp.pseudonym.hash.justifiers.LeftPadJustifier;
import nl.zorgttp.pseudonym.hash.justifiers.ToUpperJustifier;
import nl.zorgttp.pseudonym.hash.justifiers.TrimJustifier;

public class StatusRegister extends BaseVersionedXMLServerResource implements ZorgTTPServerResource {
	
	private Map<String, String> status;
	
	boolean skipHeader = true;
	private char sep = ';';

	/**
	 * Default justifier chain, applied in list order by normalize: trim, then upper-case, then
	 * left-pad configured with "0" and size 7; setJustifiers replaces the whole chain.
	 */
	public StatusRegister() {
		TrimJustifier trim = new TrimJustifier();
		ToUpperJustifier upper = new ToUpperJustifier();
		LeftPadJustifier pad = new LeftPadJustifier();
		pad.setPadStr("0");
		pad.setSize(7);
		justifiers.add(trim);
		justifiers.add(upper);
		justifiers.add(pad);
		updateUrl = "https://www.registry.example/pvm/hebon/deelnamestatus.bin";
		rootElement = "hebon";
	}

	private List<Justifier> justifiers = new ArrayList<>();
	private String remoteDeelnemerCoding;
	private String remoteWeigeraarCoding;
	private String remoteNonresponderCoding;
	private String remoteOverledenCoding;
	
	/**
	 * Returns the pre-completed empty-register query when no data is loaded, so its status is null
	 * without touching the map; code lists from the header override the query's defaults only when
	 * present.
	 */
	public HebonStatusQuery statusFor(String hebonNumber) {
		HebonStatusQuery q;
		if (status == null || status.isEmpty()) {
			q = new HebonStatusQueryOnEmptyRegister();
		} 
		else {
			q = new HebonStatusQuery();
		}
		
		if (remoteNonresponderCoding!=null) {
			q.setNonresponderEnum(remoteNonresponderCoding);
		}
		if (remoteDeelnemerCoding!=null) {
			q.setDeelnemerEnum(remoteDeelnemerCoding);
		}
		if (remoteOverledenCoding!=null) {
			q.setOverledenEnum(remoteOverledenCoding);
		}
		if (remoteWeigeraarCoding!=null) {
			q.setWeigeraarEnum(remoteWeigeraarCoding);
		}
		// Keeps the raw input alongside the normalized key that executeQuery uses.
		q.setHebonNumber(hebonNumber, normalize(hebonNumber));
		q.setRegister(this);
		return q;
	}

	/**
	 * Feeds each justifier the previous one's output.
	 */
	public String normalize(String raw) {
		String s = raw;
		for (Justifier j : justifiers) {
			s = j.justify(s);
		}
		return s;
	}
	
	/**
	 * Returns null for an unknown number, which the query then reports through isOngeldig.
	 */
	String executeQuery(HebonStatusQuery q) {
		return status.get(q.getHebonNumber());
	}

	@Override
	protected int loadData(XMLEventReader reader, String format) throws XMLStreamException {
		// Only format "1.0" is accepted, and the map is replaced before parsing, so a reload
		// discards earlier entries.
		if ("1.0".equals(format)) {
			status = new HashMap<>();
			return readVersion1Format(reader);
		} else {
			throw new UnsupportedFormatException(format);
		}
	}

	/**
	 * Collects the element's text into an in-memory gzip buffer, then reads it back as CSV;
	 * returns how many rows with at least two columns were stored.
	 */
	private int readVersion1Format(XMLEventReader reader) throws XMLStreamException {
		int count = 0;
		// flush cdata element into in-memory zip
		ByteArrayOutputStream into = new ByteArrayOutputStream();
		try (OutputStream os = new GZIPOutputStream(into)) {
			while (reader.hasNext()) {
				XMLEvent e = reader.nextEvent();
				// Text may arrive as several character events, so each one is appended in order.
				if (e.isCharacters()) {
					os.write(e.asCharacters().getData().getBytes(StandardCharsets.UTF_8));
				}
				// Stops at the first end tag, so only text before it becomes CSV data.
				if (e.isEndDocument() || e.isEndElement()) {
					os.flush();
					break;
				}
			}
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}
		//set up zipped CSV reader, by flushing zip
		try (
			CSVReader r = new CSVReaderBuilder(new InputStreamReader(new GZIPInputStream(
				new ByteArrayInputStream(into.toByteArray())), StandardCharsets.UTF_8))
				.withCSVParser(new RFC4180ParserBuilder().withSeparator(sep).build()).build();) 
		{
			// skipHeader and sep come from readHeaderElement and default to true and ';'.
			if (skipHeader) {
				r.readNext();
			}
			String[] row;
			while ((row = r.readNext()) != null) {
				// Rows with fewer than two columns are skipped; for a duplicate key the last row
				// wins, and its status is trimmed and lowercased.
				if (row.length > 1) {
					status.put(normalize(row[0]), row[1].trim().toLowerCase());
					count++;
				}
			}
		} catch (IOException | CsvValidationException e) {
			throw new RuntimeException(e);
		}
		return count;
	}
	
	/**
	 * For format "1.0", a missing separator or skipFirstLine attribute resets the setting to ';'
	 * or true, so values from a previous header do not linger; the separator is the first
	 * character after trimming, so " , " gives ','. Other formats leave all settings unchanged.
	 */
	protected String readHeaderElement(StartElement header, String format) {
		if ("1.0".equals(format)) {
			if (header.getAttributeByName(new QName("separator"))!=null) {
				this.sep = header.getAttributeByName(new QName("separator")).getValue().trim().charAt(0);
			} else {
				this.sep = ';';
			}
			if (header.getAttributeByName(new QName("skipFirstLine"))!=null) {
				this.skipHeader = Boolean.parseBoolean(header.getAttributeByName(new QName("skipFirstLine")).getValue().trim().toLowerCase());
			} else {
				this.skipHeader = true;
			}
			this.readOptionalCodes(header);
		}
		return format;
	}

	private void readOptionalCodes(StartElement header) {
		this.remoteDeelnemerCoding = remoteCoding("deelnemer", header);	
		this.remoteWeigeraarCoding = remoteCoding("weigeraar", header);	
		this.remoteOverledenCoding = remoteCoding("overleden", header);
		this.remoteNonresponderCoding = remoteCoding("nonresponder", header);
	}

	/**
	 * Turns a code list into the "::" form that HebonStatusQuery uses: ';', ',' or '|' with any
	 * surrounding spaces, and then any remaining runs of spaces, become "::", so "1; 2,3 x" yields
	 * "1::2::3::x". A missing attribute gives null, which keeps the query's default list.
	 */
	private String remoteCoding(String codeKey, StartElement header) {
		String remoteCoding = null;
		if (header.getAttributeByName(new QName(codeKey+"Codes"))!=null) {
			String raw = header.getAttributeByName(new QName(codeKey+"Codes")).getValue();
			remoteCoding = raw.replaceAll(" *[;,|] *", "::").replaceAll(" +", "::");	
		}
		return remoteCoding;
	}

	/**
	 * Shows "-" as the size until a format "1.0" load has created the map.
	 */
	public String getInformationString() {
		return new StringBuilder()
				.append("version ").append(this.version).append(", size ").append(status==null?"-":status.size()).append(", url ").append(this.updateUrl)
				.toString();
	}

	@Override
	public String toString() {
		return new StringBuilder().append(super.toString()).append("[").append(getInformationString()).append("]").toString();
	}

	public void setJustifiers(List<Justifier> justifiers) {
		this.justifiers = justifiers;
	}

}
