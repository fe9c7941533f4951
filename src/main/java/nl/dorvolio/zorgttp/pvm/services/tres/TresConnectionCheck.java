/*
 * Probes the TRES service by encrypting a fixed sample and checking the reply, and reports the
 * outcome as a translation key, with null meaning success. The probe runs on this object's own
 * cached thread pool, for which the class is itself the thread factory, so checkTres can poll it
 * and give up after networkTimeoutMillis. The same check backs three entry points: file validation
 * returns the key, afterLastRecord wraps it in a ValidationDescription, and execute turns it into
 * a translated ProcessResult. Record-level validation and beforeFirstRecord report nothing.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.preexecution.PreExecutionProcess;
import nl.dorvolio.zorgttp.pvm.preexecution.ProcessResult;
import nl.dorvolio.zorgttp.pvm.service.preprocessor.FileValidator;
import nl.zorgttp.core.i18n.ITranslator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TresConnectionCheck implements PreExecutionProcess, PseudonimizationRecordContextValidator, FileValidator, ThreadFactory {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(TresConnectionCheck.class);
	private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger();
	private static final ValidationDescriptionFactory DEFAULT_VLD_FACTORY = ValidationDescription::new;
	
	public static final String FAILED_WITH_EXCEPTION_KEY = "tres.connectionCheck.failed.exception";
	public static final String MISSING_OUTPUT_VALUE_KEY = "tres.connectionCheck.failed.missingOutput";
	public static final String TRES_ERROR_KEY_PREFIX = "tres.connectionCheck.error.";
	public static final String TRES_INVALID_VALUE_KEY = "tres.connectionCheck.failed.invalidValue";
	public static final String PROBE_TIMED_OUT_KEY = "tres.connectionCheck.failed.timeout";
	public static final String TITLE_KEY = "tres.connectionCheck.title";
	
	private boolean enabled = true;
	private TresEncryptionService tres = null;
	private boolean requiresEncryption = true;
	private boolean requiresDecryption = false;
	private String sample = "Arme juffrouw Scholten";
	private String expect;
	private String tresValidationExpression = "^3::.*";
	
	
	/**
	 * instanceCount numbers each check object and threadCount each thread it creates, which gives
	 * thread names such as TresConnectionCheck-0-0 for the first thread of the first instance.
	 */
	private final int instanceCount = INSTANCE_COUNTER.getAndIncrement();
	private final AtomicInteger threadCount = new AtomicInteger();
	private ThreadFactory delegateThreadFactory = Executors.defaultThreadFactory();
	/**
	 * Created with this object as the factory. A cached pool makes threads only when work is
	 * submitted, and each new thread reads delegateThreadFactory at that moment, so
	 * setThreadFactory still affects later threads.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(this);
	/**
	 * A negative value disables the timeout, so checkTres waits until the probe ends.
	 */
	private long networkTimeoutMillis = 25* 1000;
	
	//fields for VLDProcess
	private ValidationDescriptionFactory validationDescriptionFactory = DEFAULT_VLD_FACTORY;
	private int code = 1003;
	private String errorMsg = "TRES connection failure";
	private boolean fatal = true;
	
	private ITranslator translator;
	
	/**
	 * The file's content is not read; only the connection is checked.
	 */
	public String validate(File file) throws IOException, TechErrorException {
		return checkTres();
	}

	/**
	 * Check TRES in a thread for regular timeouts.
	 * @return translation key of the first error found, or <code>null</code> as description of success
	 */
	private String checkTres() {
		Future<String> tresResult = this.executor.submit((Callable<String>) this::verifyTresConnection);
		long start = System.currentTimeMillis();
		// Starts as the timeout key, so both a timeout and an interrupt return
		// PROBE_TIMED_OUT_KEY.
		String message = PROBE_TIMED_OUT_KEY;
		boolean done = false;
		while (!done) {
			try {
				// Polls in 500 ms steps so the elapsed time can be compared with the timeout
				// between waits. With the default 25000 ms, the loop gives up on the first poll
				// after more than 25 seconds, roughly the 51st.
				message = tresResult.get(500, TimeUnit.MILLISECONDS);
				done = true;
			} catch (InterruptedException e) {
				LOGGER.info("TRES probe interrupted: {}", e.getMessage());
				Thread.currentThread().interrupt();
				done = true;
			} catch (ExecutionException e) {
				// Only throwables that verifyTresConnection does not catch itself reach here,
				// since it turns every Exception into this same key.
				message = FAILED_WITH_EXCEPTION_KEY;
				done = true;
			} catch (TimeoutException e) {
				// On timeout the probe is not cancelled; it keeps running on its daemon thread and
				// its result is dropped.
				done = this.networkTimeoutMillis >= 0 
						&& System.currentTimeMillis() - start > this.networkTimeoutMillis;
				final String log = "Waiting for TRES " + (System.currentTimeMillis() - start) + "ms, timeout at " + this.networkTimeoutMillis + " ms";
				if (done) {
					LOGGER.info(log);
				} else {
					LOGGER.debug(log);
				}
			}
		}
		return message;
	}
	
	
	/**
	 * @return translation key of the first error found, or <code>null</code> as description of success
	 */
	String verifyTresConnection() {
		
		// With the check disabled, success is reported without contacting TRES.
		if (!this.enabled) {
			LOGGER.warn("verification disabled, returning null to signal status: ok");
			return null;
		}
		
		String errorMessageKey = null;
		try {
			if (this.requiresEncryption) {
				String r = attemptEncryption(this.tres, this.sample, this.tresValidationExpression);
				if (r != null) {
					errorMessageKey = r;
				} else {
					LOGGER.info("Encryption checked: Ok.");
				}
			} else {
				LOGGER.debug("Encryption not checked.");
			}
			// When both checks run and both fail, the decryption key replaces the encryption key.
			if (this.requiresDecryption) {
				String r = attemptDecryption(this.expect, this.sample);
				if (r != null) {
					errorMessageKey = r;
				} else {
					LOGGER.info("Decryption checked: Ok.");
				}
			} else {
				LOGGER.debug("Decryption not checked.");
			}
			
			return errorMessageKey;
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Exception: "+e.getMessage(), e);
			} else {
				LOGGER.info("Exception: "+e.getMessage());
			}
			return FAILED_WITH_EXCEPTION_KEY;
		}
	}

	protected String attemptDecryption(String expect, String plain) {

		throw new IllegalStateException("Decryption check not implemented");
	}

	/**
	 * Sends the sample under the single label 'check' and classifies the reply. No entry for that
	 * label gives MISSING_OUTPUT_VALUE_KEY, a TRES error marker gives a key built from its code,
	 * and a value not matching validationExpr gives TRES_INVALID_VALUE_KEY; null means the value
	 * passed.
	 */
	private String attemptEncryption(TresEncryptionService service, String value, String validationExpr) {
		String error = null;
		if (this.tres == null) {
			throw new NullPointerException("TRES service is null");
		}
		Map<String, String> input = new HashMap<String, String>(1);
		String key = "check";
		input.put(key, value);
		LOGGER.info("Contacting TRES...");
		
		Map<String, String> output = service.encrypt(input);
		if (output == null) {
			throw new NullPointerException("TRES response is null");
		}
		if (output.isEmpty() || !output.containsKey(key)) {
			error = MISSING_OUTPUT_VALUE_KEY;
		} else {
			String cipher = output.get(key);
			if (cipher == null) {
				throw new NullPointerException("TRES output value is null");
			}
			// For example, '[TRES-ERROR:224] The input data is not an integer value.' matches,
			// group 1 is '224' and the key becomes tres.connectionCheck.error.224. Group 1 is
			// greedy up to the last ']', so a message text that itself contains ']' puts
			// non-digits into it and yields the 'unknown' key.
			String regex = "\\[TRES-ERROR:(.*)]_?(.*)"; //["[TRES-ERROR:224] The input data is not an integer value."]
			if ( cipher.matches(regex) ) {
				String tresErrorCode = cipher.replaceAll(regex, "$1");
				if (tresErrorCode.matches("\\d+")) {
					LOGGER.info("TRES-ERROR[{}]: {}", tresErrorCode, cipher.replaceAll(regex, "$2"));
					error = TRES_ERROR_KEY_PREFIX + tresErrorCode;
				} else {
					LOGGER.info("Unusual error: {}", cipher);
					error = TRES_ERROR_KEY_PREFIX + "unknown";
				}
			} else if (!cipher.matches(validationExpr)){
				LOGGER.info("Unusual result: {}", cipher);
				error = TRES_INVALID_VALUE_KEY;
			}
		}
		return error;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setTresValidationExpression(String tresValidationExpression) {
		this.tresValidationExpression = tresValidationExpression;
	}
	
	public void setTres(TresEncryptionService tres) {
		this.tres = tres;
	}
	
	public void setRequiresEncryption(boolean requiresEncryption) {
		this.requiresEncryption = requiresEncryption;
	}
	
	public void setSample(String sample) {
		this.sample = sample;
	}
	
	public void setRequiresDecryption(boolean requiresDecryption) {
		this.requiresDecryption = requiresDecryption;
	}
	
	public void setThreadFactory(ThreadFactory delegateThreadFactory) {
		this.delegateThreadFactory = delegateThreadFactory;
	}
	
	public void setNetworkTimeoutMillis(long networkTimeoutMillis) {
		this.networkTimeoutMillis = networkTimeoutMillis;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}
	
	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}
	@Override
	public Thread newThread(Runnable r) {
		Thread t = this.delegateThreadFactory.newThread(r);
		t.setDaemon(true);
		t.setName(TresConnectionCheck.class.getSimpleName() + "-" + this.instanceCount + "-" + this.threadCount.getAndIncrement());
		return t;
	}

	@Override
	public ValidationDescription validate(PseudonimizationRecordContext context) {
		return null;
	}
	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory fac) {
		this.validationDescriptionFactory = fac; 
	}
	
	@Override
	public ValidationDescription beforeFirstRecord() {
		return null;
	}
	
	/**
	 * Verify connection to TRES. Not using any data in the PVM's I/O.
	 */
	@Override
	public ValidationDescription afterLastRecord() {
		String msg = checkTres();
		if (msg == null) return null;
		// Strips the common prefix, so tres.connectionCheck.failed.timeout is passed on as
		// failed.timeout, together with the configured code, errorMsg and fatal flag.
		return this.validationDescriptionFactory.create(this.code, "", this.errorMsg, msg.replaceFirst("tres\\.connectionCheck\\.", ""), "", this.fatal, null);
	}
	
	@Override
	public ProcessResult execute() {
		
		// Stays null when the check succeeds, so null is returned on success.
		ProcessResult result = null;
		String msg = checkTres();
		if (msg != null) {
			result = new ProcessResult();
			// Without a translator, the raw keys are used as title and message.
			if (this.translator == null) {
				LOGGER.error("Translator has not been set or is null.");
				result.setTitle(TITLE_KEY);
				result.setMessage(msg);
			} else {
				result.setTitle(this.translator.getText(TITLE_KEY));
				result.setMessage(this.translator.getText(msg));
			}
		} 
		return result;
	}

}
