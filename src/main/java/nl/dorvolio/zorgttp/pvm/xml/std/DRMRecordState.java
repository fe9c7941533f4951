/*
 * Reads one DRM record from the stream, loads its attributes and pseudonyms into a new record
 * context, hands the context to the machine's record handler and copies the data part and the rest
 * of the record to the output. The steps run in a fixed order: the record start tag, the
 * Pseudonyms section, the Data section, the handler call, then everything through </Record>. The
 * original record start tag and the Pseudonyms start and end tags are not written out, and a fresh
 * Record start tag is written instead. Once done, next returns the state given through
 * setWhenComplete.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

class DRMRecordState extends ReadingState
{
  public static final String PSEUDONYMS_TAG = "Pseudonyms";
  public static final String PSEUDONYM_TAG = "Pseudonym";

  public static final QName DRM_LABEL_ATT = new QName( "label" );
  public static final QName PSEUDONYM_TYPE_ATT = new QName( "type" );
  /**
   * DRMInBetweenState sets this to itself when it creates the record state, so the machine returns
   * there after each record.
   */
  ReadingState whenComplete = null;

  public DRMRecordState( ReadingStateMachine m )
  {
    this.machine = m;
    this.name = "DRMRecordState";
  }

  @Override
  public ReadingState next()
  {
    return this.whenComplete;
  }

  public void setWhenComplete( ReadingState whenComplete )
  {
    this.whenComplete = whenComplete;
  }

  protected String convertToLabel( String type, String label )
  {
    if (label == null)
      return type;
    // With type A and label x the context label is A_x; without a label attribute it is just A.
    return type + "_" + label;
  }

  @Override
  public void handle( XMLEventReader reader, ProcessingResult result ) throws XMLStreamException
  {
    // nextTag skips whitespace and comments and expects the record's start element here.
    XMLEvent startRecordTag = reader.nextTag();
    PseudonimizationRecordContext pc = machine.createRecordContext();
    Attribute attSourceRef = startRecordTag.asStartElement().getAttributeByName( GeneralXMLProcessor.SOURCE_REF_ATTRIBUTE );

    if (attSourceRef != null)
    {
      pc.setSourceRef( attSourceRef.getValue() );
    }

    Attribute attType = startRecordTag.asStartElement().getAttributeByName( GeneralXMLProcessor.TYPE_ATTRIBUTE );
    if (attType != null)
    {
      pc.setType( attType.getValue() );
    }
    processPseudonymsSection( reader, pc );

    // Runs before the handler, so the new Record start tag and the Data children are already on
    // the output when the handler is called, while </Data> and everything after it wait for
    // processTrailingSection.
    processDataElement( reader, pc.getPseudonymLineID() );

    // Call record handler
    this.machine.handleSingleRecord( pc, result );

    // Then transfer everything up to and including </Record>
    processTrailingSection( reader );

  }

  private void processTrailingSection( XMLEventReader reader ) throws XMLStreamException
  {
    XMLEvent event = reader.peek();
    // Forwards everything, normally starting with </Data>, up to and including </Record>.
    while (!isEndOf( event, GeneralXMLProcessor.RECORD_TAG ))
    {
      event = reader.nextEvent();
      // Forward to output
      machine.getOutput().add( event );
      event = reader.peek();
    }
    // Transfer </Record>
    event = reader.nextEvent();
    machine.getOutput().add( event );
  }

  private void processPseudonymsSection( XMLEventReader reader, PseudonimizationRecordContext pc ) throws XMLStreamException
  {
    XMLEvent event = reader.peek();
    // Events before the first start element are dropped, not forwarded. If that element is not
    // Pseudonyms, nothing more is read here and processDataElement takes it as the Data start.
    while (!event.isStartElement())
    {
      reader.nextEvent();
      event = reader.peek();
    }
    if (this.isStartOf( event, PSEUDONYMS_TAG ))
    {
      event = reader.nextEvent();
      processPseudonyms( reader, pc );
      event = reader.peek();
      // Whatever processPseudonyms stopped at, such as an element other than Pseudonym, is
      // forwarded up to </Pseudonyms>, which is then consumed without being written.
      while (!isEndOf( event, PSEUDONYMS_TAG ))
      {
        event = reader.nextEvent();
        // Forward to output
        machine.getOutput().add( event );
        event = reader.peek();
      }
      event = reader.nextEvent(); // </Pseudonyms>
      event = reader.peek();
    }
  }

  private void processPseudonyms( XMLEventReader reader, PseudonimizationRecordContext pc ) throws XMLStreamException
  {
    XMLEvent event = advanceUptoNextStartOrEndElement( reader );
    // The loop ends at the first element that is not a Pseudonym start, normally </Pseudonyms>;
    // each Pseudonym must carry a type attribute.
    while (isStartOf( event, PSEUDONYM_TAG ))
    {
      XMLEvent start = reader.nextEvent(); // <Pseudonym>

      String label = null;
      String type = start.asStartElement().getAttributeByName( PSEUDONYM_TYPE_ATT ).getValue();
      if (start.asStartElement().getAttributeByName( DRM_LABEL_ATT ) != null)
      {
        label = start.asStartElement().getAttributeByName( DRM_LABEL_ATT ).getValue();
      }

      // getElementText consumes the end tag, except on the shuffling reader, which stops before
      // it; repeated labels overwrite earlier values.
      pc.setValue( convertToLabel( type, label ), reader.getElementText() );
      if (isEndOf( reader.peek(), PSEUDONYM_TAG )) reader.nextEvent(); // Skip end of Pseudonym:  </Pseudonym>

      // Advance to next Pseudonym
      event = advanceUptoNextStartOrEndElement( reader );
    }
  }

  private XMLEvent advanceUptoNextStartOrEndElement( XMLEventReader reader ) throws XMLStreamException
  {
    // Skipped events are discarded, not written to the output.
    XMLEvent event = reader.peek();
    while (!event.isEndElement() && !event.isStartElement())
    {
      reader.nextEvent();
      event = reader.peek();
    }
    return event;
  }

  private void processDataElement( XMLEventReader reader, String lineID ) throws XMLStreamException
  {
    List<Attribute> atts = new ArrayList<>();
    if (lineID != null)
    {
      atts.add( this.getXMLEventFactory().createAttribute( "lineID", lineID ) );
    }
    // This start element replaces the record start tag read in handle and carries a lineID
    // attribute only when the context has one.
    machine.getOutput()
        .add( this.getXMLEventFactory().createStartElement( new QName( "Record" ), atts.iterator(), null ) );

    // The next event is taken as <Data> without checking its name.
    XMLEvent event = reader.nextEvent(); // <Data>
    machine.getOutput().add( event );

    event = reader.peek();
    while (!event.isStartElement() && !event.isEndElement())
    {
      event = reader.nextEvent();
      // Forward to output
      machine.getOutput().add( event );
      event = reader.peek();
    }

    // Each child start tag is forwarded with exactly one following event, then any events that are
    // not start tags up to the next child or </Data>: for <A>x</A><B/> this writes <A>, x, </A>,
    // <B>, </B>. </Data> is left unread for processTrailingSection.
    while (!isEndOf( event, GeneralXMLProcessor.DATA_TAG ))
    {
      XMLEvent start = reader.nextEvent();
      String tagName = start.asStartElement().getName().getLocalPart();
      if (tagName != null)
      {
        machine.getOutput().add( start );
        event = reader.nextEvent(); // Forward element content
        machine.getOutput().add( event );
      }

      event = reader.peek();
      while (!event.isStartElement() && !isEndOf( event, GeneralXMLProcessor.DATA_TAG ))
      {
        event = reader.nextEvent();
        // Forward to output
        machine.getOutput().add( event );
        event = reader.peek();
      }
    }
  }

}
