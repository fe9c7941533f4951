/*
 * Builds readers that present each line of a fixed-position payload file as a stream of XML
 * events, with reader settings copied from this factory's setters. createXMLEventReader builds a
 * FieldMaskingFixedPositionXMLEventReader subclass whose keyForLine runs every line through a
 * LineLengthSafety made once per reader. The emit mode or emitter, header, line format, XML
 * encoding and key attribute are copied onto the reader. A subclass may then adjust or replace the
 * reader in beforeInitialize, and only after that is it initialized. DISGAEmitter is an emitter
 * plug that wraps the fields of one line in one outer element, with one child element per field.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader.PayloadEmitterPlug;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.zorgttp.pvm.xml.conversion.ParsedPayloadField;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads fixed position DIS payload files as a stream of XML events
 */
public class DISTextFileInputFactory implements ZorgTTPXMLInputFactory, LineLengthSafetyFactory{
	private static final Log LOGGER = LogFactory.getLog(DISTextFileInputFactory.class);
	
	/**
	 * Static, so the count is shared by every factory and reader in the process and is never
	 * reset; only the first failing line in the process triggers the warning.
	 */
	private static final AtomicLong offendingLines = new AtomicLong(0);
	
	/**
	 * Charset used to decode the bytes of the input file.
	 */
	private String inputCharSet = "ISO-8859-1";
	private String header = null;
	private LineFormatSpecifier singleLineFormat;
	private String xmlEncoding = null;
	/**
	 * Any value other than "factory" is passed to the reader as an emit mode name; "factory" makes
	 * the reader use the emitter field instead (see setEmitter).
	 */
	private String emitMode = "default";
	private PayloadEmitterPlug emitter;
	private boolean includeKeyAsAttribute = true;
	/**
	 * By default this factory supplies the safety objects, so each reader gets its own fresh
	 * MinMaxLineLengthSafety; setting it to null turns the length check off for every line.
	 */
	private LineLengthSafetyFactory lineLengthSafetyFactory=this;
	
