package nl.dorvolio.zorgttp.pvm.xml.route;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Writer that lets a {@link Handler} see each event before the wrapped writer gets it. The handler
 * may write events of its own to the wrapped writer first; the event it returns is written next,
 * and a null return drops the event.
 */
public class Interceptor implements XMLEventWriter {

	/**
	 * Sees each event on its way to the wrapped writer.
	 */
	public interface Handler {

		XMLEvent callback(XMLEventWriter inner, XMLEvent event) throws XMLStreamException;

	}

	private final XMLEventWriter inner;
	private final Handler handler;

	public Interceptor(XMLEventWriter inner, Handler handler) {
		this.inner = inner;
		this.handler = handler;
	}

	@Override
	public void add(XMLEvent event) throws XMLStreamException {
		// The handler may write to inner before it returns, so its own events come before the
		// returned one.
		XMLEvent out = handler.callback(inner, event);
		if (out != null) {
			inner.add(out);
		}
	}

	@Override
	public void add(XMLEventReader reader) throws XMLStreamException {
		while (reader.hasNext()) {
			// Each event goes through the handler, not straight to the wrapped writer.
			add(reader.nextEvent());
		}
	}

	@Override
	public void flush() throws XMLStreamException {
		// Flush, close and the namespace calls go straight to the wrapped writer without the
		// handler.
		inner.flush();
	}

	@Override
	public void close() throws XMLStreamException {
		inner.close();
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		return inner.getPrefix(uri);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		inner.setPrefix(prefix, uri);
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		inner.setDefaultNamespace(uri);
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		inner.setNamespaceContext(context);
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return inner.getNamespaceContext();
	}
}
