package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import static nl.dorvolio.zorgttp.pvm.xml.route.akwa.ImportAnoniemXmlConstants.BEGINDATUM_ATTRIBUTE_NAME;
import static nl.dorvolio.zorgttp.pvm.xml.route.akwa.ImportAnoniemXmlConstants.PRESTATIE_DATUM_ATTRIBUTE_NAME;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.jdom2.Element;

/**
 * Bereken het aantal dagen tussen de start van het zorgtraject en de eerste
 * diagnostiek-prestatie, als die in het kwartaal valt.
 *
 */
public class DurationDiagnostiek extends ZorgtrajectAttributeComputation {

   @Override
    public void compute(Element zorgtraject) {
        /**
         * Start the count at the begindatum of the zorgtraject
         */
        LocalDate care0 = DashboardAnnotator.getAttributeAsLocalDate(zorgtraject, BEGINDATUM_ATTRIBUTE_NAME);
        /**
         * Find the first diagnostisch prestatie in the quarter, and, if present, compute
         * time between the begindatum and that prestatie.
         */
        LocalDate markerDate = findEarliestDiagnostiek(care0, getPrestaties(zorgtraject));
        // This method returns null when no diagnostiek falls in the quarter. In that case no
        // attribute is written.
        if (markerDate != null) {
          // The count is in whole days from the begindatum. For example, a begindatum of 1 January
          // and a diagnostiek on 15 January give 14.
          setZorgtrajectAttribute(zorgtraject, "wachttijdTotDiagnostiekDagen", String.valueOf(ChronoUnit.DAYS.between(care0, markerDate)));
        }
    }

  private LocalDate findEarliestDiagnostiek(LocalDate care0, List<Element> prestaties) {
    LocalDate d = LocalDate.MAX;
    Element diagnostiek = null;
    for (Element p : prestaties) {
      if (prestatieIsDiagnostiek(p)) {
        LocalDate w = DashboardAnnotator.getAttributeAsLocalDate(p, PRESTATIE_DATUM_ATTRIBUTE_NAME);
        if (w.isBefore(d) && !w.isBefore(care0)) {
          d = w;
          diagnostiek = p;
        }
      }
    }
    // Only the earliest diagnostiek on or after care0 is tested against the quarter. If that one
    // lies outside the quarter, the result is null, even when a later diagnostiek is inside it.
    return isInQuarter(diagnostiek, PRESTATIE_DATUM_ATTRIBUTE_NAME) ? d : null;
  }
}
