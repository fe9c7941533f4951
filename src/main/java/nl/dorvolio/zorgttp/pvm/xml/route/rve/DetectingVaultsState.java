/*
 * A stream state that forwards every XML event to the parent writer while it watches for a Header
 * inside DRM inside ZorgTTP. Inside that Header it reads each Vault element's key and the
 * destination of each of its Access children. It then asks the factory for a writer for those
 * destinations and registers that writer with the stripping state under the key. The header counts
 * as passed once it closes, or once a Record starts or DRM ends without one. After that, nextState
 * hands over to the stripping state, or to a pass-through state if no vault was registered, and
 * further add calls throw.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

public class DetectingVaultsState extends VaultWriterState {
	private final XmlVaultFactory xmlVaultFactory;
	private final StrippingAndVaultingState strippingAndVaultingState ;
	private boolean inZorgTTP = false;
	private boolean inDRM = false;
	private boolean inHeader = false;
	private boolean passedHeader = false;
	/**
	 * Stack of open elements with Header at the bottom, so depth 1 means a direct child of Header
	 * and depth 2 with Vault on top means inside a Vault.
	 */
	private final Deque<StartElement> openElements = new ArrayDeque<StartElement> ();
	/**
	 * The key and destinations of the Vault being read; both are reset after each Vault end, so
	 * they never carry over to the next Vault.
	 */
	private String key = null;
	private List<String> destinations = null;

	public DetectingVaultsState(
			XmlVaultFactory factory,
			StrippingAndVaultingState strippingAndVaultingState) {
		this.xmlVaultFactory = factory;
		this.strippingAndVaultingState = strippingAndVaultingState;
	}
	
	@Override
	public void add(XMLEventWriter writer, XMLEvent event) throws XMLStreamException {
		if (passedHeader) {
			throw new IllegalStateException("Do not use this DetectingVaultsState after the Header has been read.");
		}
		if (inHeader) {
			detectVaultInHeader(writer, event);
			return;
		}
		// Pushing the Header start makes the stack depth count from Header; this event itself
		// still goes to super.add below.
		if (inZorgTTP && inDRM && isStartOf(event, GeneralXMLProcessor.HEADER_TAG)) {
			openElements.push(event.asStartElement());
			inHeader = true;
		}
		// A Record or the DRM end seen without a Header also ends detection, with no vaults
		// registered.
		if (inZorgTTP && inDRM && isStartOf(event, GeneralXMLProcessor.RECORD_TAG)) {
			passedHeader = true;
		}
		if (inZorgTTP && inDRM && isEndOf(event, GeneralXMLProcessor.DRM_TAG)) {
			passedHeader = true;
		}
		// ZorgTTP is checked after DRM, so one event can only advance one nesting level.
		if (inZorgTTP && !inDRM && isStartOf(event, GeneralXMLProcessor.DRM_TAG)) {
			inDRM = true;
		}
		if (!inZorgTTP && isStartOf(event, GeneralXMLProcessor.ZORGTTP_TAG)) {
			inZorgTTP = true;
		}
		super.add(writer, event);
	}

	private void detectVaultInHeader(XMLEventWriter writer,XMLEvent event) throws XMLStreamException {
		// Checked before the push below, so only a Vault that is a direct child of Header is
		// recognized.
		if (openElements.size() == 1 && isStartOf(event, "Vault")) {
			key = getVaultKey(event);
		}
		if (openElements.size() == 2 && isStartOf(openElements.peek(), "Vault") && isStartOf(event, "Access")) {
			String destination = getAccessDestination(event);
			if (destinations == null) {
				destinations = new ArrayList<String>();
			}
			destinations.add(destination);
		}
		// The Vault end is handled before the pop below, while Vault is still on top of the stack.
		if (openElements.size() == 2 && isStartOf(openElements.peek(), "Vault") && isEndOf(event, "Vault")) {
			// A Vault without a key or without any Access child aborts the stream.
			if (key == null || destinations == null) {
				throw new XMLStreamException("Cannot create vault (" + key + ")");
			}
			strippingAndVaultingState.putVault(key, xmlVaultFactory.createXMLEventWriter(destinations));
			key = null;
			destinations = null;
		}
		if (event.isStartElement()) {
			openElements.push(event.asStartElement());
		}
		// Pops only when the end tag's local name matches the top of the stack.
		if (event.isEndElement() && openElements.peek().getName().getLocalPart().equals(event.asEndElement().getName().getLocalPart())) {
			openElements.pop();
		}
		// The Header end pops the last element and switches detection off.
		if (openElements.isEmpty()) {
			passedHeader = true;
			inHeader = false;
		}
		super.add(writer, event);
	}

	private String getAccessDestination(XMLEvent event) throws XMLStreamException {
		return getMandatoryNoneBlankAttribute(event, "destination");
	}

	private String getVaultKey(XMLEvent event) throws XMLStreamException {
		return getMandatoryNoneBlankAttribute(event, "key");
	}

	@Override
	VaultWriterState nextState() {
		if (passedHeader) {
			if (strippingAndVaultingState.isEmpty()) {
				return new PassThroughState();
			}
			return strippingAndVaultingState;
		}
		return this;
	}
}
