/*
 * Adds dashboard attributes in the pvm namespace to an AKWA JDOM document, and each step builds
 * its own DocumentContentsInfo to find the Zorgaanbieder element and the quarter. Most methods do
 * nothing further when no Zorgaanbieder is found; annotateAnnotationVersion is the exception.
 * Quarter flags come from comparing ISO date attributes with the three months starting at
 * begindatum_aangeleverde_periode. Elements that count for the quarter are passed to a
 * GroupFeedback callback, keyed by their own groep_code or their parent Zorgtraject's. reportGroup
 * skips elements without groep_code, so addDefaultToMissingGroupCode has to run before the quarter
 * methods if those elements are to be counted.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.IllegalAddException;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Annotate AKWA data to support inquiring in a dashboard.
 *
 * The PvM documents are annotated with a PvM namespace and information for dashboards
 * - the name of the group for a Zorgtraject / Meting
 * - indication if the Zorgtraject / Meting is in the correct quarter
 * - indication if the diagnose code maps to a diagnose group (if available)
 * - indication of the number of metingen / zorgtraject per group
 *
 */

public class DashboardAnnotator {

	private static final Logger LOGGER = LoggerFactory.getLogger(DashboardAnnotator.class);

	public DashboardAnnotator() {}

	/**
	 * Writes pvm:einddatumInKwartaal only as "false" and writes nothing when the period end is
	 * inside the quarter; a missing einddatum_aangeleverde_periode becomes LocalDate.MIN, which
	 * lies before the quarter, so the flag is set.
	 */
	void annotateAanleverPeriode(Document input) {
		DocumentContentsInfo info = new DocumentContentsInfo(input);
		if (info.isValidDocument()) {
			LocalDate eindePeriode = getAttributeAsLocalDate(input.getRootElement(), "einddatum_aangeleverde_periode");
			if (!info.isInQuarter(eindePeriode)) {
				input.getRootElement().setAttribute("einddatumInKwartaal", "false", info.pvmNamespace);
			}
		}
	}

	/**
	 * Thresholds are written as decimal strings on the root; a document without Zorgaanbieder only
	 * gets a log line.
	 */
	void annotateThresholdsValues(Document input, int zorgtrajectThreshold, int metingThreshold) {
		DocumentContentsInfo info = new DocumentContentsInfo(input);
		if (info.isValidDocument()) {
			input.getRootElement().setAttribute("zorgtrajectDrempel", String.valueOf(zorgtrajectThreshold), info.pvmNamespace);
			input.getRootElement().setAttribute("metingDrempel", String.valueOf(metingThreshold), info.pvmNamespace);
		} else {
			Element root = input.getRootElement();
			LOGGER.info("{}, root: {}, ns: {}", info, root!=null?root.getName():"null", root!=null?root.getNamespace():"null root");
		}
	}

	/**
	 * Every computation receives the same info and prestatie table before any Zorgtraject is
	 * visited.
	 */
	void annotateZorgtrajecten(Document input, List<ZorgtrajectAttributeComputation> computations, PrestatieData prestaties) {
		DocumentContentsInfo info = new DocumentContentsInfo(input);
		if (info.isValidDocument()) {
			computations.forEach( c -> {
				c.setInfo(info);
				c.setPrestatieTabel(prestaties);
			});
			// Only direct Zorgtraject children of Zorgaanbieder are visited, and all computations
			// run on one traject, in list order, before the next traject.
			for (Element t:info.zorgaanbieder.getChildren("Zorgtraject", info.akwaNamespace)) {
				for (ZorgtrajectAttributeComputation c: computations) {
					c.computeWhenApplicable(t);
				}
			}

		}
	}

