package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.WrappingOutputWriterFactory;
import nl.dorvolio.zorgttp.pvm.xml.route.Interceptor;

/**
 * Output writer that moves restricted payload into vaults. Each event goes to the current
 * {@link VaultWriterState}, which writes it on, and then the state moves on: the
 * {@link DetectingVaultsState} opens a vault for each Vault element of the Header, after which
 * the {@link StrippingAndVaultingState} (or the {@link PassThroughState} when there are no vaults)
 * takes the records. Closing ends the vault documents and closes their streams.
 */
public class VaultingXMLEventWriter extends Interceptor {

	/**
	 * The route's hook on the output writer ({@link WrappingOutputWriterFactory#setWrapper}).
	 */
	public static class Wrapper implements WrappingOutputWriterFactory.Wrapper {
		private XmlVaultFactory xmlVaultFactory;

		@Override
		public XMLEventWriter newInstance(XMLEventWriter original) {
			return new VaultingXMLEventWriter(original, new States(xmlVaultFactory));
		}

		public void setXmlVaultFactory(XmlVaultFactory xmlVaultFactory) {
			this.xmlVaultFactory = xmlVaultFactory;
		}
	}

	/**
	 * Feeds each event to the current state and moves to the next one.
	 */
	private static class States implements Interceptor.Handler {
		private final XmlVaultFactory xmlVaultFactory;
		/**
		 * One instance, shared by DetectingVaultsState and close, so close reaches the vaults
		 * opened during detection.
		 */
		private final StrippingAndVaultingState strippingAndVaultingState = new StrippingAndVaultingState();
		private VaultWriterState state;

		States(XmlVaultFactory xmlVaultFactory) {
			this.xmlVaultFactory = xmlVaultFactory;
			this.state = new DetectingVaultsState(xmlVaultFactory, strippingAndVaultingState);
		}

		@Override
		public XMLEvent callback(XMLEventWriter inner, XMLEvent event) throws XMLStreamException {
			state.add(inner, event);
			// The next state is asked after every event, so a state can hand over in the middle of
			// a document.
			state = state.nextState();
			// The state has already written the event, so nothing more goes to the wrapped writer.
			return null;
		}
	}

	private final States states;

	private VaultingXMLEventWriter(XMLEventWriter inner, States states) {
		super(inner, states);
		this.states = states;
	}

	@Override
	public void close() throws XMLStreamException {
		// Vaults are ended before their streams close, and both before the main writer closes.
		states.strippingAndVaultingState.closeOpenVaults();
		states.xmlVaultFactory.closeOpenStreams();
		super.close();
	}
}
