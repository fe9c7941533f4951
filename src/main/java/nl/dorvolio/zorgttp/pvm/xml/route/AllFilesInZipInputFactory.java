package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.zorgttp.core.i18n.ITranslator;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the XML records of all matching files in a folder as one merged
 * document.
 */
public class AllFilesInZipInputFactory implements ZorgTTPXMLInputFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(AllFilesInZipInputFactory.class);
	private static final AtomicInteger THREAD_COUNTER = new AtomicInteger(0);

	private ITranslator translator;

	private FileFilter filter = FileFilterUtils.suffixFileFilter(".csv", IOCase.INSENSITIVE);
	private InputFactorySelectionStrategy selection;
	private WorkingDirService workingDirService;
	private String charset = "UTF-8";

	private int bufferSize = 128 * 1024; // buffer for gzipped connection between threads.
	private int splitThreshold = 5000;

	private XMLOutputFactory xmlOutputFactory = XMLFactoryCache.getXMLOutputFactory();
	private XMLInputFactory xmlInputfactory = XMLFactoryCache.getXMLInputFactory();

	private Comparator<File> fileComparator = new ReverseSize();

	public AllFilesInZipInputFactory() {
		super();
	}

	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		File folder;
		if (input.isDirectory()) {
			folder = input;
		} else {
			folder = input.getParentFile();
		}
		return createMergedSiblingsReader(folder, tracker);
	}

	private XMLEventReader createMergedSiblingsReader(File folder, ProgressTracker tracker) throws XMLStreamException {
		InputStream merged = null;
		PendingExceptionThrower pendingExceptions = new PendingExceptionThrower();
		final ProgressData progressData = new ProgressData();
		try {
			PipedInputStream source = new PipedInputStream(bufferSize);
			// The writer thread compresses into the pipe and the caller's reader decompresses from
			// it. The pipe buffer holds bufferSize bytes of compressed data, and the writer blocks
			// when it is full.
			OutputStream out = new GZIPOutputStream(new PipedOutputStream(source));
			// GZIPInputStream reads the gzip header in its constructor. It can block here until
			// the writer thread has written data, so the pipe must be set up before this line.
			merged = new GZIPInputStream(source);

			// The thread has to start after both pipe ends exist. Its exceptions are not thrown
			// here; they come out of close() on the returned reader.
			createWritingThread(folder, out, pendingExceptions, tracker, progressData).start();
			LOGGER.debug("Writing thread started. Progress in {}", progressData);

		} catch (IOException e) {
			LOGGER.error("Creating merged siblings reader failed: {}", e.getMessage(), e);
			// With a null return the caller gets no reader and no writer thread is started.
			return null;
		}
		XMLEventReader delegate = xmlInputfactory.createXMLEventReader(merged);
		CloseHookedEventReader hooked = new CloseHookedEventReader(delegate, pendingExceptions, progressData);
		hooked.setSource(merged);
		return hooked;
	}

	private Thread createWritingThread(final File folder, final OutputStream out, final PendingExceptionThrower pendingExceptions, final ProgressTracker tracker, final ProgressData progressData) {
		Thread merger = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					writeMergedSiblings(folder, out, pendingExceptions, tracker, progressData);
				} catch (XMLStreamException e) {
					pendingExceptions.setPending(e);
				} catch (Exception e) {
					pendingExceptions.setPending(e);
				} finally {
					try {
						// Closing out on every path ends the gzip stream, so the reading side sees
						// end of input instead of blocking forever.
						out.close();
					} catch (IOException e) {
						// ignore, nothing to do or try
					}
				}

			}
		});
		// As a daemon thread it won't keep the JVM alive if the reader is abandoned while the
		// thread is blocked on a full pipe.
		merger.setDaemon(true);
		merger.setName("read-and-merge-" + THREAD_COUNTER.incrementAndGet());
		return merger;
	}

	/**
	 * The writer method called by the run() method of the Thread writing the
	 * merged file. The first exception recorded for an input file is stored as
	 * pending, so that the reader throws it from its close() method.
	 * 
	 * @param folder
	 * @param out
	 * @param pendingExceptions
	 * @param tracker
	 * @param progressData
	 * @throws FileNotFoundException
	 * @throws XMLStreamException
	 * @throws FactoryConfigurationError
	 */
	private void writeMergedSiblings(File folder, OutputStream out, PendingExceptionThrower pendingExceptions, ProgressTracker tracker, ProgressData progressData) throws FileNotFoundException, XMLStreamException, FactoryConfigurationError {
		List<SingleFileInput> files = scanFolder(folder, tracker);
		Writer w = null;
		try {
			w = new OutputStreamWriter(out, charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		LOGGER.info("Merging {} files...", files.size());
		progressData.fileCount = files.size();
		if (tracker != null) {
			tracker.setDeterministic(false);
			tracker.setMessage(String.format(translator.getText("allFiles.merging"), files.size()));
		}
		XMLEventWriter writer = xmlOutputFactory.createXMLEventWriter(w);
		try {
			mergeOrSplit(splitThreshold, writer, files, progressData);
		} catch (Throwable e) {
			if (pendingExceptions != null) {
				for (SingleFileInput f : files) {
					if (f.getException() != null) {
						pendingExceptions.setPending(f.getException());
						LOGGER.error("Exception '{}' from reading file {} passed on...", f.getException().getMessage(), f.getFile());
						break;
					}
				}
			}
			throw e;
		}
		// After a successful merge, only the first file-level failure is reported, and only
		// through the reader's close().
		if (pendingExceptions != null) {
			for (SingleFileInput f : files) {
				if (f.getException() != null) {
					pendingExceptions.setPending(f.getException());
					LOGGER.error("Exception '{}' from reading file {} passed on...", f.getException().getMessage(), f.getFile());
					break;
				}
			}
		}
	}

	private void mergeOrSplit(int threshold, XMLEventWriter writer, List<SingleFileInput> files, ProgressData progressData) throws XMLStreamException {
		if (files.size() > threshold) {
			LOGGER.info("Split threshold {} exceeded with {} files", threshold, files.size());
			// The intermediate files are merged with a fresh ProgressData, so the caller's
			// progress only counts the first pass. If a pass yields more intermediate files than
			// threshold, this recurses again.
			mergeOrSplit(threshold, writer, split(threshold, files, progressData), new ProgressData());
		} else {
			try {
				for (SingleFileInput file : files) {
					file.initializeReader();
				}
				// Reads the first file with a reader up to and including its PVM start tag, so the
				// output carries that file's prologue and root element only.
				SingleFileInput prologueFile = files.get(0);
				for (SingleFileInput file : files) {
					if (file.reader != null) {
						prologueFile = file;
						break;
					}
				}
				writePrologue(writer, prologueFile); // includes starting root tag
				// Headers must be consumed before records, because hasNextRecord throws
				// IllegalStateException until getHeader has run for the file.
				writeHeader(writer, files);
				writeRecords(writer, files, progressData);
				// Only one file's trailing events are written. The remaining files' readers are
				// just closed, so their closing root tags are dropped.
				writeEpilogue(writer, files);
			} finally {
				LOGGER.debug("Closing writer");
				// Closing the writer is what finishes the gzip and pipe data for the reader
				// thread, or the intermediate file, even when writing fails part way through.
				writer.close();
				closeAll(files);
			}
		}
	}

	private List<SingleFileInput> split(int threshold, List<SingleFileInput> files, ProgressData progressData) throws XMLStreamException {
		int fileCount = files.size();
		List<SingleFileInput> temps = new ArrayList<SingleFileInput>();
		List<SingleFileInput> l;
		// Advances by the size of the chunk just taken, so the last chunk may be shorter than
		// threshold. Example: 12000 files with threshold 5000 give chunks of 5000, 5000 and 2000,
		// which become three intermediate files.
		for (int i = 0; i < fileCount; i += l.size()) {
			l = files.subList(i, Math.min(i + threshold, fileCount));
			IntermediateFile t = createIntermediateFile();
			LOGGER.info("Writing intermediate file...");
			try {
				// Passing fileCount as the threshold means a chunk, which never holds more than
				// fileCount files, is merged directly and never split again.
				mergeOrSplit(fileCount, t.getWriter(xmlOutputFactory, getCharset()), l, progressData);
			} finally {
				t.closeWriter();
			}
			temps.add(t);
		}
		return temps;
	}

	private IntermediateFile createIntermediateFile() {
		File temp = null;
		try {
			if (workingDirService != null) {
				temp = workingDirService.getWorkingDir();
			}
		} catch (TechErrorException tee) {
			LOGGER.error("Crap!", tee);
		}
		return new IntermediateFile(temp, xmlInputfactory);
	}

	private void closeAll(List<SingleFileInput> files) {
		for (SingleFileInput f : files) {
			try {
				f.close();
			} catch (XMLStreamException e) {
				f.setException(e);
				LOGGER.error("Closing {}'s reader failed", f.getFile(), e);
			}
		}
		LOGGER.debug("Closed {} input files' readers", files.size());
	}

	/**
	 * The filter is used to select files from the specified folder, the result
	 * is sorted by the file comparator (by default descending size).
	 * 
	 * @param folder
	 * @param tracker
	 * @return
	 * @throws FileNotFoundException
	 */
	private List<SingleFileInput> scanFolder(File folder, ProgressTracker tracker) throws FileNotFoundException {
		// listFiles returns null when the folder cannot be listed. That case is treated the same
		// as an empty result.
		File[] files = folder.listFiles(filter);
		if (files == null || files.length == 0) {
			throw new FileNotFoundException("Directory listing result is empty.");
		}
		if (tracker != null) {
			tracker.setDeterministic(false);
			tracker.setMessage(String.format(translator.getText("allFiles.scanned"), files.length));
		}
		// Sorting happens before inputs are built, so the first readable file in the list supplies
		// the prologue and the first header start tag. By default that is the largest file.
		files = sortOrFilter(files, fileComparator);
		if (files == null || files.length == 0) {
			throw new FileNotFoundException("Filter result is empty.");
		}
		List<SingleFileInput> inputs = new ArrayList<SingleFileInput>();
		for (File f : files) {
			SingleFileInput input = createFile(f);
			if (input != null) {
				inputs.add(input);
			}
		}
		if (inputs.isEmpty()) {
			throw new FileNotFoundException("No suitable input files in " + folder);
		}
		return inputs;
	}

	/**
	 * The files array is converted to a list, then sorted with the given
	 * comparator. A null comparator leaves the order unchanged.
	 * 
	 * @return
	 */
	protected File[] sortOrFilter(File[] files, Comparator<File> cmp) {
		List<File> l = Arrays.asList(files);
		if (cmp != null) {
			Collections.sort(l, cmp);
		}
		// Arrays.asList is backed by the array, so sorting already reorders it. toArray with the
		// same array returns that array.
		return l.toArray(files);
	}

	private SingleFileInput createFile(File inputfile) {
		// Files for which the selection strategy returns no factory are skipped without any error.
		ZorgTTPXMLInputFactory factory = selection.selectInputFactory(inputfile);
		if (factory == null) {
			return null;
		}
		SingleFileInput sfi = new SingleFileInput();
		sfi.file = inputfile;
		sfi.factory = factory;
		return sfi;
	}

	/**
	 * 
	 * @param writer
	 * @param files
	 * @return true if an epilogue was writen from one of the files.
	 * @throws XMLStreamException
	 */
	private boolean writeEpilogue(XMLEventWriter writer, List<SingleFileInput> files) throws XMLStreamException {
		for (SingleFileInput file : files) {
			if (writeEpilogue(writer, file)) {
				LOGGER.debug("Epilogue from {}", file.getFile());
				return true;
			}
			LOGGER.debug("No epilogue from {}", file.getFile());
		}
		return false;
	}

	/**
	 * Writes all remaining events of the specified file. The epilogue counts
	 * as written when the file had two more end elements than start elements
	 * left.
	 * 
	 * @param writer
	 * @param first
	 * @return true if an epilogue was writen.
	 * @throws XMLStreamException
	 */
	private boolean writeEpilogue(XMLEventWriter writer, SingleFileInput first) throws XMLStreamException {
		// Every remaining event is appended to this buffer only for the debug log, so a large
		// remainder makes this string just as large.
		StringBuilder buf = new StringBuilder("[Epilogue from " + first.getFile() + (first.getException() == null ? "" : first.getException().getMessage()) + "]");
		int endElementCount = 0;
		try {
			while (first.reader != null && first.reader.hasNext()) {
				XMLEvent event = first.reader.nextEvent();
				buf.append(event.toString());
				writer.add(event);
				if (event.isEndElement()) {
					endElementCount++;
				}
				if (event.isStartElement()) {
					endElementCount--;
				}
			}
			writer.flush();
			// The count goes up for each end tag and down for each start tag. The value 2 matches
			// the closing Header or Record end plus the PVM end, or an equivalent remainder;
			// anything else counts as no epilogue.
			return endElementCount == 2;
		} finally {
			LOGGER.debug(buf.toString());
		}
	}

	private void writeRecords(XMLEventWriter writer, List<SingleFileInput> files, ProgressData progressData) {
		long recordCount = 0;
		int exceptionCount = 0;
		for (SingleFileInput file : files) {
			LOGGER.debug("Writing records from file {} {}", file.getFile().getName(), progressData);
			try {
				while (file.hasNextRecord()) {
					// Empty lists from nextRecord, which occur when no Record start is found
					// before the end, are not counted as records.
					if (copyAll(file.nextRecord(), writer) > 0) {
						recordCount++;
						progressData.filesRecordCount++;
					}
				}
			} catch (XMLStreamException | RuntimeException e) {
				file.setException(e);
				exceptionCount++;
				LOGGER.warn("File {}: caught exception ({})", file.getFile().getName(), e.getMessage());
			}
			progressData.filesDone++;
		}
		LOGGER.info("Wrote {} records from {} files{} {}",recordCount, files.size(), exceptionCount == 0 ? "." : ", " + exceptionCount + " exceptions", progressData);
	}

	/**
	 * Merges the headers of all files into one Header element: the open tag of
	 * the first non-empty header, the content of every header and a single
	 * closing tag.
	 * 
	 * @param writer
	 * @param files
	 */
	private void writeHeader(XMLEventWriter writer, List<SingleFileInput> files) {
		boolean headerOpen = false;
		XMLEvent lastClose = null;
		SingleFileInput closingFile = null;
		for (SingleFileInput file : files) {
			try {
				List<XMLEvent> header = file.getHeader();
				if (header.size() == 0) {
					continue;
				}
				if (headerOpen) {
					// Every later header loses its opening tag and every header loses its closing
					// tag, so the output ends up with a single Header element holding all the
					// contents.
					header.remove(0); // remove open tag
				} else {
					headerOpen = true;
				}
				closingFile = file;
				lastClose = header.remove(header.size() - 1);
				copyAll(header, writer);
			} catch (XMLStreamException e) {
				file.setException(e);
			}
		}
		// lastClose is the closing tag of the last non-empty header. It is written once, after all
		// header contents.
		if (headerOpen && lastClose != null) {
			try {
				writer.add(lastClose);
			} catch (XMLStreamException e) {
				closingFile.setException(e);
			}
			lastClose = null;
		}
	}
	
	/**
	 * Starts writing the output file with everything up to and including the first Start.("PVM") element. 
	 * @param writer
	 * @param first
	 * @throws XMLStreamException
	 */
	private void writePrologue(XMLEventWriter writer, SingleFileInput first) throws XMLStreamException {
		XMLEvent event = null;
		// If no PVM start tag exists, the whole first file is copied here.
		while (first.reader != null && first.reader.hasNext()) {
			writer.add(event = first.reader.nextEvent());
			if (isStart(event, "PVM")) {
				break;
			}
		}
	}

	private int copyAll(List<XMLEvent> list, XMLEventWriter w) throws XMLStreamException {
		int n = 0;
		for (XMLEvent event : list) {
			w.add(event);
			n++;
		}
		return n;
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	public void setSelection(InputFactorySelectionStrategy selection) {
		this.selection = selection;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setSplitThreshold(int splitThreshold) {
		this.splitThreshold = splitThreshold;
	}

	public void setFileComparator(Comparator<File> fileComparator) {
		this.fileComparator = fileComparator;
	}

	/**
	 * Creates a new list for XML events, with an initial capacity of 512.
	 * 
	 * @return a new XMLEvent list.
	 */
	protected static List<XMLEvent> createNewXMLEventList() {
		return new ArrayList<XMLEvent>(512);
	}

	/**
	 * Reads a subtree for the current element in (starting from reader's first
	 * event) and returns the Event list.
	 * 
	 * @param reader
	 * @param elementName
	 * @return
	 * @throws XMLStreamException
	 */
	public static List<XMLEvent> readCurrentElementSubTree(XMLEventReader reader, String elementName) throws XMLStreamException {
		List<XMLEvent> l = createNewXMLEventList();
		if (reader.hasNext()) {
			XMLEvent next = reader.peek();
			if (isStart(next, elementName)) {
				l.add(reader.nextEvent());
				int open = 1;
				// open counts the peeked start and end tags, so nested elements with the same name
				// don't end the loop early.
				while (reader.hasNext()) {
					next = reader.peek();
					if (next.isStartElement()) {
						open++;
					}
					if (next.isEndElement()) {
						open--;
					}
					if (isEnd(next, elementName) && open == 0) {
						break;
					}
					l.add(reader.nextEvent());
				}
				// This consumes the matching end tag. If the input ran out first, the event reader
				// throws NoSuchElementException here.
				l.add(reader.nextEvent());
				return l;
			}
		}
		// An empty list means the reader was not positioned at the requested start element.
		// Nothing is consumed in that case.
		return l;
	}

	public static boolean isEnd(XMLEvent event, String name) {
		if (event.isEndElement()) {
			return event.asEndElement().getName().getLocalPart().equals(name);
		}
		return false;
	}

	public static boolean isStart(XMLEvent event, String name) {
		if (event != null && event.isStartElement()) {
			return event.asStartElement().getName().getLocalPart().equals(name);
		}
		return false;
	}

	/**
	 * Reads events from reader until it finds the given element name as first
	 * Start Element - then returns true (without consuming the start), iff it
	 * encounters the parent element name End Element before - then returns
	 * false (without consuming the end), iff it encounters any other element
	 * name as first Start Element (in follow array) - then returns false
	 * (without consuming the first such event), if it runs out of reader's
	 * events (ends document) - then returns false.
	 * 
	 * @param reader
	 * @param element
	 * @param parent
	 * @param follow
	 * @return whether or not the element was found
	 * @throws XMLStreamException
	 */
	public static boolean findOptionalStartElement(XMLEventReader reader, String element, String parent, String... follow) throws XMLStreamException {
		XMLEvent next;
		while (reader.hasNext()) {
			next = reader.peek();
			if (isStart(next, element)) {
				return true;
			}
			if (parent != null && isEnd(next, parent)) {
				return false;
			}
			for (String elt : follow) {
				if (isStart(next, elt)) {
					return false;
				}
			}
			// Events that are not stop markers are consumed and discarded.
			reader.nextEvent();
		}
		return false;
	}

	public interface CloseHook {

		public void beforeDelegateClose(XMLEventReader reader) throws XMLStreamException;

		public void afterDelegateClose(XMLEventReader reader) throws XMLStreamException;

	}

	private static class PendingExceptionThrower implements CloseHook {

		public PendingExceptionThrower() {
			super();
		}

		/**
		 * It is written by the merge thread and read by the thread that calls close(). A later
		 * setPending replaces an earlier one.
		 */
		private volatile XMLStreamException pending = null;

		public void setPending(XMLStreamException pending) {
			this.pending = pending;
		}

		public void setPending(Exception exception) {
			LOGGER.debug("Storing current {} as pending: {}", exception.getClass().getSimpleName(), exception.getMessage(), exception);
			pending = new XMLStreamException("Wrapped Exception: " + exception.getMessage(), exception);
		}

		private void throwPendingExceptions() throws XMLStreamException {
			if (pending != null) {
				throw pending;
			}
		}

		@Override
		public void afterDelegateClose(XMLEventReader reader) throws XMLStreamException {
			throwPendingExceptions(); // wrapped.
		}

		@Override
		public void beforeDelegateClose(XMLEventReader reader) throws XMLStreamException {
			// NOOP
		}

	}

	/**
	 * Delegating event reader that calls its {@link CloseHook} before and
	 * after closing the delegate, and counts the Record elements read for
	 * progress reporting. Exceptions from the hook and the delegate's close()
	 * are thrown after all three steps have run.
	 */
	private static class CloseHookedEventReader implements XMLEventReader {

		private XMLEventReader delegate = null;
		private CloseHook closeHook = null;
		private ProgressData progressData;
		private InputStream source;

		public CloseHookedEventReader() {
		}

		public CloseHookedEventReader(XMLEventReader delegate, CloseHook hook, ProgressData progressData) {
			this();
			setDelegate(delegate);
			setCloseHook(hook);
			setProgressData(progressData);
		}

		@Override
		public XMLEvent nextEvent() throws XMLStreamException {
			XMLEvent nextEvent = delegate.nextEvent();
			// Only nextEvent is counted. Events taken through next() or nextTag() don't advance
			// progress.
			if (progressData != null && isStart(nextEvent, "Record")) {
				progressData.readersRecordCount++;
			}
			return nextEvent;
		}

		public void setDelegate(XMLEventReader delegate) {
			this.delegate = delegate;
		}

		public void setCloseHook(CloseHook closeHook) {
			this.closeHook = closeHook;
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public XMLEvent peek() throws XMLStreamException {
			return delegate.peek();
		}

		@Override
		public Object next() {
			return delegate.next();
		}

		@Override
		public String getElementText() throws XMLStreamException {
			return delegate.getElementText();
		}

		@Override
		public void remove() {
			delegate.remove();
		}

		@Override
		public XMLEvent nextTag() throws XMLStreamException {
			return delegate.nextTag();
		}

		@Override
		public Object getProperty(String name) throws IllegalArgumentException {
			if (progressData != null && "nl.dorvolio.zorgttp.pvm.xml.reader.progress".equals(name)) {
				return progressData.percentageComplete();
			}
			return delegate.getProperty(name);
		}

		@Override
		public void close() throws XMLStreamException {
			// Slot 0 is the delegate's close and is thrown first, before the hook's exceptions,
			// even though the hooks run before and after it.
			XMLStreamException[] xse = new XMLStreamException[3];
			try {
				closeHook.beforeDelegateClose(delegate);
			} catch (XMLStreamException e) {
				xse[1] = e;
			}
			try {
				delegate.close();
			} catch (XMLStreamException e) {
				xse[0] = e;
			}
			try {
				closeHook.afterDelegateClose(delegate);
			} catch (XMLStreamException e) {
				xse[2] = e;
			}
			if (source != null) {
				try {
					// The delegate's close() leaves the stream open; closing it ends the pipe, so
					// the writer thread stops instead of blocking on a full pipe.
					source.close();
				} catch (IOException e) {
					// ignore, nothing more to read
				}
			}
			for (XMLStreamException e : xse) {
				if (e != null) {
					throw e;
				}
			}
		}

		public void setProgressData(ProgressData progressData) {
			this.progressData = progressData;
		}

		private void setSource(InputStream source) {
			this.source = source;
		}

	}

	private static class SingleFileInput {
		private Exception exception = null;
		private XMLEventReader reader = null;
		private File file = null;
		private ZorgTTPXMLInputFactory factory;
		private boolean headerComplete = false;

		/**
		 * Reads the Header element subtree from the reader. Should be called
		 * before any records are read.
		 * 
		 * @return
		 * @throws XMLStreamException
		 */
		List<XMLEvent> getHeader() throws XMLStreamException {
			// Returns empty on a second call or when creating the reader failed, so such files add
			// nothing to the merged header.
			if (headerComplete || reader == null) {
				return new ArrayList<XMLEvent>();
			}
			findOptionalStartElement(reader, "Header", "PVM", "Record");
			List<XMLEvent> l = readCurrentElementSubTree(reader, "Header");
			headerComplete = true;
			return l;
		}

		/**
		 * Returns true iff there is another Record element to be read from
		 * reader. Throws IllegalStateException if hasNextRecord is called before
		 * getHeader() was called at least once.
		 * 
		 * @return
		 * @throws XMLStreamException
		 * @throws IllegalStateException
		 */
		boolean hasNextRecord() throws XMLStreamException {
			if (reader == null) {
				return false;
			}
			if (!headerComplete) {
				throw new IllegalStateException("Header not read yet.");
			}
			// Stops at the PVM end tag so the remaining events are left for writeEpilogue.
			return reader.hasNext() && !isEnd(reader.peek(), "PVM");
		}

		List<XMLEvent> nextRecord() throws XMLStreamException {
			List<XMLEvent> l = createNewXMLEventList();
			findOptionalStartElement(reader, "Record", "PVM");
			l.addAll(readCurrentElementSubTree(reader, "Record"));
			return l;
		}

		void close() throws XMLStreamException {
			if (reader != null) {
				reader.close();
				reader = null;
			}
		}

		/**
		 * Creates the file reader.
		 */
		public void initializeReader() {
			try {
				reader = factory.createXMLEventReader(file, null);
				// The factory reference is dropped once it has been used. A second call would fail
				// and record that exception.
				factory = null;
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Creating reader for '{}' failed: {}", file, e.getMessage(), e);
				} else {
					LOGGER.info("Creating reader for '{}' failed: {}", file, e.getMessage());
				}
				setException(e);
			}
		}

		protected void setReader(XMLEventReader newReader) {
			this.reader = newReader;
		}

		public void setException(XMLStreamException exception) {
			this.exception = exception;
		}

		public void setException(Exception exception) {
			this.exception = exception;
		}

		Exception getException() {
			return exception;
		}

		void setFile(File file) {
			this.file = file;
		}

		public File getFile() {
			return file;
		}
	}

	/**
	 * Progress of reading the merged output, relative to the records and
	 * files written to it.
	 */
	private static class ProgressData {
		/**
		 * Record elements read from the merged output.
		 */
		volatile long readersRecordCount = 0;

		/**
		 * Input files whose records have been written.
		 */
		volatile int filesDone = 0;

		/**
		 * Records written to the merged output.
		 */
		volatile long filesRecordCount = 0;

		/**
		 * Number of input files being merged.
		 */
		volatile int fileCount = 1; // avoid possible '/0'

		/**
		 * Returns the fraction of work done: records read per record written,
		 * scaled by the fraction of files done.
		 * 
		 * @return
		 */
		public float percentageComplete() {
			double perc = 0;
			// The check for filesRecordCount is there because nothing can be read yet when no
			// record has been written. Example: 50 of 100 written records read, with 2 of 4 files
			// done, gives 0.5 * 0.5 = 0.25.
			if (filesRecordCount != 0) {
				perc = 1.0 * readersRecordCount / filesRecordCount;
			}
			perc = perc * filesDone / fileCount;
			return (float) perc;
		}

		@Override
		public String toString() {
			return "ProgressData@" + Integer.toHexString(this.hashCode()) + ": " + percentageComplete() + " r:" + readersRecordCount + "/" + filesRecordCount + " f:" + filesDone + "/" + fileCount;
		}
	}

	/**
	 * Default: files sorted by descending size.
	 *
	 */
	public static class ReverseSize implements Comparator<File> {

		@Override
		public int compare(File o1, File o2) {
			long s1 = 0, s2 = 0;
			if (o1.isFile()) {
				s1 = o1.length();
			}
			if (o2.isFile()) {
				s2 = o2.length();
			}
			// Long.signum keeps the sign of the long difference, where casting it to int could
			// overflow for large sizes. Paths that are not plain files count as size 0.
			return Long.signum(s2 - s1);
		}

	}

	public static interface InputFactorySelectionStrategy {
		public ZorgTTPXMLInputFactory selectInputFactory(File inputFile);
	}

	private static class IntermediateFile extends SingleFileInput {

		private XMLInputFactory inputFactory;
		XMLEventWriter eventWriter;
		OutputStream outStream;
		InputStream inStream;

		public IntermediateFile(File tempFolder, XMLInputFactory factory) {
			inputFactory = factory;
			try {
				// A null tempFolder makes createTempFile use the default temporary directory. If
				// creation fails the file stays null, and later use will fail.
				this.setFile(File.createTempFile("afiz-", ".xml.gz", tempFolder));
			} catch (IOException ioe) {
				LOGGER.error("Dohw!", ioe);
			}
		}

		@Override
		void close() throws XMLStreamException {
			super.close();
			try {
				// The gzip stream is closed separately because the file must not be open when the
				// delete below runs.
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				throw new XMLStreamException("Couldn't close " + getFile(), e);
			}
			if (!getFile().delete()) {
				LOGGER.warn("Couldn't delete intermediate file '{}' after close.", getFile());
			}
		}

		/**
		 * Closes the event writer and the underlying stream.
		 */
		public void closeWriter() {
			try {
				if (eventWriter != null) {
					eventWriter.close();
					eventWriter = null;
				}
			} catch (XMLStreamException e) {
				LOGGER.error("Ignoring for file '{}'.", getFile(), e);
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException ignore) {
						// ignore
					}
					outStream = null;
				}
			}
		}

		/**
		 * Opens a reader on the gzipped intermediate file.
		 */
		@Override
		public void initializeReader() {
			try {
				// Reads back the gzip format written by getWriter. If opening fails, the exception
				// aborts the merge.
				inStream = new GZIPInputStream(new BufferedInputStream(new FileInputStream(this.getFile())));
				setReader(inputFactory.createXMLEventReader(inStream));
			} catch (Exception e) {
				LOGGER.error("Couldn't read intermediate file '{}'.", getFile(), e);
				setException(e);
				throw new IllegalStateException("Couldn't read intermediate file " + getFile(), e);
			}
		}

		/**
		 * Creates the gzipped writer unless already done. Returns null if the
		 * writer couldn't be created.
		 * 
		 * @param outputFactory
		 * @param encoding
		 * @return
		 */
		public XMLEventWriter getWriter(XMLOutputFactory outputFactory, String encoding) {
			if (eventWriter == null) {
				try {
					// The stream is kept so closeWriter can close it; closing the event writer
					// alone is not assumed to finish the gzip trailer.
					outStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(this.getFile())));
					eventWriter = outputFactory.createXMLEventWriter(outStream, encoding);
				} catch (IOException e) {
					LOGGER.error("Couldn't write to file '{}'.", getFile(), e);
				} catch (XMLStreamException e) {
					LOGGER.error("Exception for file '{}'.", getFile(), e);
				}
			}
			return eventWriter;
		}

	}

}
