package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.route.MaskingFixedLengthField;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.io.input.CountingInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** FixedPositionXMLEventReader that parses a textual, fixed-length field, record based datafile and masks a 
 * user-defined portion of the data fields.
 * Fields that are not masked are put between tags that are created from the field name.
 * Fields that are masked are stored between tags that are created from the field name and are
 * also stored as attributes of distinct <Pseudonymes><Pseudonym> elements.
 */
public class FieldMaskingFixedPositionXMLEventReader extends AbstractFiletoXMLEventReader {

	private static final Logger LOGGER = LoggerFactory.getLogger(FieldMaskingFixedPositionXMLEventReader.class);

	public static final String BUILT_IN_PREFIX = "built-in:";

	/**
	 * Emit each line as attributes of a 'line' element.
	 */
	public static final String EMIT_LINE_ELEMENT = "emit_line";

	/**
	 * Emit each line as segments.
	 */
	public static final String EMIT_SEGMENTS = "emit_segments";

	private static final String LOCAL_NAME_HEADER = "Header";

	public static final String INPUT_FILE_NAME_PLACEHOLDER = "#INPUT_FILE_NAME#";

	private boolean disregardTrimForPayload = false;

	/**
	 * Interface methods to transform a line into certain XML events.
	 */
	public static interface PayloadEmitterPlug {

		/**
		 * Emit the parsed field as XML events.
		 *
		 * @param parsedFields The fields to be emitted.
		 * @return The XML events.
		 */
		public List<XMLEvent> emit(List<? extends ParsedPayloadField> parsedFields);
	}

	protected XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();

	/** The exact same pass-through mask singleton instance is used to define pseudo-fields that
	 * are not pseudonyms. This mask returns the value unchanged.
     */
	private final PassThroughMask theOneAndOnlyPassthroughMask = new PassThroughMask();

	private String headerXML = null;

	private File inputFile;
	
	private List<XMLEvent> headerBuffer;

	private CountingInputStream countingInputStream;
	
	private BufferedReader reader;

	private float fileSize;

	private List<LineFormatSpecifier> formats;

	/** Map of line keys to formats.*/
	private Map<String, LineFormatSpecifier> formatIndex;

	private boolean includeKeyAsLineAttribute = false;

	private String nameForKeyAttribute = "type"; 

	private String singleLineKey = null;

	private int keyPosition = -1;

	private int keyLength = 0;

	private boolean keyLess = true;

	private int rowCounter;

	private boolean ignoreUnknownKey = false; 

	private List<String> ignoreLines = new ArrayList<>();

	private List<String> headerLines = new ArrayList<>();

	private String encoding = "UTF-8";

	private PayloadEmitterPlug emitter = this::emitAsTextInTags;

	/** Constructor for files in the platform's default charset.
	 *
	 * @param inputFile The input file.
	 * @throws IOException If a problem is encountered.
     */
	public FieldMaskingFixedPositionXMLEventReader(File inputFile) throws IOException {
		// The file length is kept as a float so that the progress property divides as a fraction
		// rather than by integer division; for a 2000 byte file with 500 bytes read it reports
		// 0.25.
		this.fileSize = inputFile.length();
		
		FileInputStream fileIn = new FileInputStream(inputFile);
		this.countingInputStream = new CountingInputStream(fileIn);
		this.reader = new BufferedReader(new InputStreamReader(this.countingInputStream));
		this.inputFile = inputFile;
	}

	/** Constructor for files with a given charset; a leading BOM is skipped.
	 *
	 * @param inputFile The inputfile.
	 * @param inputCharSet The charset.
	 * @throws IOException If a problem is encountered.
	 */
	public FieldMaskingFixedPositionXMLEventReader(File inputFile, String inputCharSet)
			throws IOException {
        this.fileSize = inputFile.length();

		// BOMInputStream drops a leading byte order mark, so the first line's fixed positions
		// start at the first real character.
		BOMInputStream fileIn = BOMInputStream.builder().setFile(inputFile).get();
		
		this.countingInputStream = new CountingInputStream(fileIn);
        // An empty or blank charset name falls back to the platform default charset instead of
        // failing in InputStreamReader.
        if (!inputCharSet.trim().isEmpty()) {
            this.reader =
                    new BufferedReader(
                            new InputStreamReader(this.countingInputStream, inputCharSet));
        } else {
            this.reader = new BufferedReader(new InputStreamReader(this.countingInputStream));
        }
		this.inputFile = inputFile;
    }

