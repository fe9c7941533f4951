package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Open a file as an input stream.
 */
public class FileZorgTTPXMLInputFactory implements ZorgTTPXMLInputFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileZorgTTPXMLInputFactory.class);

    @Override
    public XMLEventReader createXMLEventReader(final File input, final ProgressTracker tracker) throws Exception {
        // A null file gives a null reader, not an exception.
        if (input == null) return null;
        final InputStream is = openInputStream(input);
        final XMLInputFactory factory = XMLFactoryCache.getXMLInputFactory();
        XMLEventReader delegate;
        try {
            delegate = factory.createXMLEventReader(is);
        }
        catch (Exception e) {
            is.close();
            throw e;
        }
        // Comments are dropped at the reader, so the state machine never sees them.
        // Closing the reader also closes the underlying stream.
        delegate = new CommentFilter(delegate) {
            @Override
            public void close() throws XMLStreamException {
                try {
                    super.close();
                }
                finally {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        LOGGER.debug(e.getMessage(), e);
                    }
                }
            }
        };
        // The length is passed as a float and also decides how progress is estimated.
        return new ProgressReportingXMLEventReader(delegate, inputLength(input));
    }

    /**
     * The length of the physical data behind the input file.
     *
     * @param input the file.
     * @return its reported length.
     */
    protected long inputLength(File input) {
        // Subclasses reading other underlying data override this together with openInputStream, so
        // progress matches the bytes actually read.
        return input.length();
    }

    /**
     * Open the file or any other physically underlying data
     *
     * @param input the file to open.
     * @return the stream on the data behind the file.
     * @throws IOException when the file cannot be opened.
     */
    protected InputStream openInputStream(File input) throws IOException {
        return new BufferedInputStream(new FileInputStream(input));
    }

    /**
     * A reader that skips comments. Unlike the filtered reader of the XMLInputFactory, which answers hasNext() with
     * false when the parser fails, it lets a parse error reach the caller.
     */
    private static class CommentFilter extends EventReaderDelegate {

        CommentFilter(XMLEventReader reader) {
            super(reader);
        }

        @Override
        public XMLEvent peek() throws XMLStreamException {
            while (super.peek() != null && super.peek().getEventType() == XMLEvent.COMMENT) {
                super.nextEvent();
            }
            return super.peek();
        }

        @Override
        public XMLEvent nextEvent() throws XMLStreamException {
            peek();
            return super.nextEvent();
        }

        @Override
        public Object next() {
            try {
                return nextEvent();
            }
            catch (XMLStreamException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

    }

    /**
     * An event reader that adds a progress property to report the progress of parsing towards the total file length.
     * On failures the progress is reported as zero.
     */
    static class ProgressReportingXMLEventReader extends EventReaderDelegate {

        /**
         * Assume the average line fits into so many characters.
         */
        private static final int ESTIMATED_NUMBER_OF_CHARACTERS_PER_LINE = 80;


        /**
         * The total size of the input, against which progress is measured.
         */
        private float totalFileSize = Float.MAX_VALUE;
        /**
         * Report progress using the line number when the file is too large to report progress using character offsets.
         */
        private boolean reportProgressUsingLineNumber = true;

        public ProgressReportingXMLEventReader(XMLEventReader reader, float totalFileSize) {
            super(reader);
            this.totalFileSize = totalFileSize;
            // Above Integer.MAX_VALUE, the character offset, an int, cannot cover the whole file,
            // so line numbers are used instead.
            this.reportProgressUsingLineNumber = totalFileSize > Integer.MAX_VALUE;
        }

        @Override
        public Object getProperty(String name) throws IllegalArgumentException {
            if ("nl.dorvolio.zorgttp.pvm.xml.reader.progress".equals(name)) return progress();
            return super.getProperty(name);
        }

        private float progress() {
            XMLEventReader delegate = getParent();
            if (delegate == null) return 0f;
            XMLEvent nextEvent;
            try {
                // Peeking does not consume the event, so asking for progress does not disturb the
                // state machine.
                nextEvent = delegate.hasNext() ? delegate.peek() : null;
            }
            catch (XMLStreamException e) {
                LOGGER.debug(e.getMessage(), e);
                return 0f;
            }
            if (nextEvent == null) {
                // With no events left the progress is complete.
                return 1f;
            }
            return computeProgress(nextEvent);
        }

        /**
         * Estimate the progress from the event through multiplying the line number by 80 assuming that a line has about
         * 80 characters. Also given: the total file size.
         * <p>
         * Estimation by character offsets is exact, but unavailable on input files larger than 2GB.
         * 
         * @param nextEvent from which the approximate place in the file can be derived.
         * @return the estimated progress at this point.
         */
        float computeProgress(XMLEvent nextEvent) {
            float current;
            if (reportProgressUsingLineNumber) {
                // For example, line 1000 estimates 80000 characters; in a 4 GB file that is still
                // far below the total.
                current = nextEvent.getLocation().getLineNumber() * (float) ESTIMATED_NUMBER_OF_CHARACTERS_PER_LINE;
                // The estimate is capped, so the result never exceeds 1 even when lines are longer
                // than estimated.
                if (current > totalFileSize) {
                    current = totalFileSize;
                }
            }
            else {
                // The offset may be -1 when the parser does not know it, giving a slightly
                // negative fraction.
                current = nextEvent.getLocation().getCharacterOffset();
            }
            return current / totalFileSize;
        }

    }

}
