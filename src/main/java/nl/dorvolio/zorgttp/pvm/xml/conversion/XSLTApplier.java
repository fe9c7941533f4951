/*
 * Runs an XSLT either to a file through the superclass or, when no output file is given and debug
 * is off, in memory: a worker thread writes the transform result into a pipe while the caller gets
 * back a virtual File under MAGIC_PATH. A WrappingMemoryInputFactory temporarily replaces
 * postTransformFactory, serves that virtual path from the pipe and hands every other path to the
 * previous factory. After its first reader request the wrapper puts the previous factory back, so
 * only that first request after the transform goes through the pipe.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.concurrent.ThreadFactory;

import javax.xml.stream.XMLEventReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.FileZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.zorgttp.core.util.DaemonThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XSLTApplier extends ClassicXSLTApplier {
    private static final Logger LOGGER = LoggerFactory.getLogger(XSLTApplier.class);
    /**
     * Prefix for the virtual result path; nothing is written there, and the wrapper factory
     * recognises it.
     */
    private static final String MAGIC_PATH = "/memory/nl/dorvolio/zorgttp/pvm/xml/conversion/XSLTApplier";
    private static final ThreadFactory threadFactory = new DaemonThreadFactory();
    /**
     * Shared across instances and only changed inside the synchronized startNewThread, giving
     * thread names xslt-applier-1, xslt-applier-2 and so on.
     */
    private static int threadCount = 0;

    private boolean debug = false;

    @Override
    File transform(File inputFile, File outputFile, File xslt, String outputCharSet)
        throws TransformerException, IOException {
        // debug forces the on-disk path even when there is no output file.
        if(outputFile == null && ! debug) {
            LOGGER.info("Applying '{}' in memory", xslt);
            File xsltResultFile = new File(MAGIC_PATH, inputFile.getName());
            StreamSource source = new StreamSource(xslt);
            Transformer transformer = XMLFactoryCache.getTransformerFactory().newTransformer(source);
            PipedOutputStream outPipe = new PipedOutputStream();

            // Built before the thread starts because constructing it connects the
            // PipedInputStream, and writing to an unconnected PipedOutputStream throws an
            // IOException.
            WrappingMemoryInputFactory temporaryFactoryWrapper = new WrappingMemoryInputFactory(
                    outPipe,
                    inputFile.length(),
                    this,
                    postTransformFactory);

            startTransformingThread(inputFile, outputCharSet, transformer, outPipe);

            // Swapped in only after the thread started without an early failure; an exception from
            // startTransformingThread leaves the previous factory in place.
            postTransformFactory = temporaryFactoryWrapper;

            return xsltResultFile;
            }
        return super.transform(inputFile, outputFile, xslt, outputCharSet);
    }

    private void startTransformingThread(final
                                         File inputFile, final String outputCharSet,
                                         final Transformer transformer, final PipedOutputStream outPipe)
        throws IOException, TransformerException {
        EarlyExceptionPropagator propagator = new EarlyExceptionPropagator();
        startNewThread(new Runnable() {
            final EarlyExceptionPropagator eep;
            {
                this.eep = propagator;
            }
            @Override
            public void run() {
                try {
                    // Closing the writer closes the pipe's write end, which the reading side sees
                    // as end of stream.
                    try(Writer outWriter = new OutputStreamWriter(outPipe, outputCharSet)) {
                        Result outputTarget = new StreamResult(outWriter);
                        // getSource runs in the worker thread, so a missing or unreadable input
                        // shows up as an exception reported through eep.
                        Source source = getSource(inputFile);
                        transformer.transform(source, outputTarget);
                        outWriter.flush();
                    }
                } catch (IOException | TransformerException | RuntimeException e) {
                    LOGGER.error("Transformer-thread exception: {}", e.getMessage(), e);
                    eep.reportException(e);
                    throw new RuntimeException(e);
                }
            }
        });
        // The caller waits up to 120 (milliseconds, per the parameter name) for an early
        // IOException, then checks with a wait of 0 for a TransformerException. Reported
        // RuntimeExceptions are rethrown by neither check, and later failures are logged and
        // rethrown inside the worker thread only.
        Thread.yield();
        propagator.waitForIOExceptionAndThrow(120);
        propagator.waitForTransformerExceptionAndThrow(0);
    }

    private static synchronized void startNewThread(Runnable r) {
        Thread thread = threadFactory.newThread(r);
        thread.setName("xslt-applier-"+(++threadCount));
        thread.start();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    private static class EarlyExceptionPropagator extends AbstractExceptionSink {
        void waitForIOExceptionAndThrow(long millis) throws IOException {
            waitForException(millis);

            if(this.getException() instanceof IOException) {
                throw (IOException) this.getException();
            }
        }
        void waitForTransformerExceptionAndThrow(long millis) throws TransformerException {
            waitForException(millis);

            if(this.getException() instanceof TransformerException) {
                throw (TransformerException) this.getException();
            }
        }
    }

    /**
     * A ZorgTTPXMLInputFactory that reads files matching the virtual file-name from the in-memory pipe
     * and passes all other files on to the delegate factory.
     */
    private static class WrappingMemoryInputFactory implements ZorgTTPXMLInputFactory {
        XSLTApplier parent;
        ZorgTTPXMLInputFactory delegate;
        PipedInputStream inPipe;
        long length = 1;

        public WrappingMemoryInputFactory(PipedOutputStream outPipe, long inputLength,
                                          XSLTApplier xsltApplier, ZorgTTPXMLInputFactory inputFactory)
            throws IOException
        {
            this.parent = xsltApplier;
            this.delegate = inputFactory;
            // The pipe holds 32768 bytes; once it is full the transform thread blocks until the
            // reader consumes output, so transforming and reading proceed in step.
            this.inPipe = new PipedInputStream(outPipe, 32768);
            // The input file's length serves as the virtual file's length; the minimum of 1 keeps
            // it nonzero for an empty input.
            this.length = Math.max(1, inputLength);
        }

        @Override
        public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
            try {
                // Both slash styles are matched because new File normalises the separator on
                // Windows.
                if ((input.getPath().startsWith(MAGIC_PATH)) ||
                        (input.getPath().startsWith(MAGIC_PATH.replace("/", "\\")))) {
                    return new FileZorgTTPXMLInputFactory() {
                        @Override
                        protected InputStream openInputStream(File input) {
                            return inPipe;
                        }

                        @Override
                        protected long inputLength(File input) {return length;
                    }
                    }.createXMLEventReader(input, tracker);
                } else {
                    return delegate.createXMLEventReader(input, tracker);
                }
            } finally {
                // Runs whether or not creation succeeded, so the wrapper serves at most one
                // request and later calls go straight to the delegate.
                parent.setPostTransformFactory(delegate);
            }
        }
    }
}
