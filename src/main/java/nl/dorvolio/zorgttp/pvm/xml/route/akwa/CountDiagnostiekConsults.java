/*
 * Counts the prestaties that have a diagnose, dated on or before the zorgtraject's earliest
 * behandeling, groepsconsult or verblijfsdag prestatie. The count is stored as
 * diagnostiekConsulten, but only when that earliest prestatie is in the quarter.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;

import org.jdom2.Element;

public class CountDiagnostiekConsults extends ZorgtrajectAttributeComputation {
    @Override
    public void compute(Element zorgtraject) {
        Element earliestBehandeling = findEarliestBehandeling(getPrestaties(zorgtraject));
        boolean found = earliestBehandeling != null;
        if (found) {
            // Without an earliest prestatie in the quarter, no attribute is set.
            if (isInQuarter(earliestBehandeling, "datum")) {
                int count = 0;
                LocalDate markerDate = DashboardAnnotator.getAttributeAsLocalDate(earliestBehandeling, "datum");
                for (Element p : getPrestaties(zorgtraject)) {
                    LocalDate w = DashboardAnnotator.getAttributeAsLocalDate(p, "datum");
                    PrestatieInfo diag = getDiagnoseForPrestatie(p);
                    // The comparison includes the marker day itself. With the marker on day 10 and
                    // diagnose prestaties on days 1, 10 and 15, the count is 2.
                    if (diag != null && !w.isAfter(markerDate)) {
                        count++;
                    }
                }
                setZorgtrajectAttribute(zorgtraject, "diagnostiekConsulten", String.valueOf(count));
            }
        }
    }

    /**
     * Returns null when no prestatie is a behandeling, groepsconsult or verblijfsdag, which
     * compute treats as nothing to count.
     */
    private Element findEarliestBehandeling(List<Element> prestaties) {
        return prestaties.stream()
                .filter(this::prestatieIsOneOfBehandelingGroepsConsultOrVerblijfsdag)
                .min(Comparator.comparing(x -> DashboardAnnotator.getAttributeAsLocalDate(x, "datum")))
                .orElse(null);
    }

}