    public void setDisregardTrimForPayload(boolean disregardTrimForPayload) {
		this.disregardTrimForPayload = disregardTrimForPayload;
	}

	/** Sets the header for this reader.
	 * The header can use the constant INPUT_FILE_NAME_PLACEHOLDER to refer to the original file.
	 *
	 * @param xml The XML representation of the header.
     */
	public void setHeader(String xml) {
		this.headerXML = xml;
	}
	
	public void setEmitter(PayloadEmitterPlug emitter) {
		this.emitter = emitter;
	}

    /**
     * Any other value, including null, leaves the current emitter in place, which defaults to text
     * in tags.
     */
    public void setEmitMode(String emitMode) {
        if (EMIT_LINE_ELEMENT.equals(emitMode)) {
            this.setEmitter(this::emitAsAttributes);
        }

        if (EMIT_SEGMENTS.equals(emitMode)) {
            this.setEmitter(this::emitAsSegments);
        }
    }

    /**
     * Must run after setFormats or setSingleFormat, since initializeFormats reads the format list
     * and the key settings. It opens ZorgTTP and PVM; handleEndOfFile closes them.
     */
    public void initialize() {
        initializeFormats();

        this.buffer = new ArrayList<>();
        this.headerBuffer = new ArrayList<>();

        this.buffer.add(
                this.eventFactory.createStartDocument(this.encoding));
    	this.buffer.add(this.eventFactory.createStartElement(new QName("ZorgTTP"), null, null));
    	this.buffer.add(this.eventFactory.createCharacters("\n"));

    	this.buffer.add(this.eventFactory.createStartElement(new QName("PVM"), null, null));
    	this.buffer.add(this.eventFactory.createCharacters("\n"));

    	// Insert the configured header, if any.
		if (this.headerXML != null) {
			String filename = (this.inputFile == null? "" : this.inputFile.getName());
			addHeaderToBuffer(this.buffer, resolvePlaceholders(this.headerXML, filename));
		}

		try {
			// An input with nothing to read closes the document here, because fillBuffer returns
			// at once when the reader is not ready and would never reach handleEndOfFile.
			if (null != this.reader && !this.reader.ready()) {
				this.handleEndOfFile();
			}
		} catch (IOException e) {
			LOGGER.warn("Reader possibly not ready, ignoring that for now...", e);
		}
	}

	/** Resolves place holders in the header XML.
	 *
	 * @param headerContent The header XML.
	 * @param filename The basic file name.
     * @return a String representing the updated header.
     */
	protected String resolvePlaceholders(String headerContent, String filename) {
		return headerContent.replace(INPUT_FILE_NAME_PLACEHOLDER, filename);
	}

	protected void addHeaderToBuffer(List<XMLEvent> buffer, String headerContent) {
		// When the buffer has no Header end tag, the header goes at the end of the buffer together
		// with its own Header tags.
		int indexEndOfHeader = buffer.size();

		for(int i=0; i<buffer.size(); i++) {
			XMLEvent node = buffer.get(i);

			if (isEndOf(node, LOCAL_NAME_HEADER)) {
				indexEndOfHeader = i;
				break;
			}
		}

		// When a Header end tag already exists, the new content goes just before it with its own
		// Header tags removed, so the result stays a single Header element.
		List<XMLEvent> header = createHeader(headerContent, indexEndOfHeader < buffer.size());
		for(XMLEvent h : header) {
			buffer.add(indexEndOfHeader++, h);
		}
	}

