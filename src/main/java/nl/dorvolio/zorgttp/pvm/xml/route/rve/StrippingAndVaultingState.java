package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the flow of XML-events
 * <p>Buffer all XML-events until the <RestrictedPayload> is filled and closed
 */
public class StrippingAndVaultingState extends VaultWriterState {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrippingAndVaultingState.class);

    /**
     * Has a mandatory attribute 'vault'.
     */
    public static final String RESTRICTED_PAYLOAD_TAG = "RestrictedPayload";
    public static final String WHEN_ACCESS_DENIED_TAG = "whenAccessDenied";
    public static final String VAULT_TAG = "Vault";
    public static final String ACCESS_TAG = "Access";

    private boolean inRecordData = false;
    /**
     * Counts closed records; 0 also means the vault documents have not been started yet.
     */
    private long recordsWritten = 0L;
    private long recordsContainingRestrictedPayloadFields = 0L;
    private int restrictedPayloadFieldsInRecord = 0;
    /**
     * One record at the time.
     * <p>Content: [Record,Data,RestrictedPayload]
     */
    private final Deque<StartElement> openElements = new ArrayDeque<>();
    /**
     * One restricted payload at the time.
     * <p>Content: XML-events
     */
    private List<XMLEvent> restrictedPayload;
    /**
     * Vaults in which the <Data> element has been opened for the current record.
     */
    private final Set<String> dataTagWritten = new HashSet<>();
    /**
     * Map of open writers: vault key -> {@link XMLEventWriter}
     */
    private final Map<String, XMLEventWriter> vaults = new HashMap<>();
    private final XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();

    /**
     * Ends the documents of all vaults and closes their writers.
     */
    public void closeOpenVaults() throws XMLStreamException {
        LOGGER.info("Wrote {} records of which {} contained restricted payload for {} vaults.",
                recordsWritten, recordsContainingRestrictedPayloadFields, vaults.size());
        // Vault documents are only started at the first record, so they are only ended when at
        // least one record was written; otherwise ending them would produce unmatched end tags.
        if (recordsWritten > 0) {
            // close all open tags:
            for (XMLEventWriter vaultWriter : vaults.values()) {
                vaultWriter.add(createIndentation());
                vaultWriter.add(createIndentation());
                vaultWriter.add(eventFactory.createEndElement(GeneralXMLProcessor.DRM_TAG, null));
                vaultWriter.add(createLineBreak());

                vaultWriter.add(eventFactory.createEndElement(GeneralXMLProcessor.ZORGTTP_TAG, null));
                vaultWriter.add(eventFactory.createEndDocument());
                vaultWriter.close();
            }
        } else {
            // nothing written yet, just close
            for (XMLEventWriter vaultWriter : vaults.values()) {
                vaultWriter.close();
            }
        }
    }

    /**
     * Only gather XML-events from the given input stream when required.
     */
    @Override
    public void add(XMLEventWriter writer, XMLEvent event) throws XMLStreamException {
        if (inRecordData) {
            detectRestrictedPayload(writer, event);
            return;
        }
        if (isStartOf(event, GeneralXMLProcessor.RECORD_TAG)) {
            openElements.push(event.asStartElement());
            // Every vault gets a Record for every input record, even without restricted payload,
            // so records stay aligned by position across vaults.
            openRecordInAllVaults();
        }
        if (isStartOf(event, GeneralXMLProcessor.DATA_TAG)) {
            openElements.push(event.asStartElement());
            inRecordData = true;
            // Data is opened lazily per vault, only when a payload for that vault appears in this
            // record.
            dataTagWritten.clear();
        }
        // Reached only after the Data end has cleared inRecordData in detectRestrictedPayload.
        if (isEndOf(event, GeneralXMLProcessor.RECORD_TAG)) {
            openElements.pop();
            closeRecordInAllVaults();
            recordsWritten++;
            inRecordData = false;
        }
        super.add(writer, event);
    }

    private void openRecordInAllVaults() throws XMLStreamException {
        // The document prologue is written lazily at the first record, so vaults for an input with
        // no records stay empty.
        if (recordsWritten == 0) {
            for (XMLEventWriter vaultWriter : this.vaults.values()) {
                vaultWriter.add(eventFactory.createStartDocument(StandardCharsets.UTF_8.name()));
                vaultWriter.add(createLineBreak());
                vaultWriter.add(eventFactory.createStartElement(GeneralXMLProcessor.ZORGTTP_TAG, null, null));
                vaultWriter.add(createLineBreak());
                vaultWriter.add(createIndentation());
                vaultWriter.add(createIndentation());
                vaultWriter.add(eventFactory.createStartElement(GeneralXMLProcessor.DRM_TAG, null, null));
                vaultWriter.add(createLineBreak());
            }
        }

        for (XMLEventWriter vaultWriter : this.vaults.values()) {
            vaultWriter.add(createIndentation());
            vaultWriter.add(createIndentation());
            vaultWriter.add(createIndentation());
            vaultWriter.add(eventFactory.createStartElement(GeneralXMLProcessor.RECORD_TAG, null, null));
        }
    }

    XMLEvent createLineBreak() {
        return eventFactory.createCharacters("\n");
    }

    XMLEvent createIndentation() {
        return eventFactory.createCharacters("   ");
    }

    private void closeRecordInAllVaults() throws XMLStreamException {
        for (Map.Entry<String, XMLEventWriter> entry : vaults.entrySet()) {
            // Data is only closed in vaults where writeRestrictedPayload opened it for this
            // record.
            if (dataTagWritten.contains(entry.getKey())) {
                entry.getValue().add(eventFactory.createEndElement(GeneralXMLProcessor.DATA_TAG, null));
            }
            entry.getValue().add(eventFactory.createEndElement(GeneralXMLProcessor.RECORD_TAG, null));
            entry.getValue().add(createLineBreak());
        }
        if (restrictedPayloadFieldsInRecord > 0) {
            recordsContainingRestrictedPayloadFields++;
            restrictedPayloadFieldsInRecord = 0;
        }
    }

    /**
     * Handle events while in open <Data>, and pick up <RestrictedPayload> to write to the vault
     * named in its 'vault' attribute. Other events are passed through.
     */
    private void detectRestrictedPayload(XMLEventWriter writer, XMLEvent event) throws XMLStreamException {
        // Depth 2 means Record and Data are open; ending Data leaves record-data mode. This event
        // is written directly and not through super.add.
        if (openElements.size() == 2 && isEndOf(event, GeneralXMLProcessor.DATA_TAG)) {
            openElements.pop();
            inRecordData = false;
            writer.add(event);
            return;
        }
        if (openElements.size() == 3 && isEndOf(event, RESTRICTED_PAYLOAD_TAG)) {
            // end of <Data><RestrictedPayload>
            restrictedPayload.add(event);
            openElements.pop();
            List<XMLEvent> events = this.restrictedPayload;
            this.restrictedPayload = null;
            // The first event is the RestrictedPayload start element, which must carry a non-blank
            // vault attribute. An unknown vault key makes vaults.get return null and fails with a
            // NullPointerException.
            writeRestrictedPayload(writer, events, getMandatoryNoneBlankAttribute(events.getFirst(), "vault"));
            return;
        }
        // Only a RestrictedPayload directly inside Data starts buffering; nested ones are buffered
        // as plain content.
        if (openElements.size() == 2 && isStartOf(event, RESTRICTED_PAYLOAD_TAG)) {
            openElements.push(event.asStartElement());
            // the beginning
            restrictedPayload = new ArrayList<>();
        }
        if (restrictedPayload == null) {
            // out of any <RestrictedPayload>, pass through
            super.add(writer, event);
        } else {
            restrictedPayload.add(event);
        }
    }

    /**
     * Gather XML-events of input stream and write to destinations
     */
    private void writeRestrictedPayload(XMLEventWriter writer, List<XMLEvent> events, String vaultKey) throws XMLStreamException {
        restrictedPayloadFieldsInRecord++;
        boolean suppressPayload = false; // do not suppress right away, write the first event
        boolean suppressVault = false; // allow the first write to the vault
        int opens = 0;
        if (!dataTagWritten.contains(vaultKey)) {
            // write data element now
            vaults.get(vaultKey).add(eventFactory.createStartElement(GeneralXMLProcessor.DATA_TAG, null, null));
            dataTagWritten.add(vaultKey);
        }
        for (XMLEvent event : events) {
            if (event.isStartElement()) {
                // Opens is the nesting depth after this event: 1 for RestrictedPayload, 2 for its
                // direct children, 0 after its end.
                opens++;
            }
            if (event.isEndElement()) {
                opens--;
            }
            // The RestrictedPayload start element goes to both outputs; its content is held back
            // from the main output from here on.
            if (opens == 1 && isStartOf(event, RESTRICTED_PAYLOAD_TAG)) {
                // write the start element to both, then suppress the payload in the data
                writer.add(event);
                vaults.get(vaultKey).add(event);
                suppressPayload = true;
                continue;
            }
            // Only a direct child whenAccessDenied flips the outputs: its content goes to the main
            // output instead of the vault, until it ends and the depth drops back.
            if (opens == 2 && isStartOf(event, WHEN_ACCESS_DENIED_TAG)) {
                suppressPayload = false; // <whenAccessDenied> is written to the data
                suppressVault = true; // <whenAccessDenied> not written to the vault
            }
            // reset on closing <RestrictedPayload>
            if (opens == 0) {
                suppressVault = false;
            }
            if (opens == 0) {
                suppressPayload = false;
            }
            if (!suppressPayload) {
                writer.add(event);
            }
            if (!suppressVault) {
                vaults.get(vaultKey).add(event);
            }
        }
    }

    /**
     * Registers the writer for the given vault key.
     */
    void putVault(String key, XMLEventWriter writer) {
        this.vaults.put(key, writer);
    }

    @Override
    VaultWriterState nextState() {
        return this;
    }

    /**
     * @return true when there are no vaults
     */
    public boolean isEmpty() {
        return this.vaults.isEmpty();
    }
}