	public DISTextFileInputFactory() {
	}
	
	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker)
			throws Exception {
		// The tracker is not used here; each call builds and initializes a new reader for the
		// given file.
		return createFixedPositionReader(input);
	}
	
	@Override
	public LineLengthSafety newInstance() {
		// A new object per reader keeps the per-format length cache of MinMaxLineLengthSafety from
		// being shared between inputs.
		return new MinMaxLineLengthSafety();
	}
	
	private FieldMaskingFixedPositionXMLEventReader createFixedPositionReader(File input) throws IOException  {
		FieldMaskingFixedPositionXMLEventReader reader = new FieldMaskingFixedPositionXMLEventReader(input, inputCharSet) {
				
				// the initializer makes one instance per reader, used for all lines of this input
				// assume no multithreaded usage!
				private final LineLengthSafety lineLengthSafety = 
					lineLengthSafetyFactory==null ? null: lineLengthSafetyFactory.newInstance();
				
				@Override
				protected String keyForLine(String data) {
					// The key is computed before the safety check, but a line that fails the check
					// returns null instead, which the reader skips as an unknown key.
					String key = super.keyForLine(data);
					// singleLineFormat is read from the factory at each call rather than copied;
					// with no safety object every line keeps its key.
					if(lineLengthSafety==null || lineLengthSafety.isSafeToParse(singleLineFormat, data))
						return key;
					
					// The report comes before the null is returned, so the hook sees each rejected
					// line with the reader and format that rejected it.
					reportLineLengthIntervention(lineLengthSafety, singleLineFormat, this, data);
					return null;
				}
			};
		
		if("factory".equals(emitMode))
			reader.setEmitter(emitter);
		else
			reader.setEmitMode(emitMode);
		
		// Header, line format and encoding are passed on only when set, so otherwise the reader
		// keeps its own defaults.
		if(header != null) {
			reader.setHeader(header);
		}
		
		if(singleLineFormat != null) {
			reader.setSingleFormat(singleLineFormat);
		}
		
		if(xmlEncoding != null) {
			reader.setEncoding(xmlEncoding);
		}
		
		reader.setIncludeKeyAsLineAttribute(includeKeyAsAttribute);
		// A line that fails the length check has the key null: the reader skips it instead of
		// ending the run.
		reader.setIgnoreUnknownKey(true);
		
		// The reader returned by the hook, which may be a different instance, is the one
		// initialized and returned, so any setting must be made before this point.
		reader = beforeInitialize(reader);
		
		reader.initialize();
		return reader;
	}
	
	/**
	 * The default only counts rejected lines and ignores its arguments; a subclass can override it
	 * to report each line.
	 */
	protected void reportLineLengthIntervention(LineLengthSafety safety, LineFormatSpecifier format,
	                                            FieldMaskingFixedPositionXMLEventReader reader, String data ) {
		
		if(offendingLines.getAndIncrement() == 0) {
			LOGGER.warn( "Ignoring line(s) because of format issues" );
		}
	}
	
	protected FieldMaskingFixedPositionXMLEventReader beforeInitialize(FieldMaskingFixedPositionXMLEventReader reader){
		return reader;
	}

	/**
	 * With the default settings, a line with field A=x and a sniffed type T gives <disData
	 * file="T"><f d="A" v="x"/></disData>, with newlines after the start tag and after each
	 * segment. The label is String.format(labelFormat, tag, index), so "%s" gives the tag and
	 * "%2$d" gives the position.
	 */
	public static class DISGAEmitter implements PayloadEmitterPlug {
		XMLEventFactory eventFactory = XMLEventFactory.newFactory();
		String outerElementName = "disData";
		String segmentElementName = "f";
		String attributeLabelName = "d";
		String attributeValueName = "v";
		String attributeTypeName = "file";
		String defaultType = null;
		String labelFormat = "%s";
		int indexBase = 1;

		@Override
		public List<XMLEvent> emit(List<? extends ParsedPayloadField> result) {
			List<XMLEvent> events = new ArrayList<XMLEvent>();
			String type = null;
			// The index advances once for each field that is not taken as the type, including
			// ignored fields that emit nothing, so positions follow the field order of the line.
			int index = indexBase;
			for (ParsedPayloadField p : result) {
				// Only the first field whose tag carries the prefix is taken as the type, and only
				// while no type has been found; that field emits no segment and uses up no index.
				// Later prefixed fields are emitted as ordinary segments.
				boolean sniffed = false;
				if(type==null) {
					type = sniffType(p);
					sniffed = (type!=null);
				}
				if(!sniffed) {
					events.addAll(xmlBodyUnderDataAsSegments(p, index, eventFactory));
					index++;
				}
			}
			// If no field gave a type, defaultType is used; if that is null too, the outer element
			// has no type attribute.
			return addOuterElement(events,eventFactory,StringUtils.defaultString(type, defaultType), outerElementName, attributeTypeName);
		}

		private String sniffType(ParsedPayloadField p) {
			String type = null;
			// a little hack to retrieve the type from a field tag prefixed with "emit_hack:".
			// only called while no type has been found yet
			if(p.getTag().startsWith("emit_hack:")) {
				// Removes every occurrence of the prefix, e.g. "emit_hack:T" becomes "T".
				type = StringUtils.replace(p.getTag(), "emit_hack:", "");
			}
			return type;
		}

		/**
		 * With a null element name the events are returned unwrapped, and the type is dropped with
		 * the wrapper.
		 */
		protected List<XMLEvent> addOuterElement(List<XMLEvent> events, XMLEventFactory factory, String type, String  elementName, String attributeName)
		{
			List<Attribute> attr = new ArrayList<Attribute>(2);
			if(type != null)
				attr.add(factory.createAttribute( new QName(attributeName), type ));
			if(elementName!=null) {
				// Both inserts go to position 0, so the start element inserted second ends up
				// first: start, newline, segments, end.
				events.add(0,factory.createCharacters("\n"));
				events.add(0,factory.createStartElement(new QName(elementName),attr.iterator(),null));
				events.add(factory.createEndElement(new QName(elementName),null));
			}
			return events;
		}

		/**
		 * Converts ParsedPayloadField to a list of XMLEvents to be stored in the 
		 * DIS format
		 *
		 * @param parsedField parsed field with name and value
		 * @param index position of the field, used in the label
		 * @param factory xmlEventFactory
		 *
		 * @return list of xmlEvents (represent a xml body under data tag)
		 */
		protected List<XMLEvent> xmlBodyUnderDataAsSegments(ParsedPayloadField parsedField, int index, XMLEventFactory factory) {
			
			// Ignored fields add no events, but the caller still advances the index past them.
			if(parsedField.isIgnore())
				return Collections.emptyList();
			
			List<XMLEvent> result = new ArrayList<XMLEvent>(3);
			List<Attribute> attr = new ArrayList<Attribute>(2);
			String tag = parsedField.getTag();
			String maskedValue = parsedField.getMaskedValue();
			// Without a label attribute name, the field tag itself becomes the attribute name,
			// e.g. <f A="x"/>.
			if(attributeLabelName==null) {
				attr.add(factory.createAttribute( new QName(tag), maskedValue));
			} else {
				// A blank label, or a null labelFormat, leaves out the label attribute.
				String label = labelFormat==null ? null : String.format(labelFormat, tag, index);
				if(!StringUtils.isBlank(label))
					attr.add(factory.createAttribute( new QName(attributeLabelName), label));
				if(attributeValueName!=null)
					attr.add(factory.createAttribute( new QName(attributeValueName), maskedValue));
			}
			// Extra attributes from the field definition are added after the label and value
			// attributes.
			if(parsedField.getFieldDefinition().getAttributes()!=null)
				for(Map.Entry<String, String> entry : parsedField.getFieldDefinition().getAttributes().entrySet()) {
					attr.add(factory.createAttribute( new QName(entry.getKey()), entry.getValue()));
				}
			result.add(factory.createStartElement(new QName(segmentElementName),attr.iterator(),null));
			// The value becomes element text only when a label attribute is used and no value
			// attribute is, e.g. <f d="A">x</f>; in the other cases the value is already in an
			// attribute.
			if(attributeLabelName!=null && attributeValueName==null)
				result.add(factory.createCharacters(maskedValue));
			result.add(factory.createEndElement(new QName(segmentElementName),null));
			result.add(factory.createCharacters("\n"));
			return result;
		}
		
		public void setAttributeLabelName(String attributeLabelName) {
			this.attributeLabelName = attributeLabelName;
		}

		public void setAttributeValueName(String attributeValueName) {
			this.attributeValueName = attributeValueName;
		}

		public void setOuterElementName(String elementName) {
			outerElementName = elementName;
		}

		public void setSegmentElementName(String segmentElementName) {
			this.segmentElementName = segmentElementName;
		}

		public void setAttributeTypeName(String attributeTypeName) {
			this.attributeTypeName = attributeTypeName;
		}

		public void setDefaultType(String defaultType) {
			this.defaultType = defaultType;
		}

		public void setLabelFormat(String labelFormat) {
			this.labelFormat = labelFormat;
		}

		public void setIndexBase(int indexBase) {
			this.indexBase = indexBase;
		}

	}
	
	/**
	 * A non-null emitter also switches the mode to "factory"; null leaves the current mode as it
	 * is.
	 */
	public void setEmitter(PayloadEmitterPlug emitter) {
		this.emitter = emitter;
		if(this.emitter!=null)
			this.setEmitMode("factory");
	}
	
	public void setInputCharSet(String inputCharSet) {
		this.inputCharSet = inputCharSet;
	}
	
	public void setHeader(String header) {
		this.header = header;
	}
	
	public void setSingleLineFormat(LineFormatSpecifier singleLineFormat) {
		this.singleLineFormat = singleLineFormat;
	}

	public void setXmlEncoding(String xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}
	
	public void setEmitMode(String emitMode) {
		this.emitMode = emitMode;
	}
	
	/**
	 * Accepted but ignored; the file type has no effect on this input factory
	 */
	public void setFileType(String fileType) {
	}
	
	public void setIncludeKeyAsAttribute(boolean includeKeyAsAttribute) {
		this.includeKeyAsAttribute = includeKeyAsAttribute;
	}

	/**
	 * Passing null disables the line length check for readers created afterwards.
	 */
	public void setLineLengthSafetyFactory(LineLengthSafetyFactory factory) {
		lineLengthSafetyFactory = factory;
	}
	
}
