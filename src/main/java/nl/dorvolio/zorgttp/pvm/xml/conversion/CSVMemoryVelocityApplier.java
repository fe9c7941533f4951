/*
 * Turns a CSV file into a stream of XML events without writing the merged result to disk.
 * createXMLEventReader starts a daemon thread that runs the inherited template merge into a pipe,
 * and the caller reads XML events from the other end. The merge thread finds its pipe through the
 * shared outputs map. Its thread name carries the input path, createTempfile rebuilds the map key
 * from that name, and createResultWriter looks up the pipe with it. Exceptions raised during the
 * merge are stored in a bridge and rethrown on the reader's next hasNext or peek call.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVMemoryVelocityApplier extends CSVFileVelocityApplier {

	private static final Logger LOGGER = LoggerFactory.getLogger(CSVMemoryVelocityApplier.class);

	/**
	 * Holds the pipe ends keyed by a "/memory/<path>" File, which createTempfile rebuilds from the
	 * thread name. Two inputs with the same absolute path share a key.
	 */
	Map<File, OutputStream> outputs = new ConcurrentHashMap<>();
	/**
	 * Converts the CSV byte size into an expected XML length for progress: with 10, a 1,000-byte
	 * file is assumed to produce about 10,000 characters.
	 */
	float fileSizeFactor = 10.0f;

	private boolean debug = false;
	private File debugFile;

	@Override
	public XMLEventReader createXMLEventReader(File input,ProgressTracker tracker) throws Exception {
		CSVRowIterator iterator = createIterator(input);
		// A 2 MiB pipe buffer; when it is full, the merge thread blocks until the reader consumes
		// more events.
		PipedInputStream in = new PipedInputStream(2 * 1024 * 1024);
		PipedOutputStream out = new PipedOutputStream(in);

		// Must be in the map before the thread starts, because the merge thread looks up its pipe
		// under the same key.
		outputs.put(new File("/memory/" + input.getAbsolutePath()), out);

		// mediate exceptions from arbitrary background thread to consumer thread
		ExceptionBridge bridge = new ExceptionBridge();
		Thread t = createThread(input, iterator, bridge);
		if (t != null) {
			t.start();
		}

		ProgressReportingXMLEventReader reader = new ProgressReportingXMLEventReader(createXMLEventReader(in), fileSizeFactor * input.length(),bridge);
		bridge.waitForException(80L); // wait up to 80 ms for an asynchronous exception to occur thrown by createThread-process
		// If the merge reported an exception within that wait, the reader fails on its first
		// hasNext or peek.
		return reader;
	}

	Thread createThread(final File input, final CSVRowIterator iterator,final ExceptionBridge bridge) {
		// The "mva-" prefix is required: createTempfile strips it to recover the input path.
		Thread t = new Thread("mva-"+input.getAbsolutePath()) {
			@Override
			public void run() {

				// Merge exceptions go to the bridge rather than leaving the thread, so the
				// consumer thread sees them; a null result means the merge stopped.
				File result = mergeTemplate(iterator,bridge::reportException);
				if (result == null) {
					LOGGER.error("Aborted template merge for {}.", input.getAbsolutePath());
					return;
				}

				LOGGER.debug("Done writing {}.",result);
				try {
					// Closing the pipe tells the reader the input has ended, and removing it drops
					// this input's map entry.
					outputs.remove(result).close();
				} catch (IOException e) {
					LOGGER.error("Could not close {}, {}", result, e.getMessage(), e);
				}
			}
		};
		// Runs as a daemon, so a merge blocked on a full pipe does not keep the JVM running.
		t.setDaemon(true);
		// Gives the new thread the creating thread's handler, so uncaught errors are handled the
		// same way there.
		t.setUncaughtExceptionHandler(Thread.currentThread().getUncaughtExceptionHandler());
		return t;
	}

	XMLEventReader createXMLEventReader(PipedInputStream in) throws XMLStreamException {
		InputStream is = new BufferedInputStream(in);
		XMLInputFactory factory = XMLFactoryCache.getXMLInputFactory();
		return factory.createXMLEventReader(is);
	}

	@Override
	protected File createTempfile() {
		// Works only on a thread made by createThread: the name "mva-/data/in.csv" gives the same
		// File as the key stored in outputs for that input.
		return new File("/memory/" + Thread.currentThread().getName().substring("mva-".length()));
	}

	@Override
	protected Writer createResultWriter(File file, String charsetName) throws IOException {
		LOGGER.debug("Result: {}", file);
		OutputStream output = outputs.get(file);
		if (isDebug()) {
			try {
				// Uses the inherited temp file instead of this class's /memory/ override, so a
				// copy of the XML goes to a real file beside the pipe.
				debugFile = super.createTempfile();
				output = new TeeOutputStream(output, new FileOutputStream(debugFile));
				LOGGER.info("Writing output to debug file {}", debugFile.getPath());
			} catch (TechErrorException e) {
				// On failure the output still goes to the pipe, only without the file copy.
				LOGGER.error("Could not honor request for debug output to file.", e);
			}
		}

		if (StringUtils.isBlank(charsetName)) {
			// A blank charset falls back to the platform default encoding.
			return new OutputStreamWriter(output);
		}
		return new OutputStreamWriter(output, charsetName);
	}

	@Override
	public void setInputFactory(ZorgTTPXMLInputFactory inputFactory) {
		LOGGER.error("Unsupported in this memory only variant!");
		// Always throws, because this variant builds its event reader from XMLFactoryCache.
		throw new IllegalAccessError("setInputFactory unsupported in this memory only variant!");
	}

	public void setFileSizeFactor(float fileSizeFactor) {
		this.fileSizeFactor = fileSizeFactor;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isDebug() {
		return debug;
	}

	static class ProgressReportingXMLEventReader extends EventReaderDelegate {

		private final float totalFileSize;
		private boolean usingOffset = true;
		private long lastOffset = 0;
		/**
		 * Characters per line, recalculated from the offset and line number as long as offsets
		 * keep rising.
		 */
		private float avgLineLineLength = 40; //initial 'guess', but will quickly be corrected
		private ExceptionBridge bridge;

		public ProgressReportingXMLEventReader(XMLEventReader reader, float totalFileSize,ExceptionBridge exceptionBridge) {
			super(reader);
			this.totalFileSize = totalFileSize;
			this.bridge=exceptionBridge;
		}

		@Override
		public Object getProperty(String name) throws IllegalArgumentException {
			if ("nl.dorvolio.zorgttp.pvm.xml.reader.progress".equals(name)) {
				return progress();
			}
			return super.getProperty(name);
		}

		private float progress() {
			XMLEventReader delegate = getParent();
			if (delegate == null) {
				return 0.0f;
			}

			XMLEvent nextEvent;
			try {
				nextEvent = this.hasNext()?this.peek():null; // guard against peeking on stream without more elements
			} catch (XMLStreamException e) {
				LOGGER.debug("Failed to peek at the next xmlEvent: {}", e.getMessage(), e);
				// Falls back to the last known offset ratio.
				return 1.0f * lastOffset / totalFileSize ;
			}
			if (nextEvent == null) {
				// No next event means the stream has been fully read.
				return 1.0f;
			}

			usingOffset = usingOffset && nextEvent.getLocation().getCharacterOffset()>=lastOffset; // if we see an offset that is lower than the last one, we stop using offsets!

			if(usingOffset) {
				// remember the current offset and derive the average line length from it
				lastOffset = nextEvent.getLocation().getCharacterOffset();
				avgLineLineLength = 1.0f* lastOffset / nextEvent.getLocation().getLineNumber();

				return 1.0f * lastOffset / totalFileSize ;
			}
			// offsets are unreliable: estimate progress from the line number
			float nextLineNumber = nextEvent.getLocation().getLineNumber();
			return nextLineNumber * avgLineLineLength / totalFileSize;
		}
		@Override // monitor for exception and throw it as runtime
		public XMLEvent peek() throws XMLStreamException {
			bridge.throwAsRuntimeIfPresent();
			return super.peek();
		}

		@Override // monitor for exception and throw it as runtime
		public boolean hasNext() {
			bridge.throwAsRuntimeIfPresent();
			return super.hasNext();
		}
	}

	public File getDebugFile() {
		return debugFile;
	}

	/**
	 * Holds the exception reported by the merge thread, and the reader checks it before each
	 * hasNext and peek call.
	 */
	private static class ExceptionBridge extends AbstractExceptionSink {

		@Override
		public void reportException(Exception thrown) {
			super.reportException(thrown);
			LOGGER.info("Stored reported exception: {}", thrown.getMessage());
		}

		public void throwAsRuntimeIfPresent() {
			if(getException()!=null) {
				// Wraps the stored exception so it can be thrown from hasNext, which declares no
				// checked exceptions.
				throw new CSVReadingRuntimeException(getException());
			}
		}

	}

	@SuppressWarnings("serial")
	private static class CSVReadingRuntimeException extends RuntimeException{
		public CSVReadingRuntimeException(Exception e) {
			super(e);
		}
	}
}
