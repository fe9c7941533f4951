package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;

import org.jdom2.Element;

/**
 * Sets "wachtOpBehandeling" when the zorgtraject has a diagnose on or before the end of the
 * quarter, no behandeling on or after the earliest such diagnose within that bound, and no
 * einddatum before the end of the quarter.
 */
public class ModelAWaitingForBehandeling extends ZorgtrajectAttributeComputation {
	@Override
	public void compute(Element zorgtraject) {
		boolean isDiagnose = false;
		boolean hasBehandeling = false;
		// LocalDate.MAX stays only when no diagnose qualifies; then isDiagnose is false, so the
		// behandeling search cannot set the attribute.
		LocalDate firstDagnoseDate = LocalDate.MAX;

		boolean endDateIsBeforeEndOfQuarter = isPresentZorgtrajectAttribute(zorgtraject, "einddatum")
				&& isBeforeEndOfQuarter(zorgtraject, "einddatum");

		// op zoek naar of er een diagnosis zit in/voor dit kwartaal voor dit zorgtraject
		ArrayList<Element> diagnosesBeforeEndOfQuarter = new ArrayList<>();
		for (Element p : getPrestaties(zorgtraject)) {
			PrestatieInfo diagnose = getDiagnoseForPrestatie(p);
			if (diagnose != null && isPrestatieBeforeEndOfQuarter(p)) {
				isDiagnose = true;
				diagnosesBeforeEndOfQuarter.add(p);
			}
		}

		// bepaal de eerste diagnose datum van de diagnosis die in/voor dit kwartaal valt
		if (!diagnosesBeforeEndOfQuarter.isEmpty()) {
			// The list is non-empty here, so min always finds an element and orElse(null) is never
			// used.
			Element firstDiagnose = diagnosesBeforeEndOfQuarter
					.stream().min(Comparator.comparing(x -> DashboardAnnotator.getAttributeAsLocalDate(x, "datum")))
					.orElse(null);
			firstDagnoseDate = DashboardAnnotator.getAttributeAsLocalDate(firstDiagnose, "datum");
		}

		// op zoek naar een behandeling die valt op/na de eerste diagnose en die
		// behandeling moest plaats vinden in/voor dit kwartaal
		for (Element p : getPrestaties(zorgtraject)) {
			if (prestatieIsOneOfBehandelingGroepsConsultOrVerblijfsdag(p)) {
				// The bound is inclusive: a behandeling on the same day as the first diagnose
				// counts as started treatment.
				if (behandelingDateIsOnOrAfterDiagnoseDateAndInQuarter(p, firstDagnoseDate)) {
					hasBehandeling = true;
					break;
				}
			}
		}

		// A zorgtraject closed before the end of the quarter is not waiting, whatever its
		// prestaties show.
		if (isDiagnose && !hasBehandeling && !endDateIsBeforeEndOfQuarter) {
			setZorgtrajectAttribute(zorgtraject, "wachtOpBehandeling", "true");
		}
	}

	private boolean behandelingDateIsOnOrAfterDiagnoseDateAndInQuarter(Element p, LocalDate firstDagnoseDate) {
		LocalDate behandelingDate = DashboardAnnotator.getAttributeAsLocalDate(p, "datum");
		// Equivalent to !isBefore; written out so the same-day case is explicit.
		boolean behandelingIsOnOrAfterDiagnoseDate = behandelingDate.isAfter(firstDagnoseDate)
				|| behandelingDate.isEqual(firstDagnoseDate);
		return behandelingIsOnOrAfterDiagnoseDate && isPrestatieBeforeEndOfQuarter(p);
	}
}
