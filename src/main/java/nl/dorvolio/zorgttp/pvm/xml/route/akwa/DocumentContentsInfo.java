/*
 * Holds the context of one document: the namespace of the AKWA elements, the pvm namespace, the
 * Zorgaanbieder element and the quarter start. Building it declares the pvm prefix on the root.
 * Zorgaanbieder is looked up first in the root's namespace and then in each namespace in scope; if
 * none is found it stays null and the document is invalid. The quarter runs for three calendar
 * months from begindatum_aangeleverde_periode, including the start and excluding the end.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.time.LocalDate;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DocumentContentsInfo {

	final Namespace akwaNamespace;
	final Namespace pvmNamespace;
	final Element zorgaanbieder;
	final LocalDate startOfQuarter;

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentContentsInfo.class);

	public DocumentContentsInfo(Document input, PeriodVerifier periodVerifier) throws DocumentHeaderPeriodException {
		this(input);
		if (periodVerifier != null) {
			// A missing einddatum_aangeleverde_periode is passed to the verifier as LocalDate.MIN.
			periodVerifier.verify(startOfQuarter, DashboardAnnotator.getAttributeAsLocalDate(input.getRootElement(), "einddatum_aangeleverde_periode"));
		} else {
			LOGGER.warn("No period verification - intentionally disabled?");
		}
	}

	public DocumentContentsInfo(Document input) {
		Element root = input.getRootElement();
		Namespace nsRoot = root.getNamespace();
		pvmNamespace = DashboardAnnotator.getAndDeclarePVMNamespace(root);
		Element z = root.getChild("Zorgaanbieder", nsRoot);
		if (z == null) { // Probably a namespace issue, so try to find one with the correct namespace...
			for (Namespace ns:root.getNamespacesInScope()) {
				z = root.getChild("Zorgaanbieder", ns);
				if (z != null) {
					// The namespace that found Zorgaanbieder becomes akwaNamespace, so all later
					// child lookups use it.
					nsRoot = ns;
					break;
				}
				LOGGER.info("No Zorgaanbieder element for namespace {}", ns);
			}
		}
		akwaNamespace = nsRoot;
		zorgaanbieder = z;
		// A missing begindatum_aangeleverde_periode gives LocalDate.MIN, so only dates in the
		// first three months after MIN would count as in the quarter.
		startOfQuarter = DashboardAnnotator.getAttributeAsLocalDate(input.getRootElement(), "begindatum_aangeleverde_periode");
	}

	public boolean isValidDocument() {
		return zorgaanbieder != null; }

	public boolean isInQuarter(LocalDate date) {
		// Example: with a start on the 1st of month 4, dates up to but not including the 1st of
		// month 7 are in the quarter.
		return !date.isBefore(startOfQuarter) && date.isBefore(startOfQuarter.plusMonths(3));
	}

	public boolean isBeforeQuarter(LocalDate date) {
		return date.isBefore(startOfQuarter);
	}

	@Override
	public String toString() {
		return "DocumentContentsInfo{" +
				"akwaNamespace=" + akwaNamespace +
				", zorgaanbieder=" + zorgaanbieder +
				", startOfQuarter=" + startOfQuarter +
				'}';
	}
}