	public void annotateAddGroupToDiagnoseCode(Document input, DiagnoseData diagnoseCodes, String defaultValue) {
		// Returns before a DocumentContentsInfo is built, so in this case the pvm prefix is not
		// declared on the root either.
		if (diagnoseCodes == null || diagnoseCodes.isEmpty()) {
			LOGGER.debug("No diagnose code - group data available, not annotating pvm:diagnoseGroep");
			return;
		}

		DocumentContentsInfo info = new DocumentContentsInfo(input);
		if (info.isValidDocument()) {
			// The recursion starts at Zorgaanbieder, so the root element itself is never given a
			// group.
			long n = addDiagnoseGroup(info.zorgaanbieder, info, diagnoseCodes, defaultValue);
			LOGGER.info("Added pvm:diagnoseGroep for {} diagnose_code-attributes", n);
		}
	}

	/**
	 * Walks the whole subtree from t and returns how many elements got pvm:diagnoseGroep. A code
	 * missing from the table gets defaultValue; when that is null, no attribute is set.
	 */
	private long addDiagnoseGroup(Element t, DocumentContentsInfo info, DiagnoseData diagnoseCodes, String defaultValue) {
		// Example: with defaultValue "Onbekend", a code found in the table gets its group, an
		// unlisted code gets "Onbekend", and both add 1 to n.
		String dc = t.getAttributeValue("cl_d5_diagnose_code");
		long n = 0;
		if (dc != null) {
			String g = defaultValue;
			// The lookup trims and lower-cases the code, so " F32 " matches a table entry whose
			// code is "f32".
			DiagnoseInfo d = diagnoseCodes.getItemForCode(dc);
			if (d != null) {
				g = d.getGroep();
			}
			if (g != null) {
				t.setAttribute("diagnoseGroep", g, info.pvmNamespace);
				n++;
			}
		}
		for (Element c:t.getChildren()) {
			n +=addDiagnoseGroup(c, info, diagnoseCodes, defaultValue);
		}
		return n;
	}

	void annotateZorgtrajectQuarter(Document input, GroupFeedback feedback) {
		// The begindatum pass reports no feedback, so each Zorgtraject is reported at most once,
		// by the einddatum pass below.
		qualifyDateAttributeInQuarter(input, "Zorgtraject", "begindatum", "inKwartaal", false, null);
		// This pass is optional, so a Zorgtraject without einddatum still reaches reportGroup,
		// where trajectCountsForQuarter decides whether it counts.
		qualifyDateAttributeInQuarter(input, "Zorgtraject", "einddatum", "einddatumInKwartaal", true, feedback);
	}

	void annotateMetingQuarter(Document input, GroupFeedback feedback) {
		// This handles Meting elements directly under Zorgaanbieder; the loop below handles Meting
		// nested in a Zorgtraject, which is reported under the parent traject's groep_code.
		qualifyDateAttributeInQuarter(input, "Meting", "datum", "inKwartaal", false, feedback);

		DocumentContentsInfo info = new DocumentContentsInfo(input);
		if (info.isValidDocument()) {
			for (Element r:info.zorgaanbieder.getChildren("Zorgtraject", info.akwaNamespace)) {
				qualifyDateAttributeInQuarter(info, r, "Meting", "datum", "inKwartaal", false, feedback);
			}
		}
	}

	/**
	 * Annotate whether zorgvraagtypering is in the quarter.
	 * No group feedback is reported for it.
	 */
	public void annotateZorgvraagTyperingQuarter(Document input) {
		DocumentContentsInfo info = new DocumentContentsInfo(input);
		if (info.isValidDocument()) {
			// Only Zorgvraagtypering inside a Zorgtraject is checked. Because feedback is null,
			// reportGroup does nothing here.
			for (Element r:info.zorgaanbieder.getChildren("Zorgtraject", info.akwaNamespace)) {
				qualifyDateAttributeInQuarter(info, r, "Zorgvraagtypering", "datum", "inKwartaal", false, null);
			}
		}
	}

	public void insertGroepElements(Document input, List<OrganisatieGroep> groups) {
		DocumentContentsInfo info = new DocumentContentsInfo(input);
		if (info.isValidDocument()) {
			for (OrganisatieGroep g: groups) {
				// The group code becomes the element text, and the three counts become pvm
				// attributes.
				Element groep = new Element("Groep", info.pvmNamespace);
				groep.addContent(g.getCode());
				groep.setAttribute("metingen", String.valueOf(g.getMetingenCount()), info.pvmNamespace);
				groep.setAttribute("zorgtrajecten", String.valueOf(g.getZorgtrajectenCount()), info.pvmNamespace);
				groep.setAttribute("afgeslotenZorgtrajecten", String.valueOf(g.getClosedZorgtrajectenCount()), info.pvmNamespace);
				// Inserting at index 0 places every Groep before the rest of Zorgaanbieder's
				// content, in reverse list order: [A, B] ends up as B, A.
				info.zorgaanbieder.addContent(0, groep);
			}
		}
	}

