package nl.dorvolio.zorgttp.pvm.services.tres;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultGeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the expensive part of each record on a 41-thread pool while a single writer thread hands
 * results to the parent strictly in input order.
 */
public class ConcurrentValidationProcessor
extends DefaultGeneralXMLProcessor
{

	private static final Logger LOGGER = LoggerFactory.getLogger(ConcurrentValidationProcessor.class);

	ThreadFactory threadFactory = r -> newThread(r);

	ExecutorService concurrent = Executors.newFixedThreadPool(41, threadFactory);

	/**
	 * Bounded to 125 pending records; put blocks, so a record submitted while the queue is full
	 * waits for room.
	 */
	BlockingDeque<Future<RecordTask>> inOrderQueue = new LinkedBlockingDeque<Future<RecordTask>>(125);

	Thread writerThread = threadFactory.newThread(()-> {
		LOGGER.info("writerThread at your command...");
		handleInOrderQueue();
		LOGGER.info("writerThread signing off.");
	});

	RuntimeException concurrentRTE = null;

	private volatile boolean readerDrained = false;

	{
		// The writer thread adds pseudonym lines while the reader's thread flushes them after each state.
		pseudoLines = Collections.synchronizedList(pseudoLines);
	}

	@Override
	public void process(final XMLEventReader reader, final XMLEventWriter writer, final PrintWriter pseudos,
			final ProcessingResult result, final ProgressTracker tracker)
					throws XMLStreamException, IOException
	{
		super.process(reader, writer, pseudos, result, tracker);

		LOGGER.info("Reader drained, #inOrderQueue={}, writerThread is {}", inOrderQueue.size(), (writerThread.isAlive() ? "alive" : "dead"));

		waitForWriterThreadCompletion();

		// The first runtime failure from a record task is rethrown here, on the caller's thread,
		// once every record is handled.
		if (concurrentRTE != null) {
			throw concurrentRTE;
		}

		writeRemainingPseudoLines(pseudos);
	}

	/**
	 * Lets the writer thread end once it has handled every queued record, and waits for that.
	 */
	private void waitForWriterThreadCompletion() {
		readerDrained = true;
		try {
			writerThread.join();
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while draining the queue", e);
		}
	}

	/**
	 * Writes to the pseudonimization output stream after the reader has processed all records and the writer thread has finished processing the inOrderQueue
	 * @param pseudos the PrintWriter used for pseudonimization output
	 */
	protected void writeRemainingPseudoLines(PrintWriter pseudos) {
		// Flushed only after the writer thread has finished, so pseudonym lines come out after all
		// in-order record handling.
		while (!pseudoLines.isEmpty()) {
			pseudos.println(pseudoLines.remove(0));
		}
	}

	protected Thread newThread(Runnable r) {
		Thread t = Executors.defaultThreadFactory().newThread(r);
		// Daemon threads so the pool and writer never keep the JVM alive.
		t.setDaemon(true);
		t.setName(t.getName().replaceFirst("pool", "pvmXMLprocessor"));
		return t;
	}

	@Override
	public void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result) {
		// The future is queued before the writer starts, so a freshly started writer always finds
		// work.
		try {
			inOrderQueue.put(concurrent.submit(new RecordTask(pc, result)));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("Interrupted while queueing a record", e);
		}
		startWriterThreadIfNotAlreadyRunning(writerThread);
	}

	/**
	 * A Thread can be started only once; after the writer ends it is never restarted, and the
	 * check under try covers two callers racing to start it.
	 */
	protected boolean startWriterThreadIfNotAlreadyRunning(Thread t) {
		if (!t.isAlive()) {
			try {
				if (t.isAlive() || this.concurrentRTE != null) {
					LOGGER.warn("Not starting writerThread ...");
					return false;
				}
				t.start();
				return true;
			} catch (IllegalThreadStateException itse) {
				LOGGER.debug("Not starting writerThread (assuming it has been started by another Thread in the meantime)...");
				return false;
			}
		}
		return false;
	}

	private void handleInOrderQueue()
	{
		try {
			// The writer ends when the reader is drained and the queue is empty, not when the
			// queue is momentarily empty between two submissions.
			while (!readerDrained || !inOrderQueue.isEmpty()) {
				Future<RecordTask> head = inOrderQueue.pollFirst(50, TimeUnit.MILLISECONDS);
				if (head == null) {
					continue;
				}
				try {
					// Waits on the head future only, so later records finished early still wait
					// their turn.
					head.get().inOrder();
				} catch (ExecutionException e) {
					if (e.getCause() instanceof RuntimeException) {
						if (this.concurrentRTE == null) {
							this.concurrentRTE = (RuntimeException)e.getCause();
						}
					}
				} catch (RuntimeException e) {
					// A record that fails in order fails the run, as it does without concurrency.
					if (this.concurrentRTE == null) {
						this.concurrentRTE = e;
					}
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private class RecordTask implements Callable<RecordTask>
	{
		PseudonimizationRecordContext pc; ProcessingResult result;
		public RecordTask(PseudonimizationRecordContext pc, ProcessingResult result) {
			this.pc = pc;
			this.result = result;
		}

		/**
		 * Reading any value triggers the lazy decryption of the record context, which is what runs
		 * in parallel here.
		 */
		public void concurrently() {
			if (!pc.getLabeledValues().isEmpty()) {
				String firstLabel = pc.getLabeledValues().keySet().iterator().next();
				pc.getValue(firstLabel);
			}
		}

		@Override
		public RecordTask call() throws Exception {
			concurrently();
			return this;
		}

		/**
		 * Handed to the parent on the writer thread, in submission order.
		 */
		public void inOrder() {
			ConcurrentValidationProcessor.super.handleSingleRecord(pc, result);
		}
	}
}