	private List<XMLEvent> createHeader(String content, boolean omitHeaderTags) {
		List<XMLEvent> events = new LinkedList<XMLEvent>();

		XMLInputFactory inFactory = XMLFactoryCache.getXMLInputFactory();
		XMLEventReader reader = null;
		try {
			// getBytes uses the platform default charset; the XML parser then decodes those bytes
			// according to the header's own declaration, or as UTF-8 without one.
			reader = inFactory.createXMLEventReader(new ByteArrayInputStream(content.getBytes()));
			while(reader.hasNext()) {
				XMLEvent event = reader.nextEvent();
				if (event.isEndDocument() || event.isStartDocument()) {
					continue;
				} else if (omitHeaderTags && (isStartOf(event, LOCAL_NAME_HEADER) || isEndOf(event, LOCAL_NAME_HEADER))) {
					continue;
				}
				events.add(event);
			}
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					LOGGER.error("Problem closing the XmlEventReader.({})", currentFileLocation(), e);
				}
			}
		}

		return events;
	}

	public List<XMLEvent> parseData(LineFormatSpecifier format, String data) {

		List<ParsedPayloadField> result = new ArrayList<>();

		int pos = 0;
		// Positions run on from one field to the next by declared length, so an ignored field
		// still moves the position. A field with length -1 takes the rest of the line and should
		// come last.
		for(int fieldCounter=0;fieldCounter!=format.getFields().size();fieldCounter++) {
			FixedLengthField field = format.getFields().get(fieldCounter);

			this.addDataField(data, result, pos, field);

			pos += field.getLength();
		}

		return this.emit(result);
	}

	protected List<XMLEvent> emit(List<ParsedPayloadField> parsedFields) {
		return this.emitter.emit(parsedFields);
	}

	protected List<XMLEvent> emitAsTextInTags(List<? extends ParsedPayloadField> result) {

		List<XMLEvent> events = new ArrayList<XMLEvent>();
		for(ParsedPayloadField p : result) {
			events.addAll(this.xmlBodyUnderDataAsTextInTags(p, this.eventFactory));
		}

		return events;
	}

	protected List<XMLEvent> emitAsSegments(List<? extends ParsedPayloadField> result) {

		List<XMLEvent> events = new ArrayList<XMLEvent>();
		for(ParsedPayloadField p : result) {
			events.addAll(this.xmlBodyUnderDataAsSegments(p, this.eventFactory));
		}

		return events;
	}

	protected List<XMLEvent> emitAsAttributes(List<? extends ParsedPayloadField> result) {

		List<XMLEvent> events = new ArrayList<XMLEvent>();
		List<Attribute> attr = new ArrayList<Attribute>(result.size());
		for(ParsedPayloadField p : result) {
			if (p.isIgnore()) {
				continue;
			}

			attr.add(this.eventFactory.createAttribute(new QName(p.getTag()), p.getMaskedValue()));
		}

		events.add(this.eventFactory.createStartElement(new QName("line"), attr.iterator(), null));
		events.add(this.eventFactory.createEndElement(new QName("line"), null));
		events.add(this.eventFactory.createCharacters("\n"));
		return events;
	}

	/** pos is the position in the data parameter from which this data mask should take the values.
	 *
	 * @param data The data to parse.
	 * @param result The fields read.
	 * @param pos The starting position from which to add a field.
	 * @param field The field to add.
     */
	protected void addDataField(String data, List<ParsedPayloadField> result, int pos,
			FixedLengthField field) {

		if (field.isIgnore()) {
			return;
		}

		// Determine the mask to use here, if we have one.
		Mask mask = null;
		// The order matters: an explicit mask wins, then a blank pseudonym gets the classic mask,
		// then a non-pseudonym gets the pass-through. A pseudonym that is not blank and has no
		// mask of its own is left out of the data.
		if (field instanceof MaskingFixedLengthField) {
			// Field defines its own mask logic.
			MaskingFixedLengthField mflf = (MaskingFixedLengthField)field;
			mask = mflf.getMask();
		} else if (field.isBlank() && field.isPseudonym()) {
			// Default classic mask. Only if field is a pseudonym.
			// A blank mask is used for data fields, all the raw
			// values end up in the data element as is.
			mask = new ClassicMask(field, !this.disregardTrimForPayload);
		} else if (!field.isPseudonym()) {
			// Field is not a pseudonym, just a pass-through is used.
			// A single pass-through instance can thus be used.
			mask = this.getSharedPassThroughMask();
		}

		if (null == mask) {
			// No mask for this field.
			return;
		}

		// Add it to the list of masked fields.
		ParsedPayloadField ppf = this.createParsedPayloadField();
		ppf.mask = mask;
		ppf.fieldDefinition = field;

		int fieldLength = field.getLength();
		// A length of -1 means the field runs to the end of the line. A line shorter than pos plus
		// length throws StringIndexOutOfBoundsException.
		if (fieldLength != -1) {
			ppf.rawValue = data.substring(pos, pos + fieldLength);
		} else {
			ppf.rawValue = data.substring(pos);
		}

		result.add(ppf);
	}

	/** Extension point.
	 * Override this method to create a different ParsedPayloadField specialization
	 * for the masking operation.
	 *
	 * @return A parsed field.
     */
	protected ParsedPayloadField createParsedPayloadField() {
		return new ParsedPayloadField();
	}

	/** Create the XML data body for a single field.
	 *
	 * @param parsedField The field to transform into elements.
	 * @param factory the event factory.
     * @return list of XML events.
     */
	protected List<XMLEvent> xmlBodyUnderDataAsSegments(ParsedPayloadField parsedField, XMLEventFactory factory) {
		if (parsedField.isIgnore()) {
			return Collections.emptyList();
		}

		List<XMLEvent> result = new ArrayList<XMLEvent>(3);

		String tag = parsedField.getTag();

		List<Attribute> attr = new ArrayList<Attribute>(2);
		attr.add(factory.createAttribute(new QName(tag), parsedField.getMaskedValue()));

		if (parsedField.getFieldDefinition().getAttributes() != null){
			Iterator<Map.Entry<String, String>> it = parsedField.getFieldDefinition().getAttributes().entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				attr.add(factory.createAttribute(new QName(entry.getKey()), entry.getValue()));
			}
		}

		result.add(factory.createStartElement(new QName("segment"), attr.iterator(), null));
		result.add(factory.createEndElement(new QName("segment"), null));
		result.add(factory.createCharacters("\n"));

		return result;
	}

	/** Create the XML data body for a single field.
	 *
	 * @param parsedField The field to transform into elements.
	 * @param factory the event factory.
     * @return list of XML events.
     */
	protected List<XMLEvent> xmlBodyUnderDataAsTextInTags(ParsedPayloadField parsedField, XMLEventFactory factory) {
		if (parsedField.isIgnore()) {
			return Collections.emptyList();
		}

		List<XMLEvent> result = new ArrayList<XMLEvent>();

		String tag = parsedField.getTag();

		result.add(factory.createStartElement(new QName(tag), null, null));
		result.add(factory.createCharacters(parsedField.getMaskedValue()));
		result.add(factory.createEndElement(new QName(tag), null));
		result.add(factory.createCharacters("\n"));

		return result;
	}

	public interface Mask {
		String apply(String value);
	}

	public static class PassThroughMask implements Mask {

		@Override
		public String apply(String value) {
			return value;
		}
	}

	/** Extension point.
	 * Override this method to change the mask for fields that do not have
	 * their own mask and are not pseudonyms.
	 * The default implementation returns a shared pass through mask.
	 *
	 * @return the pass-through mask.
     */
	protected PassThroughMask getSharedPassThroughMask() {
		return this.theOneAndOnlyPassthroughMask;
	}

	private static boolean isStartOf(XMLEvent event, String localName) {
		return event.isStartElement() && localName.equals(event.asStartElement().getName().getLocalPart());
	}

	private static boolean isEndOf(XMLEvent event, String localName) {
		return event.isEndElement() && localName.equals(event.asEndElement().getName().getLocalPart());
	}

	private void initializeFormats() {
		Map<String, LineFormatSpecifier> index = new HashMap<String, LineFormatSpecifier>();
		for (LineFormatSpecifier s : this.formats) {
			index.put(s.getKey(), s);
		}
		this.formatIndex = index;
		if (!this.keyLess) {
			if (this.keyPosition < 0) {
				throw new IllegalStateException("Don't have a valid key position to operate with multiple line formats");
			}
			if (this.keyLength < 1) {
				throw new IllegalStateException("Don't have a valid key length to operate with multiple line formats");
			}
		}

		this.rowCounter = 0;
	}
	
	@Override
	protected void fillBuffer() throws XMLStreamException {
		try {
			// The loop keeps reading while nothing was buffered, so ignored or blank lines do not
			// end the stream early. Checking ready after each read is what marks the last line.
			if (!this.reader.ready()) {
				return;
			}

			do {
                String line = this.reader.readLine();
				this.rowCounter++;

				// Detecting the last line relies on ready() being false once the stream is used
				// up, which is what allows "last" in the ignore and header line lists.
				boolean isLastLine = !this.reader.ready();

				if (!this.ignoreRow(isLastLine)) {
					this.handleRow(line, isLastLine);
				}

				if (isLastLine) {
					this.handleEndOfFile();
				}
			} while (this.buffer.isEmpty() && this.reader.ready());
		} catch (IOException e) {
			throw new XMLStreamException(this.currentFileLocation() + ": I/O problem: " + e, e);
		}
	}

	private boolean ignoreRow(boolean isLastLine) {
		if (null != this.ignoreLines) {
			for(String s: this.ignoreLines) {
				if (s.equals("last")) {
					if (isLastLine) {
						return true;
					}
				} else if (this.rowCounter == Integer.parseInt(s)) {
					return true;
				}
			}
		}
		return false;
	}

	private void handleRow(String line, boolean isLastLine) {
		if (this.isAHeaderRow(isLastLine)) {
			this.fillHeaderBuffer(line, isLastLine);
		} else {
			this.addRecordFromLine(line);
		}
	}

	private void fillHeaderBuffer(String line, boolean lastLine) {
		List<Attribute> atts = new ArrayList<Attribute>();
		String attVal = Integer.toString(this.rowCounter);
		if (lastLine) {
			attVal = "last";
		}
		atts.add(this.eventFactory.createAttribute(new QName("nr"), attVal));
		this.headerBuffer.add(this.eventFactory.createStartElement(new QName("Line"), atts.iterator(), null));
		this.headerBuffer.add(this.eventFactory.createCharacters(line));
		this.headerBuffer.add(this.eventFactory.createEndElement(new QName("Line"), null));
		this.headerBuffer.add(this.eventFactory.createCharacters("\n"));
		// A newline is added so the buffer is not left empty; without it fillBuffer would go on
		// reading past a header row.
		this.buffer.add(this.eventFactory.createCharacters("\n"));
	}

	public Iterator<Attribute> createKeyAttribute(String keyValue, int lineNr) {
		List<Attribute> atts = new ArrayList<Attribute>();
		atts.add(this.eventFactory.createAttribute(new QName("sourceRef"), Integer
				.toString(lineNr)));
		if (this.includeKeyAsLineAttribute) {
			if (!this.keyLess) {
				atts.add(this.eventFactory.createAttribute(new QName(this.nameForKeyAttribute), keyValue));
			} else if (this.singleLineKey != null) {
				// This overload takes a plain local name, giving the same attribute as the QName
				// form used above.
				atts.add(this.eventFactory.createAttribute(this.nameForKeyAttribute, this.singleLineKey));
			}
		}
		return atts.iterator();
	}
	
	private void addRecordFromLine(String line) {
		String key = this.keyForLine(line);
		LineFormatSpecifier format = this.formatIndex.get(key);

		// An unknown key throws unless ignoreUnknownKey is set; when it is set, a comment is
		// written and the line is skipped because the format is null.
		this.handleUnkownKeyAndNullFormat(key, format);

		if (null != line && line.trim().length() != 0 && null != format) {
			List<XMLEvent> fieldsAsElementsPseu = null;
			List<XMLEvent> fieldsAsElementsData = null;

			boolean ignoreLine = ignoreLine(format, line);
			if (!ignoreLine) {
				//First parse pseudonyms
				fieldsAsElementsPseu = this.parsePseudonymes(format, line);
				//Then the data fields
				fieldsAsElementsData = parseData(format, line);
			}

			// ignoreLine is checked first, so the null event lists are never dereferenced when the
			// line is filtered out.
			if (!ignoreLine && fieldsAsElementsPseu.size() + fieldsAsElementsData.size() > 0) {
					this.buffer.add(this.eventFactory.createCharacters("\n"));
					this.buffer.add(this.eventFactory.createStartElement(new QName("Record"), this
							.createKeyAttribute(format.getKey(), this.rowCounter), null));
					this.buffer.add(this.eventFactory
							.createCharacters("\n"));
					//First write out the Pseudonyms.
					this.buffer.addAll(fieldsAsElementsPseu);

					this.buffer.add(this.eventFactory
							.createCharacters("\n"));
					//Then write out the Data.
					this.buffer.add(this.eventFactory.createStartElement(new QName("Data"), null, null));
					this.buffer.add(this.eventFactory
							.createCharacters("\n"));

					this.buffer.addAll(fieldsAsElementsData);
					this.buffer.add(this.eventFactory
							.createCharacters("\n"));

					this.buffer.add(this.eventFactory.createEndElement(new QName("Data"), null));
					this.buffer.add(this.eventFactory
							.createCharacters("\n"));
					this.buffer.add(this.eventFactory.createEndElement(new QName("Record"), null));
			} else {
				// This comment is also written when a line that is not filtered produced no events
				// at all, for example when every field is ignored.
				buffer.add(eventFactory.createComment(String.format("Ignored line - see format definition '%s'", format.getKey())));
			}

			this.buffer.add(this.eventFactory.createCharacters("\n"));
		}
	}

	private void handleUnkownKeyAndNullFormat(String key, LineFormatSpecifier format) {
		if (null == format) {
			String location = this.currentFileLocation();
			if (!this.ignoreUnknownKey) {
			    throw new NullPointerException(location + ": format not found for key '" + key + "'");
			} else {
				LOGGER.debug("Unknown key {} at line {}",key,location);
				this.buffer.add(this.eventFactory.createComment(String.format("Ignored line %s - unknown key '%s'", location, key)));
			}
		}
	}

	public List<XMLEvent> parsePseudonymes(LineFormatSpecifier format, String data) {
		List<ParsedField> result = new ArrayList<>();

		int pos = 0;
		String value;
		for (FixedLengthField field : format.getFields()) {
			// A pseudonym field moves by the length of the value it actually read, which differs
			// from the declared length only for the -1 rest of line case.
			if (field.isPseudonym()) {
				value = "";
				if (field.getLength() != -1) {
					value = data.substring(pos, pos + field.getLength());
				} else {
					value = data.substring(pos);
				}
				result.add(new ParsedField(value, field));

				// Move according to the actual field's value.
				pos += value.length();
			} else {
				// Move according to the field's length rather than the value.
				pos += field.getLength();
			}
		}

		List<XMLEvent> events = new ArrayList<>();
        for (ParsedField p : result) {
            events.addAll(p.asPseudonymEvents(this.eventFactory));
        }

		return events;
	}

	protected String keyForLine(String data) {
		if (this.keyLess) {
			return Optional.ofNullable(this.singleLineKey).orElse("it");
		}
		try {
			// The key position is 1-based: with position 3 and length 2, the key is characters 3
			// to 4, which is substring(2, 4).
			return data.substring(this.keyPosition - 1, this.keyPosition - 1
					+ this.keyLength);
		} catch (RuntimeException rte) {
			LOGGER.error("Failed to get key for line at {}: {}/{}", this.currentFileLocation(), rte.getMessage(), rte.getClass().getSimpleName());
			RuntimeException e = rte;
			// An empty line is reported as an empty line, with the original exception kept as its
			// cause.
			if (data.isEmpty()) {
				e = new StringIndexOutOfBoundsException(this.currentFileLocation() + ": unexpected empty line");
				e.initCause(rte);
			}
			throw e;
		}
	}

	private String currentFileLocation() {
		String filename = (this.inputFile == null ? "[null]" : "'" + this.inputFile.getName() + "'");
		return "file " + filename + ", line " + this.rowCounter;
	}

	private boolean isAHeaderRow(boolean lastLine) {
        if (null != this.headerLines) {
            if (lastLine) {
                return this.headerLines.contains("last");
            } else {
                return this.headerLines.contains(Integer.toString(this.rowCounter));
            }
        } else {
            return false;
        }
	}
	
	/**
	 * Header rows collected while reading are written out only here, after all records, so the
	 * Header element comes last inside PVM.
	 */
	private void handleEndOfFile() {
		if (!this.headerBuffer.isEmpty()) {
			this.buffer.add(this.eventFactory.createStartElement(new QName(LOCAL_NAME_HEADER), null, null));
			this.buffer.addAll(this.headerBuffer);
			this.buffer.add(this.eventFactory.createEndElement(new QName(LOCAL_NAME_HEADER), null));
		}
        this.buffer.add(this.eventFactory.createEndElement(new QName("PVM"), null));
        this.buffer.add(this.eventFactory.createCharacters("\n"));
		this.buffer.add(this.eventFactory.createEndElement(new QName("ZorgTTP"), null));
		this.buffer.add(this.eventFactory.createCharacters("\n"));
	}

	public void setIgnoreLines(List<String> ignoreLines) {
		this.ignoreLines = ignoreLines;
	}

	public void setHeaderLines(List<String> headerLines) {
		this.headerLines = headerLines;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	private boolean ignoreLine(LineFormatSpecifier format, String line) {
		boolean ignoreLine = false;
		int pos = 0;
		for(int fieldCounter=0;fieldCounter!=format.getFields().size();fieldCounter++) {
			FixedLengthField field = format.getFields().get(fieldCounter);
			String value;
			if (field.getLength() != -1) {
				value = line.substring(pos, pos + field.getLength());
			} else {
				value = line.substring(pos);
			}

			String processOnlyRegExp = field.getProcessOnlyRegExp();
			// One field whose value fails its processOnly regular expression causes the whole line
			// to be skipped; Pattern.matches must match the entire field.
			if (processOnlyRegExp != null && !"".equals(processOnlyRegExp)) {
				if (!Pattern.matches(processOnlyRegExp, value)) {
					ignoreLine = true;
					break;
				}
			}
			pos += field.getLength();
		}
		return ignoreLine;
	}

	@Override
	public void close() throws XMLStreamException {
		try {
			if (this.reader != null) {
				this.reader.close();
			}
		} catch (IOException e) {
			throw new XMLStreamException("io problem: " + e, e);
		}
	}

	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		if ("nl.dorvolio.zorgttp.pvm.xml.reader.progress".equals(name)) {
			// This is the share of the file's bytes read so far, not of lines. Raw bytes are
			// counted, including any BOM, and the value is NaN for an empty file.
			return this.countingInputStream.getByteCount() / this.fileSize;
		} else {
			throw new IllegalArgumentException("Unsupported property requested: " + name);
		}
	}

	public void setSingleFormat(LineFormatSpecifier format) {
		// Without a key, the format is given the default key "it", which keyForLine also returns.
		// singleLineKey stays null then, so no key attribute is written.
		if (format.getKey() == null) {
			format.setKey("it");
		} else {
			this.singleLineKey = format.getKey();
		}
		this.formats = Collections.singletonList(format);
		this.keyLess = true;
	}

	public void setFormats(List<LineFormatSpecifier> formats) {
		this.formats = formats;
		this.keyLess = false;
	}

	public void setKeyPosition(int keyPosition) {
		// A key position of 0 is accepted here, but keyForLine treats positions as 1-based, so 0
		// throws while reading.
		if (keyPosition < 0) {
			throw new IllegalArgumentException("The key position must be at least 0.");
		}

		this.keyPosition = keyPosition;
	}

	public void setIncludeKeyAsLineAttribute(boolean includeKeyAsLineAttribute) {
		this.includeKeyAsLineAttribute = includeKeyAsLineAttribute;
	}

	/**
	 * If includeKeyAsLineAttribute = true, used as the name for the resulting 
	 * attribute. Default name is type.
	 *
	 * @param name name for the key attribute value.
	 */
	public void setNameForKeyAttribute(String name) {
		this.nameForKeyAttribute = name;
	}

	public void setKeyLength(int keyLength) {
		if (keyLength < 1) {
			throw new IllegalArgumentException("The key length must be at least 1.");
		}

		this.keyLength = keyLength;
	}

	/**
	 * @param ignoreUnknownKey the ignoreUnknownKey to set
	 */
	public void setIgnoreUnknownKey(boolean ignoreUnknownKey) {
		this.ignoreUnknownKey = ignoreUnknownKey;
	}


}