	public void annotateBehandelingMinutes(Document input, PrestatieData behandelingen) {
		DocumentContentsInfo info = new DocumentContentsInfo(input);
		if (info.isValidDocument()) {
			setBehandelMinutenForZorgtrajecten(behandelingen, info);
		}
	}

	private void setBehandelMinutenForZorgtrajecten(PrestatieData behandelingen, DocumentContentsInfo info) {
		for (Element t:info.zorgaanbieder.getChildren("Zorgtraject", info.akwaNamespace)) {
			// A Zorgtraject without einddatum gets LocalDate.MIN, which is outside the quarter, so
			// its Prestaties are skipped.
			if (info.isInQuarter(getAttributeAsLocalDate(t, "einddatum"))) {
				for (Element p:t.getChildren("Prestatie", info.akwaNamespace)) {
					PrestatieInfo behandeling = behandelingen.getPrestatieTypeWithCode(ZorgtrajectAttributeComputation.getCodeFromPrestatieElement(p));
					// Unknown codes and prestatie types other than individual or group consults
					// are left without behandelMinuten.
					if (behandeling != null && (behandeling.isIndividueelConsult() || behandeling.isGroepsconsult())) {
						p.setAttribute("behandelMinuten", behandeling.getRoundedDurationInMinutesAsString(), info.pvmNamespace);
					}
				}
			}
		}
	}

	/**
	 * Every DocumentContentsInfo construction calls this, and the namespace is returned even when
	 * the declaration fails, so attributes always use this URI.
	 */
	static Namespace getAndDeclarePVMNamespace(Element root) {
		Namespace pvmNamespace = Namespace.getNamespace("pvm", "http://zorgttp.nl/pvm/akwa/4.0.0");
		try {
			root.addNamespaceDeclaration(pvmNamespace);
		} catch (IllegalAddException e) { /* Conflicting declaration for the prefix, ignored */ }
		return pvmNamespace;
	}

	/**
	 * Returns the LocalDate.MIN sentinel for a null element or a missing attribute, which callers
	 * treat as before any quarter; a value that is not ISO yyyy-MM-dd makes LocalDate.parse throw
	 * DateTimeParseException.
	 */
	static LocalDate getAttributeAsLocalDate(Element t, String attribute) {
		Attribute v = t==null?null:t.getAttribute(attribute);
		if (v!=null) {
			return LocalDate.parse(v.getValue());
		}
		return LocalDate.MIN;

	}

	private static void qualifyDateAttributeInQuarter(Document input, String elementName, String dateAttributeName, String inQuarterAttributeName, boolean optional, GroupFeedback feedback) {
		DocumentContentsInfo info = new DocumentContentsInfo(input);
		if (info.isValidDocument()) {
			qualifyDateAttributeInQuarter(info, info.zorgaanbieder, elementName, dateAttributeName, inQuarterAttributeName, optional, feedback);
		}
	}

	/**
	 * Elements without the date attribute are skipped unless optional is true. Optional ones
	 * without a date get no attribute but are still reported with flag false.
	 */
	private static void qualifyDateAttributeInQuarter(DocumentContentsInfo info, Element root, String elementName, String dateAttributeName, String inQuarterAttributeName, boolean optional, GroupFeedback feedback) {
		if (info.isValidDocument()) {
			// getChildren returns only direct children in the AKWA namespace, so deeper elements
			// need another call with a different root.
			for (Element t:root.getChildren(elementName, info.akwaNamespace)) {
				if (t.getAttribute(dateAttributeName) != null || optional) {
					boolean inQuarter = false;
					if (t.getAttribute(dateAttributeName) != null) {
						LocalDate date = getAttributeAsLocalDate(t, dateAttributeName);
						inQuarter = info.isInQuarter(date);
						t.setAttribute(inQuarterAttributeName, String.valueOf(inQuarter), info.pvmNamespace);
					}
					reportGroup(t, feedback, inQuarter, info);
				}
			}
		}
	}

