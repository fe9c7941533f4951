package nl.dorvolio.zorgttp.pvm.xml.std;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

/**
 * Expects the DRM data element (and starts parsing it) or end of file. Passes everything on to writer.
 */
public class DRMInputState extends PVMInputState
{
  public DRMInputState( ReadingStateMachine m )
  {
    super( m );
    this.name = "DRMInput";
  }

  @Override
  public void handle( XMLEventReader reader, ProcessingResult result ) throws XMLStreamException
  {
    while (reader.hasNext())
    {
      XMLEvent event = reader.peek();
      
      // The DRM start tag is consumed and written before switching to between-record handling.
      if (isStartOf( event, GeneralXMLProcessor.DRM_TAG ))
      {
        event = reader.nextEvent();
        machine.getOutput().add( event );
        this.next = this.createInBetweenState();
        break; // rely on InBetween to deal with next
      }
      
      // Record transfer 
      event = reader.nextEvent();
      // Check for success
      if (isEndOf( event, GeneralXMLProcessor.ZORGTTP_TAG ))
      {
        this.parsingSucces = true; // Succesful parsing
      }
      // Record as-is to output
      machine.getOutput().add( event );
      // Continue loop
    }
  }

  @Override
  protected ReadingState createInBetweenState()
  {
    // The between-state returns here after the DRM element closes, to read trailing content.
    InBetweenState inBetweenState = new DRMInBetweenState( this.machine);
    inBetweenState.setWhenComplete( this );
    return inBetweenState;
  }

}
