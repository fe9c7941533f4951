/*
 * For a Zorgtraject whose einddatum lies in the quarter, sets behandelduurDagen to the days
 * between the earliest and latest treatment or group-consult Prestatie.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.jdom2.Element;

public class DurationBehandeling extends ZorgtrajectAttributeComputation {

	@Override
	public void compute(Element zorgtraject) {
		if (isInQuarter(zorgtraject, "einddatum")) {
			computeDuration(zorgtraject, getPrestaties(zorgtraject));
		}
	}

	private void computeDuration(Element zorgtraject, List<Element> prestaties) {
		// The bounds start at the extreme dates so that the first matching Prestatie becomes both
		// first and last.
		LocalDate d = LocalDate.MAX;
		LocalDate x = LocalDate.MIN;
		Element first = null;
		Element last = null;

		for (Element p:prestaties) {
			if (prestatieIsBehandelingOrGroepsConsult(p)) {
				// A Prestatie without datum gets LocalDate.MIN and so becomes the earliest.
				LocalDate w = DashboardAnnotator.getAttributeAsLocalDate(p, "datum");
				if (w.isBefore(d)) {
					d = w;
					first = p;
				}
				if (w.isAfter(x)) {
					x = w;
					last = p;
				}
			}
		}

		if (first != null && last != null) {
			long days = 1;
			// When all dates are equal, first stays the same element as last and the result is 1.
			// Example: dates on the 3rd and the 10th give 7, and consecutive days also give 1.
			if (first != last) {
				days = ChronoUnit.DAYS.between(d, x);
			}
			setZorgtrajectAttribute(zorgtraject, "behandelduurDagen", String.valueOf(days));
		}
	}

}
