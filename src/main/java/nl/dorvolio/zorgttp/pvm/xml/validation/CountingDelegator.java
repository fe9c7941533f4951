/*
 * Wraps another record validator and counts how many calls it receives and how many of them return
 * an error. After the last record it turns that count into one summary description. Each hook
 * passes the inner result through count, which by default swallows it so that individual errors
 * stay hidden. beforeFirstRecord resets the counters, so a run must call beforeFirstRecord, then
 * validate for each record, then afterLastRecord. The summary's statistics are kept so that
 * addContribution can place them into a report.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.Map;

import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

public class CountingDelegator implements PseudonimizationRecordContextValidator, ReportContributor {

	/**
	 * Used until setValidationDescriptionFactory is called; it builds descriptions with the
	 * ValidationDescription constructor.
	 */
	private final static ValidationDescriptionFactory DEFAULT_FACTORY = ValidationDescription::new;

	/**
	 * Set only when a summary is built and cleared at the start of each run, so a report made
	 * without a summary gets null under its key.
	 */
	protected ValidationStatistics statsForReport;
	private String keyForReport = "counterStats";

	private PseudonimizationRecordContextValidator validator;
	private ValidationDescriptionFactory factory = DEFAULT_FACTORY;

	private long invocations = 0;
	private long errors = 0;

	/**
	 * When true, per-call errors are hidden and only the summary can be returned; when false, each
	 * inner result is passed on.
	 */
	private boolean swallow = true;
	private boolean statsForZero = false;
	
	// error message (description) fields
	private String field = "-";
	private int code; 
	private String errorMsg = "";
	
	/**
	 * With the default of Long.MAX_VALUE the summary is never fatal.
	 */
	private long fatalThreshold = Long.MAX_VALUE;

	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		return count(validator.validate(pc));
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		invocations = 0;
		errors = 0;
		statsForReport = null;
		// The before-first-record call is itself counted as an invocation.
		return count(validator.beforeFirstRecord());
	}

	@Override
	public ValidationDescription afterLastRecord() {
		// The after-last-record call is counted before the summary is built, so invocations equals
		// the number of records plus two; for example, 5 records give 7.
		ValidationDescription last = count(validator.afterLastRecord());
		return reportCount(last);
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		this.factory = factory;
		// Also passed to the wrapped validator, so the validator must be set first or this call
		// throws.
		validator.setValidationDescriptionFactory(factory);
	}

	private ValidationDescription reportCount(ValidationDescription last) {
		// A summary is built when any error occurred or statsForZero is set; otherwise the
		// after-last-record result is returned only when not swallowing.
		if (statsForZero || errors != 0) {
			String stats = content(errors, invocations);
			// field holds the field of the most recent error seen by this instance, or "-" if
			// there has been none; it is not reset between runs.
			return factory.create(code, field, errorMsg, stats, null, fatal(errors, invocations), null);
		} else {
			return swallow ? null : last;
		}
	}

	/**
	 * Because both hooks are counted, fewer than 3 invocations means no record was validated. The
	 * error count must exceed the threshold, not just equal it: with a threshold of 10, 11 errors
	 * is fatal and 10 is not.
	 */
	protected boolean fatal(long errors, long invocations) {
		if (invocations < 3) {
			return false;
		} else {
			return errors > fatalThreshold;
		}
	}

	/**
	 * The summary text is just the error count; a subclass can override this to use the invocation
	 * count too.
	 */
	protected String contentInternal(long errors, long invocations) {
		return String.valueOf(errors);
	}

    ValidationDescription count(ValidationDescription message) {
		// Every hook call is counted, including calls that report nothing.
		invocations += 1;
		if (message != null) {
			errors += 1;
			field = message.getField();
		}
		return swallow ? null : message;
	}
	
	/**
	 * As a side effect, stores the statistics for addContribution before building the text.
	 */
	protected String content(long errors, long invocations) {
		ValidationStatistics statistics = new ValidationStatistics();
		statistics.errors = errors;
		statistics.invocations = invocations;
		statistics.delegator = this;
		
		statsForReport = statistics;
		return contentInternal(errors, invocations);
	}

	/**
	 * Stores the last summary's statistics, or null if none was built in this run, under
	 * keyForReport and returns that key.
	 */
	public String addContribution(Map<String, Object> reportContext) {
		reportContext.put(keyForReport, statsForReport);
		return keyForReport;
	}

	public void setKeyForReport(String keyForReport) {
		this.keyForReport = keyForReport;
	}

	public void setSwallow(boolean swallow) {
		this.swallow = swallow;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setValidator(PseudonimizationRecordContextValidator validator) {
		this.validator = validator;
	}

	public void setErrorMessage(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	public void setFatalThreshold(long fatalThreshold) {
		this.fatalThreshold = fatalThreshold;
	}
	
	public void setStatsForZero(boolean statsForZero) {
		this.statsForZero = statsForZero;
	}


    /**
     * Snapshot of one run's counts, with a back reference to the delegator that built it, exposed
     * to the report through getters.
     */
    public static class ValidationStatistics {
		long errors = 0;
		long invocations = 0;
		
		CountingDelegator delegator;
		
		public long getErrors() {
			return errors;
		}
		
		public long getInvocations() {
			return invocations;
		}
		
		public CountingDelegator getDelegator() {
			return delegator;
		}
	}
}
