/*
 * Routes each TRES decryption through the shared bulk decryptor, so that requests from many record
 * contexts travel to TRES together. Each context created here stores its input and credentials,
 * hands itself to the executor and blocks on the future. The pool thread in turn blocks in the
 * decryptor's submit until the batch holding that job has been answered. Without a decryptor or an
 * executor, the plain parent context is used instead.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nl.zorgttp.core.util.http.HttpProxyClient;

/**
 * Same functionality as TresRecordContextFactory, but multiple requests are 
 * bulked before calling the TRES decryption service.
 */
public class TresBulkingRecordContextFactory extends TresRecordContextFactory {
	
	private ExecutorService xs;
	
	private TresBulkDecryptor bulk;
	
	/**
	 * Starts a new bulk decryptor, whose worker thread begins at construction, and a fixed pool of
	 * 42 threads. That pool bounds how many contexts can wait in the decryptor at once; further
	 * contexts queue in the executor until a thread frees up.
	 */
	public TresBulkingRecordContextFactory() {
		this.bulk = new TresBulkDecryptor();
		
		//used to prepare a callable to be called like a future.
		this.xs = Executors.newFixedThreadPool(42);
	}
	
	TresBulkingRecordContextFactory(TresBulkDecryptor bulk, ExecutorService xs) {
		this.bulk = bulk;
		this.xs = xs;
	}
	
	@Override
	protected TresAwarePseudonimizationRecordContext createTresAwareContext() {
		if (this.bulk == null || this.xs == null ) {
			return super.createTresAwareContext();
		}
		return new TresDecryptionCallable(this.bulk, this.xs);
	}
	
	public void setTresBulkDecryptor(TresBulkDecryptor bulk) {
		this.bulk = bulk;
	}
	
	public void setExecutorService(ExecutorService xs) {
		this.xs = xs;
	}
	
	/**
	 * Forwards to the decryptor, so one must be present; the default constructor always creates
	 * one.
	 */
	public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
		this.bulk.setHttpClientFactory(httpClientFactory);
	}
	
	static class TresDecryptionCallable extends TresAwarePseudonimizationRecordContext implements Callable<TresDecryption> {

		TresBulkDecryptor bulk;
		Map<String, String> input;
		TresCredentialsBean credentials;
		ExecutorService executorService;

		public TresDecryptionCallable(TresBulkDecryptor bulk, ExecutorService xs) {
			this.bulk = bulk;
			this.executorService = xs;
		}
		
		@Override
		protected TresDecryption callTres(Map<String, String> tresInput, TresCredentialsBean credentials) {
			this.input = tresInput;
			this.credentials = credentials;
			
			// The fields are set before submit, and the executor's submit makes them visible to
			// the pool thread that runs call().
			Future<TresDecryption> f = this.executorService.submit(this);
			try {
				// The decryptor's submit returns null when its wait is interrupted, and that null
				// is passed on here as the decryption.
				return f.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			} catch (ExecutionException e) {
				// The cause is whatever call() threw, which is the failure the bulk worker
				// recorded for this job.
				throw (RuntimeException) e.getCause();
			}
		}

		@Override
		public TresDecryption call() throws Exception {
			return this.bulk.submit(this.input, this.credentials);
		}
	}
	
}
