/*
 * Wraps another input factory and checks each input file before it is read. createXMLEventReader
 * first sets a progress message, then runs an XSLTCheck over the file. Each diagnostic goes to the
 * configured Reporter. It then sets a completion message and returns the delegate's reader for the
 * same file, so the file is read twice. A check that throws is reported as a single diagnostic
 * instead of stopping the read. The delegate and reportTo must be set before use; xsltRoot,
 * entryXslt and transformerFactory are copied into a new checker on every call.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.wlz.validation;

import java.io.File;

import javax.xml.stream.XMLEventReader;
import javax.xml.transform.TransformerFactory;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.zorgttp.core.i18n.ITranslator;

public class ValidatingInputFactory implements ZorgTTPXMLInputFactory {

	/**
	 * Translation keys for the two progress messages; the English defaults are used only when no
	 * translator is set.
	 */
	public static final String KEY_VALIDATING = "pvm.iWlz.validating";
	public static final String KEY_DONE = "pvm.iWlz.done";

	private ZorgTTPXMLInputFactory delegate;
	private Reporter reportTo;

	private String xsltRoot;
	private String entryXslt = null;
	private ITranslator translator;
	private TransformerFactory transformerFactory = null;

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	public void setDelegate(ZorgTTPXMLInputFactory delegate) {
		this.delegate = delegate;
	}

	public void setReportTo(Reporter reportTo) {
		this.reportTo = reportTo;
	}

	public void setXsltRoot(String xsltRoot) {
		this.xsltRoot = xsltRoot;
	}

	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		startValidating(tracker);
		// The count of diagnostics that validate returns is not used here; validation never blocks
		// the delegate from reading the file.
		validate(input, tracker, reportTo);
		signalDone(tracker);
		return delegate.createXMLEventReader(input, tracker);
	}

	/**
	 * Returns the number of diagnostics reported, or 1 when the check itself failed.
	 */
	protected int validate(File input, ProgressTracker tracker, Reporter reportTo) throws Exception {
		XSLTCheck inputChecker = createInputChecker();
		try {
			return inputChecker.apply(input, reportTo);
		} catch (Exception e) {
			// This failure is keyed by the full path, while XSLTCheck.report keys its diagnostics
			// by file name only.
			reportTo.found(input.getPath(), asDiagnostic(e));
			// the failed check counts as one diagnostic; reading the input continues
			return 1;
		}
	}

	/**
	 * When entryXslt is unset, the checker keeps its own default stylesheet name. When
	 * transformerFactory is unset, the checker obtains its own factory lazily.
	 */
	protected XSLTCheck createInputChecker() {
		XSLTCheck inputChecker = new XSLTCheck();
		inputChecker.setRoot(xsltRoot);
		if (entryXslt != null) {
			inputChecker.setXsltFile(entryXslt);
		}
		if (transformerFactory != null) {
			inputChecker.setTransformerFactory(transformerFactory);
		}
		return inputChecker;
	}

	private Diagnostic asDiagnostic(Exception e) {
		Diagnostic diag = new Diagnostic();
		// The fixed code PVM001 marks a check that did not run; the diagnostic has no locations.
		diag.setCode("PVM001");
		diag.setDetails("XSLT validation check not completed due to " + e.toString());
		return diag;
	}

	private void startValidating(ProgressTracker tracker) {
		if (tracker == null) {
			return;
		}
		// Progress is marked non-deterministic because the XSLT run reports no intermediate
		// progress.
		tracker.setDeterministic(false);
		tracker.setMessage(message(KEY_VALIDATING, "Validating..."));
	}

	private void signalDone(ProgressTracker tracker) {
		if (tracker == null) {
			return;
		}
		tracker.setMessage(message(KEY_DONE, "Validation complete."));
	}

	/**
	 * With a translator set, the key is always looked up and the default text is ignored.
	 */
	private String message(String key, String defaultText) {
		if (translator == null) {
			return defaultText;
		}
		return translator.getText(key);
	}

	public void setEntryXslt(String xsltFile) {
		entryXslt = xsltFile;
	}

	public void setTransformerFactory(TransformerFactory transformerFactory) {
		this.transformerFactory = transformerFactory;
	}

}
