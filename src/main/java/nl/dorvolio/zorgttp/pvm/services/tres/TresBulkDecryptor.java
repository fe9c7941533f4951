package nl.dorvolio.zorgttp.pvm.services.tres;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;

import nl.zorgttp.core.util.http.HttpProxyClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single background worker that batches submitted decryption jobs into one call to the decryption
 * service and hands each caller its own slice of the result.
 */
class TresBulkDecryptor implements Runnable {
	
	/**
	 * The worker thread starts as soon as the object is built; it is a daemon so it never keeps
	 * the JVM alive.
	 */
	TresBulkDecryptor() {
		Thread t = Executors.defaultThreadFactory().newThread(this);
		t.setDaemon(true);
		t.setName(t.getName().replaceFirst("pool", "bulk-decryptor"));
		this.executor = t;
		t.start();
		LOGGER.debug("Executor '"+t.getName()+"' started.");
	}
	
	private static final Logger LOGGER = LoggerFactory.getLogger(TresBulkDecryptor.class);
	
	/**
	 * Bounded to 250 pending jobs; submit blocks in put() when the queue is full.
	 */
	private BlockingQueue<BulkedDecryptionJob> inputs = 
			new ArrayBlockingQueue<TresBulkDecryptor.BulkedDecryptionJob>(250);
	private Thread executor;
	private int maxSize = 40;
	private HttpProxyClient httpClientFactory;
	
	/**
	 * Blocks the calling thread until the worker has set this job's result, and throws what made
	 * the worker fail on it. Returns null if the wait is interrupted, with the interrupt flag
	 * restored.
	 */
	TresDecryption submit(Map<String, String> input, TresCredentialsBean credentials) {
		BulkedDecryptionJob job = new BulkedDecryptionJob();
		job.credentials = credentials;
		job.input = input;
		try {
			inputs.put(job);
			LOGGER.trace("Waiting for results...");
			//The call to wait() must be guarded by synchronized(lock), where lock is the object that the code 
			//will later use notifyAll() on. In this case it is the job instance.
			synchronized (job) {
				//the result may already be set before this thread starts waiting
				while (job.decyption == null && job.failure == null) {
					job.wait();
				}
			}
			if (job.decyption == null) {
				throw job.failure;
			}
			LOGGER.trace("Results are in.");
			return job.decyption;
		} catch (InterruptedException e) {
			LOGGER.warn("Waiting interrupted", e);
			Thread.currentThread().interrupt();
			LOGGER.info("Returning null after submit instead of a real decryption result");
			return null;
		}
	}
	
	
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
	
	public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}
	
	@Override
	protected void finalize() throws Throwable {
		Thread t = this.executor;
		this.executor = null;
		t.interrupt();
		super.finalize();
	}
	
	
	@Override
	public void run() {
		try {
			
			while (true) {
				List<BulkedDecryptionJob> in = new LinkedList<TresBulkDecryptor.BulkedDecryptionJob>();
				int size = 0;
				
				// Blocks until at least one job is present, so a batch is never empty.
				BulkedDecryptionJob job = this.inputs.take();
				in.add(job);
				size += job.size();
				// Keeps adding whole jobs while under maxSize, so a batch can overshoot. With
				// maxSize 40 and jobs of 30 and 25 entries, the batch holds 55 entries.
				while (size < this.maxSize && !this.inputs.isEmpty()
						&& Objects.equals(job.credentials, this.inputs.peek().credentials)) {
					size += this.inputs.peek().size();
					this.inputs.drainTo(in, 1);
				}
				
				LOGGER.debug("Going to TRES with "+size+"/"+this.maxSize);
				try {
					work(in);
				} catch (RuntimeException e) {
					// The callers get the failure instead of waiting for ever, and the worker goes on.
					for (BulkedDecryptionJob failed : in) {
						synchronized (failed) {
							failed.failure = e;
							failed.notifyAll();
						}
					}
				}
			}
			
		} catch (InterruptedException e) {
			LOGGER.warn("Waiting interrupted", e);
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Prefixes each key with the job's position so equal keys from different jobs stay apart. Only
	 * the first job's credentials are used for the whole batch, as all jobs in a batch share them.
	 */
	private void work(List<BulkedDecryptionJob> in) {
		Map<String, String> collated = new HashMap<String, String>();
		TresCredentialsBean credentials = null;
		int index = 0;
		for (BulkedDecryptionJob job : in) {
			if (credentials == null) credentials = job.credentials;
			for (Map.Entry<String, String> e : job.input.entrySet()) {
				collated.put(collatedKey(index, e.getKey()), e.getValue());
			}
			index++;
		}
		
		TresDecryption decryption = callTRES(collated, credentials);
		
		// The index must advance in the same order as the collating loop above, or jobs receive
		// each other's values.
		index = 0;
		for (BulkedDecryptionJob job : in) {
			Map<String, String> result = new HashMap<String, String>();
			for (Map.Entry<String, String> e : job.input.entrySet()) {
				// A value that TRES did not answer stays out, so the record keeps its encrypted
				// value, as without bulking.
				String key = collatedKey(index, e.getKey());
				if (decryption.getResult().containsKey(key)) {
					result.put(e.getKey(), decryption.getResult().get(key));
				}
			}
			job.setResult(result, decryption.exception);
			
			//all updates to decryption must be made before notifying the job owner
			synchronized (job) {
				job.notifyAll();
				index++;
			}
		}
	}
	
	protected TresDecryption callTRES(Map<String, String> input, TresCredentialsBean credentials) {
		return new TresDecryption(input, credentials, this.httpClientFactory);
	}

	/**
	 * Job 2 with key "a" becomes "job-2;a".
	 */
	private String collatedKey(int index, String key) {
		return "job-" + index + ";" + key;
	}

	private static class BulkedDecryptionJob {
		volatile TresDecryption decyption;
		volatile RuntimeException failure;
		Map<String, String> input;
		TresCredentialsBean credentials;
		int size() {
			return this.input.size();
		}
		public void setResult(Map<String, String> result, Exception exception) {
			TresDecryption decryption = new TresDecryption(result, result);
			// The failure of the bulk call is the failure of each of its jobs.
			decryption.exception = exception;
			this.decyption = decryption;
		}
	}
}
