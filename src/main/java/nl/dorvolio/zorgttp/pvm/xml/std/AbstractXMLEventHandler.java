/*
 * Helpers that test whether a StAX event starts or ends an element with a given name, used by the
 * reading states while they peek or step through a stream.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import javax.xml.namespace.QName;
import javax.xml.stream.events.XMLEvent;

public class AbstractXMLEventHandler
{

  public boolean isStartOf( XMLEvent event, QName tag )
  {
    return isStartOf( event, tag.getLocalPart() );
  }

  public boolean isStartOf( XMLEvent event, String tagName )
  {
    // Only the local part is compared, so the namespace of the element or of a QName argument is
    // ignored; any event that is not a start element gives false.
    if (event.isStartElement())
    {
      return event.asStartElement().getName().getLocalPart().equals( tagName );
    }
    else
    {
      return false;
    }
  }

  public boolean isEndOf( XMLEvent event, QName tag )
  {
    return isEndOf( event, tag.getLocalPart() );
  }

  public boolean isEndOf( XMLEvent event, String tagName )
  {
    if (event.isEndElement())
    {
      return event.asEndElement().getName().getLocalPart().equals( tagName );
    }
    else
    {
      return false;
    }
  }

}
