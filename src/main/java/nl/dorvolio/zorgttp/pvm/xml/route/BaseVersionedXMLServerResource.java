/*
 * Reads versioning metadata from the header element at the top of an XML stream, then leaves the
 * rest of the stream to a subclass hook. The public loadData opens a StAX event reader and calls
 * readHeader. readHeader uses findStart to locate the element named by rootElement and, for format
 * "1.0", fills version, updateUrl and invalidAfter from its attributes. readHeaderElement then
 * returns the format, and the protected loadData reads the body and returns a count. rootElement
 * must be set before loading.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.services.serverresource.HeaderNotFoundException;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for server resources which have their root as XML and can have
 * versions.
 * 
 */
public class BaseVersionedXMLServerResource {

	private static final Logger LOGGER = LoggerFactory.getLogger( BaseVersionedXMLServerResource.class );

	/**
	 * Stays null until a header with format "1.0" is read.
	 */
	protected String version = null;

	/**
	 * Kept only while no "1.0" header has been read; such a header replaces it with its "updates"
	 * attribute, or with null when that attribute is absent.
	 */
	protected String updateUrl = "https://updates.example/pvm/_tbd.bin";

	/**
	 * LocalDateTime.MAX stands for no expiry; it is also restored when a "1.0" header has no
	 * invalidAfter attribute.
	 */
	protected LocalDateTime invalidAfter = LocalDateTime.MAX;

	/**
	 * Compared by local name only, so a namespace prefix is ignored; must be non-null before
	 * loading because findStart calls equals on it.
	 */
	protected String rootElement;


	/**
	 * The reader is closed only after the body has been read; the final log line uses this
	 * object's toString.
	 */
	public int loadData( InputStream is, String selector ) throws Exception{
		XMLEventReader reader = XMLFactoryCache.getXMLInputFactory().createXMLEventReader( is );
		String format = readHeader( reader );
		int count = loadData( reader, format );
		reader.close();
		LOGGER.info( "{}", this );
		return count;
	}

	/**
	 * Hook called with the reader positioned just after the header start element; this default
	 * reads nothing and reports 0 records.
	 */
	protected int loadData( XMLEventReader reader, String format ) throws Exception {
		return 0;
	}

	/**
	 * Header attributes other than "format" are read only for format "1.0"; any other format
	 * leaves version, updateUrl and invalidAfter as they were.
	 */
	protected String readHeader( XMLEventReader reader ) throws XMLStreamException {
		StartElement header = findStart( rootElement, reader );
		if( header == null ) {
			throw new HeaderNotFoundException();
		}
		LOGGER.debug( "Header: {}", header );
		String format = header.getAttributeByName( new QName( "format" ) ).getValue();
		if ( "1.0".equals( format ) ) {
			version = header.getAttributeByName( new QName( "version" ) ).getValue();

			if ( header.getAttributeByName( new QName( "updates" ) ) != null ) {
				updateUrl = header.getAttributeByName( new QName( "updates" ) ).getValue();
			} else {
				updateUrl = null;
			}
			if ( header.getAttributeByName( new QName( "invalidAfter" ) ) != null ) {
				String date = header.getAttributeByName( new QName( "invalidAfter" ) ).getValue().trim();
				// Appending 23:59:59 makes the whole given yyyyMMdd day still valid. The trim lets
				// surrounding whitespace pass the strict pattern.
				invalidAfter = LocalDateTime.parse(date+" 23:59:59", DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
			} else {
				invalidAfter = LocalDateTime.MAX;
			}
		}
		return readHeaderElement(header, format);
	}

	protected String readHeaderElement( StartElement header, String format ) throws XMLStreamException {
		return format;
	}

	/**
	 * Consumes events until a matching start element appears. It gives up and returns null at the
	 * first end element or at end of document, so a tag that appears only after some element has
	 * closed is never found; skipped events cannot be read again.
	 */
	public static StartElement findStart( String tag, XMLEventReader reader ) throws XMLStreamException {
		while( reader.hasNext() ) {
			XMLEvent e = reader.nextEvent();
			if( e.isStartElement() && tag.equals( e.asStartElement().getName().getLocalPart() ) ) {
				return e.asStartElement();
			} else if( e.isEndDocument() || e.isEndElement() ) {
				break;
			}
		}
		return null;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Always MIN, so there is no lower bound on validity.
	 */
	public LocalDateTime getValidFrom() {
		return LocalDateTime.MIN;
	}

	public LocalDateTime getInvalidAfter() {
		return invalidAfter;
	}

}
