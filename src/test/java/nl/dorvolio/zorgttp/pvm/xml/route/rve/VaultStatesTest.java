/*
 * Runs a whole document through VaultingXMLEventWriter and checks both outputs. The Header's Vault
 * elements decide which vaults exist. Each RestrictedPayload then keeps only its whenAccessDenied
 * part in the output, while the payload goes into the vault named by its vault attribute. The
 * XmlVaultFactory field gathers the vaults, and its toString shows their contents.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.junit.jupiter.api.Test;

/**
 * The vault writer on the output: the Header's vaults are found, then each record's restricted
 * payload goes to its vault and only what replaces it stays in the output. Without a working
 * directory the vault factory keeps the vaults in memory.
 */
class VaultStatesTest {
    /**
     * The shared tail of every document, opened by each test with its own Header. Record 1 has a
     * payload for vault 7 with a masked fallback; record 2 has none.
     */
    private static final String RECORDS = "<Record><Data><X>1</X><RestrictedPayload vault=\"7\"><P>geheim</P>"
            + "<whenAccessDenied><P>******</P></whenAccessDenied></RestrictedPayload></Data></Record>"
            + "<Record><Data><X>2</X></Data></Record></DRM></ZorgTTP>";

    /**
     * JUnit creates a new instance for each test, so each test starts with a fresh factory and no
     * vaults.
     */
    private final XmlVaultFactory vaults = new XmlVaultFactory();

    /**
     * The wrapper decorates a writer from the shared output factory, receives the events from the
     * whole reader, and is closed before the text is read back.
     */
    private String write(String xml) throws XMLStreamException {
        VaultingXMLEventWriter.Wrapper wrapper = new VaultingXMLEventWriter.Wrapper();
        wrapper.setXmlVaultFactory(vaults);
        StringWriter out = new StringWriter();
        XMLEventWriter writer = wrapper.newInstance(XMLFactoryCache.getXMLOutputFactory().createXMLEventWriter(out));
        writer.add(XMLFactoryCache.getXMLInputFactory().createXMLEventReader(new StringReader(xml)));
        writer.close();
        return out.toString();
    }

    @Test
    void restrictedPayloadMovesToItsVault() throws Exception {
        String out = write("<ZorgTTP><DRM><Header><Vault key=\"7\"><Access destination=\"a\"/></Vault></Header>" + RECORDS);

        assertTrue(out.endsWith("<Record><Data><X>1</X><RestrictedPayload vault=\"7\"><whenAccessDenied><P>******</P></whenAccessDenied>"
                + "</RestrictedPayload></Data></Record><Record><Data><X>2</X></Data></Record></DRM></ZorgTTP>"), out);
        // The vault keeps a skeleton of every record: record 1 with only its payload under Data,
        // and record 2 as an empty Record, so vault records line up with output records.
        String vault = vaults.toString();
        assertTrue(vault.contains("<ZorgTTP>\n      <DRM>\n         <Record><Data><RestrictedPayload vault=\"7\"><P>geheim</P>"
                + "</RestrictedPayload></Data></Record>\n         <Record></Record>\n      </DRM>\n</ZorgTTP>"), vault);
    }

    @Test
    void withoutVaultsEverythingPassesThrough() throws Exception {
        String xml = "<ZorgTTP><DRM><Header><Bron>x</Bron></Header>" + RECORDS;
        assertTrue(write(xml).endsWith(xml));
        // With no Vault in the Header, the output equals the input and the factory holds no
        // buffers.
        assertEquals("XmlVaultFactory{buffers=\n\n}", vaults.toString());
    }

    @Test
    void aVaultNeedsAKeyAndADestination() {
        // A key with no Access element cannot become a vault; an Access element with no key fails
        // earlier, on the missing attribute.
        XMLStreamException e = assertThrows(XMLStreamException.class,
                () -> write("<ZorgTTP><DRM><Header><Vault key=\"7\"></Vault></Header>" + RECORDS));
        assertEquals("Cannot create vault (7)", e.getMessage());
        e = assertThrows(XMLStreamException.class, () -> write("<ZorgTTP><DRM><Header><Vault><Access/></Vault></Header>" + RECORDS));
        assertTrue(e.getMessage().endsWith("Missing key attribute on Vault-element"), e.getMessage());
    }
}
