package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.AbstractList;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.zorgttp.pvm.xml.std.AdditionalSourceRefOnRecordContextFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultGeneralXMLProcessor;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public class DISXMLProcessor extends DefaultGeneralXMLProcessor {

	private static final char BLANK_CHAR = ' ';
	private static final String END_OF_LINE = "\r\n";
	/**
	 * Swallows everything the superclass writes, so the only output is the payload line added to
	 * it.
	 */
	private List<XMLEvent> blackHoleOutputList = new BlackHoleList();

	private List<FixedLengthField> lineFields;
	private XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();

	public DISXMLProcessor() {
	}

	@Override
	public void handleSingleRecord( PseudonimizationRecordContext pc, ProcessingResult result ) {
		super.handleSingleRecord( pc, result );
		// super.getOutput() is the superclass's own output list, not the black hole, so the
		// payload line is all that is written.
		addPayloadLine( pc, super.getOutput() );
	}

	/**
	 * Writes the line's fields in format order, followed by CRLF; setSingleLineFormat must have
	 * been called first.
	 */
	private void addPayloadLine( PseudonimizationRecordContext pc, List<XMLEvent> out ) {
		for ( FixedLengthField field : this.lineFields ) {
			String fieldTag = field.getTag();
			String value = pc.getValue( fieldTag );

			String payloadContent;
			if ( field.isBlank() ) {
				payloadContent = createBlankedContent( value, field );
			}
			else {
				payloadContent = value;
			}

			out.add( this.eventFactory.createCharacters( payloadContent ) );

		}
		out.add( this.eventFactory.createCharacters( END_OF_LINE ) );
	}

	/**
	 * Keeps a prefix of getCharactersToKeep() characters and pads with spaces up to the field
	 * length, e.g. "123456" with length 8 and keep 2 gives "12" plus 6 spaces. A length of -1 uses
	 * the value's own length, so the result is as long as the input.
	 */
	private String createBlankedContent( String inputValue, FixedLengthField field ) {
		if ( inputValue == null ) {
			return null;
		}

		final int blankCharacterCount;
		int length = 0;
		final StringBuilder builder;
		if ( field.getLength() == -1 ) {
			builder = new StringBuilder( inputValue.length() );
			length = inputValue.length();
		}
		else {
			builder = new StringBuilder( field.getLength() );
			length = field.getLength();
		}
		// A value no longer than the part to keep stays whole and is padded only, e.g. "12" with
		// length 5 and keep 3 gives "12" plus 3 spaces.
		if ( inputValue.length() <= field.getCharactersToKeep() ) {
			builder.append( inputValue );
			blankCharacterCount = length - inputValue.length();
		}
		else {
			String inputToKeep = inputValue.substring( 0, field.getCharactersToKeep() );
			builder.append( inputToKeep );
			blankCharacterCount = length - field.getCharactersToKeep();
		}

		for ( int i = 0; i < blankCharacterCount; i++ ) {
			builder.append( BLANK_CHAR );
		}
		return builder.toString();
	}

	@Override
	public List<XMLEvent> getOutput() {
		return this.blackHoleOutputList;
	}

	/**
	 * List that discards additions and always looks empty, so nothing can be read back from it.
	 */
	private static class BlackHoleList extends AbstractList<XMLEvent> {

		@Override
		public int size() {
			return 0;
		}

		@Override
		public boolean contains( Object obj ) {
			return false;
		}

		@Override
		public XMLEvent get( int index ) {
			throw new UnsupportedOperationException( "get operation is denied for DIS payload output" );
		}

		@Override
		public XMLEvent remove( int index ) {
			throw new UnsupportedOperationException( "remove operation is denied for DIS payload output" );
		}

		@Override
		public boolean add( XMLEvent e ) {
			return false;
		}
	}

	/**
	 * Sets the logical data dictionary that specifies the tags and lengths of all the fields in a line;
	 * in addition it specifies which fields should be placed in the output with a payload
	 *
	 * @param singleLineFormat the logical data dictionary that specifies the tags and lengths of all the
	 *                         fields in a line
	 */
	public void setSingleLineFormat( LineFormatSpecifier singleLineFormat ) {
		this.lineFields = singleLineFormat.getFields();
	}

	/**
	 * Sets an optional tagname that will be added to an additional sourceRef element on the recordcontext
	 *
	 * @param label tagname to be added to the additional, duplicate SourceRef element
	 */
	public void setAdditionalSourceRefLabel( String label ) {
		AdditionalSourceRefOnRecordContextFactory factory = new AdditionalSourceRefOnRecordContextFactory();
		factory.setAdditionalSourceRefLabel( label );
		this.setRecordContextFactory( factory );
	}

}
