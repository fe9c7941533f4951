/*
 * Turns one file of any content into a stream of XML events without loading it whole. The stream
 * is a fixed ZorgTTP, PVM and Header wrapper, then a file element carrying its attributes,
 * encoding and length, then one block element per chunk of base64 text, then the matching end
 * tags. Callers pull events through peek and the inherited reader methods, and whenever the shared
 * buffer runs dry fillBuffer advances a small state machine driven by in and endOfFileReached. A
 * configured instance also acts as the factory, handing out fresh readers that carry its block
 * size and header settings.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleFileXMLEventReader extends AbstractFiletoXMLEventReader implements ZorgTTPXMLInputFactory {
    public SingleFileXMLEventReader() {
        // The inherited buffer queues the events fillBuffer produces until they are read.
        buffer = new LinkedList<>();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(SingleFileXMLEventReader.class);

    private String headerAttributeName = "content";
    private String headerAttributeValue = "singlefile";
    /**
     * Raw bytes per block before encoding: 0x80000 is 524288 bytes, which become about four thirds
     * as many base64 characters.
     */
    private long blockSize = 0x80000L;
    /**
     * Fetched on the first fillBuffer call; every event helper needs it, so prologue must not run
     * before that assignment.
     */
    private XMLEventFactory eventFactory = null;

    private File file = null;

    private CountingInputStream in = null;
    /**
     * Set by createBlock once a read returns -1; together with in being null it tells fillBuffer
     * which stage comes next.
     */
    private boolean endOfFileReached = false;
    /**
     * Stays at Long.MAX_VALUE until startFile stores the real size, so progress reports roughly
     * zero before the file is opened.
     */
    private long total = Long.MAX_VALUE;

    void setInputFile(File file) {
        this.file = file;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }

    public void setHeaderAttributeName(String headerAttributeName) {
        this.headerAttributeName = headerAttributeName;
    }

    public void setHeaderAttributeValue(String headerAttributeValue) {
        this.headerAttributeValue = headerAttributeValue;
    }

    @Override
    public void close() throws XMLStreamException {
        // in is cleared even when closing fails, so a second close does nothing.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                throw   new XMLStreamException("While closing the underlying file", e);
            } finally {
                in = null;
            }
        }
    }

    /**
     * Three stages: in null and not at end means the first call, which emits the opening tags and
     * opens the stream; an open stream means reading one more block; end reached with the stream
     * still open means closing it and emitting the closing tags. Once end is reached and in is
     * null, nothing is added.
     */
    @Override
    protected void fillBuffer() throws XMLStreamException {
        try {
            if (endOfFileReached) {
                if (in != null) {
                    in.close();
                    in = null;
                    buffer.addAll(endFile());
                    buffer.addAll(epilogue());
                }
            } else if (in == null) {
                // The factory is taken before prologue and startFile, which both build events with
                // it.
                eventFactory = XMLFactoryCache.getXMLEventFactory();
                buffer.addAll(prologue());
                buffer.addAll(startFile());
                in = new CountingInputStream(new FileInputStream(file));
            } else {
                buffer.addAll(nextBlockAsXML());
                // A block that hit the end of the file is followed at once by the closing events,
                // so the last block and the end tags arrive in one refill; the recursive call
                // takes the first branch.
                if (endOfFileReached) {
                    LOGGER.debug("End of File reached for {}.", file.getPath());
                    fillBuffer();
                }
            }
        } catch (   IOException e) {
            throw new XMLStreamException("Can't continue reading blocks", e);
        }
    }

    /**
     * Emits a newline, the ZorgTTP, PVM and Header start tags, then a newline and one tab, so the
     * file element sits inside Header and epilogue must close the tags in reverse order. A null
     * headerAttributeName leaves Header without attributes.
     */
    private List<XMLEvent> prologue() {
        List<XMLEvent> xml = new LinkedList<>();
        XMLEvent zorgTTP = createStartElement("ZorgTTP", null);
        XMLEvent pvm = createStartElement("PVM", null);
        List<Attribute> atts = new ArrayList<>(1);
        if (headerAttributeName != null) {
            atts.add(eventFactory.createAttribute(headerAttributeName, headerAttributeValue));
        }
        XMLEvent header = createStartElement("Header", atts.iterator());
        xml.add(createNewLine());
        xml.add(zorgTTP);
        xml.add(pvm);
        xml.add(header);
        xml.add(createNewLine());
        xml.add(createTabs(1));
        return xml;
    }

    private List<XMLEvent> startFile() {
        List<XMLEvent> xml = new LinkedList<>();

        // fileAsAttributes comes from the superclass; its list gets the encoding and the raw byte
        // length appended.
        List<Attribute> atts = fileAsAttributes(file);
        atts.add(eventFactory.createAttribute("encoding",    "base64"));
        atts.add(eventFactory.createAttribute("length",String.valueOf(file.length())));

        StartElement start = createStartElement("file", atts.iterator());

        xml.add(start);

        // Progress is measured against the raw file size, matching the byte count of the
        // CountingInputStream.
        total = file.length();
        LOGGER.info("Reading {} (total size: {}) using blocks of {} bytes.", file.getPath(), file.length(), blockSize);
        return xml;
    }

    private List<XMLEvent> endFile() {
        List<XMLEvent> xml = new LinkedList<>();

        EndElement end = createEndElement("file");

        xml.add(createNewLine());
        xml.add(end);

        return xml;
    }

    private List<XMLEvent> epilogue() {
        List<XMLEvent> xml = new LinkedList<>();

        // Header closes first because the file element is nested in it, then PVM and ZorgTTP with
        // their indentation.
        XMLEvent header = createEndElement("Header");
        xml.add(header);

        XMLEvent pvm = createEndElement("PVM");
        XMLEvent zorgTTP = createEndElement("ZorgTTP");
        xml.add(createNewLine());
        xml.add(createTabs(1));
        xml.add(pvm);
        xml.add(createNewLine());
        xml.add(zorgTTP);

        return xml;
    }


    private List<XMLEvent> nextBlockAsXML() throws IOException {
        List<XMLEvent> xml = new LinkedList<>();
        String blockData = createBlock();
        // An empty string means the read hit the end of the file at once, as happens when the size
        // is an exact multiple of blockSize; no empty block element is written then.
        if ( ! blockData.isEmpty()) {
            XMLEvent blockStart = createStartElement("block", null);
            XMLEvent text = eventFactory.createCharacters(blockData);
            XMLEvent blockEnd = createEndElement("block");

            xml.add(createNewLine());
            xml.add(createTabs(2));

            xml.add(blockStart);
            xml.add(text);
            xml.add(blockEnd);
        }
        return xml;
    }

    private XMLEvent createNewLine() {
        return eventFactory.createCharacters("\n");
    }

    private XMLEvent createTabs(int n) {
        return eventFactory.createCharacters(StringUtils.repeat("\t", n));
    }

    private EndElement createEndElement(String tag) {
        QName name = new QName(tag);
        return eventFactory.createEndElement(name, null);
    }

    private StartElement createStartElement(String tag, Iterator<? extends Attribute> attributes) {
        QName name = new QName(tag);
        return eventFactory.createStartElement(name, attributes, null);
    }

    private String createBlock() throws IOException {
        // Initial capacity estimates four base64 characters per three input bytes; the stream
        // grows if that is too small.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(  ((int) (blockSize/3)) * 4 );
        Base64OutputStream base64 = new Base64OutputStream(buf);
        int read =0;
        long blockContent = 0;
        // Reads in chunks of at most 65536 bytes, or blockSize if that is smaller.
        int n = 0x10000;
        if(n > blockSize) n = (int) blockSize;
        LOGGER.trace("Reading block of {} bytes using buffersize {}", blockSize, n);
        byte[] bytes = new byte[n];
        while ((blockContent < blockSize) && ((read=in.read(bytes)) != -1 )) {
            LOGGER.trace("Read {} bytes using buffersize {}", read, n);
            base64.write(bytes, 0, read);
            blockContent += read;
            // Shrinks the chunk to the bytes still allowed, so a block never exceeds blockSize:
            // with blockSize 100000, a 65536-byte read leaves 34464, the array is cut to 34464 and
            // the next full read ends the loop.
            if( (blockSize - blockContent) < bytes.length)
            {
                n = (int) (blockSize - blockContent);
                bytes = new byte[n];
            }
        }
        // read keeps its last positive count when the loop stopped on size, so only a read that
        // actually returned -1 marks the end.
        if (read == -1) {
            endOfFileReached = true;
        }
        LOGGER.debug("Read one Block containing {} bytes (size limit {})", blockContent, blockSize);
        // Closing flushes the encoder, including the last partial group and its padding; calling
        // toString before this would lose them.
        base64.close();
        return buf.toString();
    }

    @Override
    public XMLEvent peek() throws XMLStreamException {
        // Refills before delegating, so the superclass sees an empty buffer only once no stage has
        // anything left to add.
        if (buffer != null && buffer.isEmpty()) {
            fillBuffer();
        }
        return super.peek();
    }

    /**
     * Answers a fixed set of property names from the current settings; any other name returns null
     * rather than throwing.
     */
    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        if ("nl.dorvolio.zorgttp.pvm.xml.reader.progress".equals(name)) {
            return progress();
        } else if ("file.name".equals(name)) {
            return file.getName();
        } else if ("file.encoding".equals(name)) {
            return "base64";
        } else if ("file.blockSize".equals(name)) {
            return blockSize;
        } else if ("header.attribute.name".equals(name)) {
            return headerAttributeName;
        } else if ("header.attribute.value".equals(name)) {
            return headerAttributeValue;
        }
        return null;
    }

    /**
     * Returns a Float of bytes read over the file size, for example 262144 of 1048576 gives 0.25;
     * an empty file (total 0) or a closed stream gives 0.
     */
    private Object progress() {
        if (total != 0 && in != null) {
            return (float)(1d * in.getByteCount())/total ;
        } else {
            return (float)0.0;
        }
    }

    /**
     * The tracker is not passed on; the new reader copies this instance's block size and header
     * settings but none of its reading state.
     */
    @Override
    public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
        LOGGER.info("Creating a reader for {}", input.getPath());
        SingleFileXMLEventReader reader = new SingleFileXMLEventReader();
        reader.setInputFile(input);
        reader.setBlockSize(blockSize);
        reader.setHeaderAttributeName(headerAttributeName);
        reader.setHeaderAttributeValue(headerAttributeValue);
        return reader;
        }
}
