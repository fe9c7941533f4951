/*
 * Collects diagnostics from XSLTCheck as a Reporter and exposes them at the end of a run. Records
 * themselves are never checked: validate returns null for each one. found stores each diagnostic
 * in a per-file list, bounded by default. afterLastRecord builds one ValidationDescription from
 * the code, message and fatal flag set on this object plus text built from one file's diagnostics.
 * addContribution uses the same diagnostics to fill a map for the report template. The
 * clearBeforeUse flag links the two phases, letting reporting read a finished run before the next
 * run starts empty.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.wlz.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control that points out incorrect iWlz files. Diagnostics reported per input file are collected and,
 * after the last record, turned into a ValidationDescription. They are also contributed to the report
 * under {@link #REPORT_KEY}.
 * <p>
 * After {@link #afterLastRecord()} the collected diagnostics are kept until the next
 * {@link #beforeFirstRecord()} or {@link #found(String, Diagnostic)}, which clears them first.
 *
 */
public class Validator implements PseudonimizationRecordContextValidator, Reporter, ReportContributor {

	private static final Logger LOGGER = LoggerFactory.getLogger(Validator.class);

	private static final ValidationDescriptionFactory DEFAULT_FACTORY = ValidationDescription::new;

	public static final String REPORT_KEY = "iWlzValidator";

	/**
	 * Keyed by the file name passed to found; ConcurrentHashMap rejects a null key, so a null file
	 * name throws NullPointerException.
	 */
	private Map<String, Collection<Diagnostic>> diagnostics = new ConcurrentHashMap<>();

	private ValidationDescriptionFactory factory = DEFAULT_FACTORY;

	private int code;

	private String errorMsg;

	private boolean fatal;

	/**
	 * Per-file cap on diagnostics kept; zero or less means unbounded.
	 */
	private int diagnosticBound = 100;

	private boolean diagnosticLoggingEnabled = true;

	private String diagnosticSeparator = "<br/>\n";

	private boolean compactValidationContent = false;

	/**
	 * Set by afterLastRecord, so the next run starts with an empty map.
	 */
	private boolean clearBeforeUse = false;

	@Override
	public void found(String inputFile, Diagnostic d) {
		clearWhenNecessary();
		// The list is created on the first diagnostic for a file and then stored under that file.
		Collection<Diagnostic> l = diagnostics.getOrDefault(inputFile, createDefaultList());
		l.add(d);
		diagnostics.put(inputFile, l);

		if (diagnosticLoggingEnabled) {
			LOGGER.warn(d.toString());
		}
	}

	/**
	 * Replaces the map instead of clearing it, and returns whether that happened.
	 */
	protected boolean clearWhenNecessary() {
		if (clearBeforeUse) {
			diagnostics = new ConcurrentHashMap<>();
			clearBeforeUse = false;
			return true;
		}

		return false;
	}

	protected Collection<Diagnostic> createDefaultList() {
		if (diagnosticBound > 0) {
			// The queue evicts the oldest entry when full: with a bound of 3, diagnostics A, B, C,
			// D leave B, C, D.
			return new CircularFifoQueue<>(diagnosticBound);
		}
		return new LinkedList<>();
	}

	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		return null;
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		this.factory = factory;
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		clearWhenNecessary();
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		// Only the flag is set here; the map is replaced on the next found or beforeFirstRecord
		// call.
		clearBeforeUse = true;
		Collection<Diagnostic> l = getDiagnosticsForFile();
		// A run without diagnostics produces no validation result.
		if ((l == null) || l.isEmpty()) {
			return null;
		}

		return asValidationDescription(l);
	}

	/**
	 * Takes just one file's list. With several files, which one is taken depends on the map's
	 * iteration order, not on insertion order.
	 */
	protected Collection<Diagnostic> getDiagnosticsForFile() {
		return diagnostics.values().stream().findFirst().orElse(null);
	}

	protected ValidationDescription asValidationDescription(Collection<Diagnostic> l) {
		return factory.create(code, null, errorMsg, asErrorContent(l), null, fatal, null);
	}

	private String asErrorContent(Collection<Diagnostic> l) {
		return compactValidationContent ? asErrorContentCompact(l) : asErrorContentAll(l);
	}

	/**
	 * For diagnostics E1 at "/a" with details "bad <x>" plus two others, this gives "E1 /a: bad
	 * &lt;x&gt; + 2...". Without a location, a trailing space follows the code.
	 */
	private String asErrorContentCompact(Collection<Diagnostic> l) {
		Diagnostic first = l.iterator().next();
		String nice = first.getCode() + " " + (first.getLocations().isEmpty() ? "" : first.getLocations().get(0));
		if (StringUtils.isNotBlank(first.getDetails())) {
			nice += ": " + formatDetails(first.getDetails());
		}

		return nice + (l.size() == 1 ? "" : " + " + (l.size() - 1) + "...");
	}

	/**
	 * Formats every diagnostic as in the compact form and joins them with diagnosticSeparator,
	 * with none before the first.
	 */
	private String asErrorContentAll(Collection<Diagnostic> l) {
		StringBuilder buf = new StringBuilder();
		boolean first = true;
		for (Diagnostic d : l) {
			String nice = d.getCode() + " " + (d.getLocations().isEmpty() ? "" : d.getLocations().get(0));
			if (StringUtils.isNotBlank(d.getDetails())) {
				nice += ": " + formatDetails(d.getDetails());
			}

			if (!first) {
				buf.append(diagnosticSeparator);
			}
			buf.append(nice);
			first = false;
		}

		return buf.toString();
	}

	protected String formatDetails(String nonBlankText) {
		// Details are HTML-escaped because the content is joined with an HTML line break by
		// default.
		return StringEscapeUtils.escapeHtml4(nonBlankText);
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}

	public void setErrorMessage(String message) {
		errorMsg = message;
	}

	public void setDiagnosticLoggingEnabled(boolean diagnosticLoggingEnabled) {
		this.diagnosticLoggingEnabled = diagnosticLoggingEnabled;
	}

	public void setDiagnosticBound(int diagnosticBound) {
		this.diagnosticBound = diagnosticBound;
	}

	/**
	 * The count reflects only the diagnostics kept under diagnosticBound. codes holds each code
	 * once, sorted. "first" is present only when at least one diagnostic exists. "isChecked" is
	 * always true.
	 */
	protected Map<String, Object> asReportContribution() {

		Map<String, Object> ctx = new HashMap<>();

		List<Diagnostic> listD = new LinkedList<>();
		// Uses the same single-file choice as getDiagnosticsForFile.
		diagnostics.values().stream().findFirst().ifPresent(listD::addAll);

		Diagnostic first = null;
		Collection<String> codes = new HashSet<>();
		for (Diagnostic d : listD) {
			codes.add(d.getCode());
			if (first == null) {
				first = d;
			}
		}
		List<String> uniqCodes = new ArrayList<>(codes);
		Collections.sort(uniqCodes);

		ctx.put("isChecked", Boolean.TRUE);
		ctx.put("count", listD.size());
		ctx.put("list", listD);
		ctx.put("codes", uniqCodes);

		if (first != null) {
			ctx.put("first", first);
		}

		return ctx;
	}

	@Override
	public String addContribution(Map<String, Object> reportContext) {
		reportContext.put(REPORT_KEY, asReportContribution());
		return REPORT_KEY;
	}

	public void setDiagnosticSeparator(String diagnosticSeparator) {
		this.diagnosticSeparator = diagnosticSeparator;

	}

	public void setCompactValidationContent(boolean compactValidationContent) {
		this.compactValidationContent = compactValidationContent;
	}

}