	private static void reportGroup(Element e, GroupFeedback feedback, boolean flag, DocumentContentsInfo info) {
		Element groupSource = e;
		// e always has a parent here, because it was found as a child of root; for nested elements
		// the group comes from the enclosing Zorgtraject.
		if (e.getParentElement().getName().equals("Zorgtraject")) {
			groupSource = e.getParentElement();
		}
		// For a Zorgtraject the passed flag is ignored, so a traject without einddatum still
		// counts if it has a begindatum.
		boolean inQuarter = "Zorgtraject".equalsIgnoreCase(e.getName())?trajectCountsForQuarter(e, info):flag;
		if (inQuarter && feedback != null && groupSource.getAttribute("groep_code") != null) {
			feedback.found(groupSource.getAttributeValue("groep_code"), e, info);
		}
	}

	/**
	 * Iff the traject has a start date, and either has no end date or an end date that is not before the
	 * start of the quarter, return true.
	 * @param e Element with Zorgtraject
	 * @param info Data from the document which is being worked on.
	 * @return true iff the Zorgtraject counts for the quarter.
	 */
	private static boolean trajectCountsForQuarter(Element e, DocumentContentsInfo info) {
		boolean hasStartDate = e.getAttribute("begindatum") != null;
		boolean hasEndDate = e.getAttribute("einddatum") != null;
		// Example: an einddatum one day before the quarter start is excluded, while one after the
		// quarter end still counts, because only "before" is tested.
		boolean endDateIsInOrAfterQuarter = hasEndDate && !info.isBeforeQuarter(getAttributeAsLocalDate(e, "einddatum"));
		return hasStartDate && (!hasEndDate || endDateIsInOrAfterQuarter);
	}

	public void addDefaultToMissingGroupCode(Document input, String defaultGroupCode) {
		// With one argument, isNoneBlank is true only for a string that is non-null and not empty
		// or whitespace, so a blank default leaves the document unchanged.
		if (StringUtils.isNoneBlank(defaultGroupCode)) {
			DocumentContentsInfo info = new DocumentContentsInfo(input);
			if (info.isValidDocument()) {
				List<Element> l = new LinkedList<>(info.zorgaanbieder.getChildren("Zorgtraject", info.akwaNamespace));
				// Only direct children are collected; a Meting nested in a Zorgtraject keeps a
				// blank code but is reported under its parent's code anyway.
				l.addAll(info.zorgaanbieder.getChildren("Meting", info.akwaNamespace));
				for (Element e: l) {
					if (StringUtils.isBlank(e.getAttributeValue("groep_code"))) {
						// The attribute is set in no namespace, which is where reportGroup reads
						// groep_code.
						e.setAttribute("groep_code", defaultGroupCode);
					}
				}
			}
		}
	}

	public void annotateAnnotationVersion(Document input, String annotationVersion, PeriodVerifier periodVerifier) throws DocumentHeaderPeriodException {
		// This is the only constructor call with a verifier, so DocumentHeaderPeriodException can
		// stop the method before anything is written. No Zorgaanbieder is required here.
		DocumentContentsInfo info = new DocumentContentsInfo(input, periodVerifier);
		if (info.pvmNamespace != null && input.getRootElement() != null && StringUtils.isNoneBlank(annotationVersion)) {
			input.getRootElement().setAttribute("annotationVersion", annotationVersion, info.pvmNamespace);
		} else {
			LOGGER.warn("Not annotating version '{}' in the document", annotationVersion);
		}
	}

	/**
	 * Called with the group code, the counted Zorgtraject or Meting element, and the current
	 * document info.
	 */
	interface GroupFeedback {
		void found(String groepCode, Element e, DocumentContentsInfo info);
	}

}
