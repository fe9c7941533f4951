/*
 * Scans forward to the first PVM or DRM start element, copying every earlier event unchanged to
 * the machine's output, and picks the matching input state as the next state.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

/**
 * Expects either a PVM or DRM data element.
 */
public class ChoosePVMInputOrDRMInput extends ReadingState 
{
  /**
   * Stays null if the stream ends before either tag appears.
   */
  ReadingState next = null;
  public ChoosePVMInputOrDRMInput( ReadingStateMachine m )
  {
    this.name = "ChoosePVMInputOrDRMInput";
    this.machine = m;
  }
  
  @Override
  public ReadingState next()
  {
    return next;
  }

  @Override
  public void handle( XMLEventReader reader, ProcessingResult result ) throws XMLStreamException
  {
     while ( reader.hasNext() )
     {
       // peek leaves the found start tag unread, so the chosen input state sees it as its first
       // event.
       XMLEvent event = reader.peek();
       if ( isStartOf( event, GeneralXMLProcessor.PVM_TAG ) )
       {
         next =  new PVMInputState( machine);
         break;
       }
       if ( isStartOf( event, GeneralXMLProcessor.DRM_TAG ) )
       {
         next = new DRMInputState( machine );
         break;
       }
       
       // Unknown intermediate content
       event = reader.nextEvent();
       // Record as-is to output
       machine.getOutput().add(event);
       // Continue loop
       
     }
    
  }
}
