package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import static nl.dorvolio.zorgttp.pvm.xml.route.akwa.ImportAnoniemXmlConstants.BEGINDATUM_ATTRIBUTE_NAME;
import static nl.dorvolio.zorgttp.pvm.xml.route.akwa.ImportAnoniemXmlConstants.PRESTATIE_DATUM_ATTRIBUTE_NAME;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.Predicate;

import org.jdom2.Element;

/**
 * Bereken het aantal dagen tussen de eerste diagnostiek en de eerste
 * behandeling, waarbij beide niet voor de begindatum van het zorgtraject
 * liggen, en de behandeling valt in het kwartaal waarvoor de dashboard-xml is
 * gegenereerd.
 *
 */
public class DurationBetweenDiagnostiekAndBehandeling extends ZorgtrajectAttributeComputation {

  @Override
  public void compute(Element zorgtraject) {
    /**
     * Start the count at the begindatum of the zorgtraject
     */
    LocalDate care0 = DashboardAnnotator.getAttributeAsLocalDate(zorgtraject, BEGINDATUM_ATTRIBUTE_NAME);
    /**
     * We zoeken eerst naar de eerste prestatie die diagnostisch is.
     */
    LocalDate startDiagnoseDate = findEarliestDiagnostiek(care0, getPrestaties(zorgtraject));
    /**
     * En dan de eerste behandeling.
     */
    if (startDiagnoseDate != null) {
      // The behandeling search also starts at care0, so a behandeling before the zorgtraject's
      // begindatum is never the marker date.
      LocalDate markerDate = findEarliestBehandeling(care0, getPrestaties(zorgtraject));
      // If no behandeling qualifies, the helper returns LocalDate.MAX rather than null, and the
      // quarter check is what decides in that case.
      if (null != markerDate
          && info.isInQuarter(markerDate)
          && firstDiagnosisIsOnOrBeforeMarkerDate(startDiagnoseDate, markerDate)) {
        // This is zero when the diagnostiek and the behandeling fall on the same day. For example,
        // a diagnostiek on 1 March and a behandeling on 11 March give 10.
        long ttaDays = ChronoUnit.DAYS.between(startDiagnoseDate, markerDate);
        setZorgtrajectAttribute(zorgtraject, "wachttijdTotBehandelingDagen", String.valueOf(ttaDays));
      }
    }
  }

  /**
   * The bounds are inclusive, so a diagnostiek and a behandeling on the same date still count.
   */
  private boolean firstDiagnosisIsOnOrBeforeMarkerDate(LocalDate startDiagnoseDate, LocalDate markerDate) {
    return (startDiagnoseDate.isBefore(markerDate) || startDiagnoseDate.isEqual(markerDate));
  }

  /**
   * Returns the earliest date, on or after care0, of a prestatie that matches the condition. If
   * none matches, it returns LocalDate.MAX and never null.
   */
  private LocalDate findEarliestPrestatie(LocalDate care0, List<Element> prestaties, Predicate<? super Element> condition) {
    LocalDate d = LocalDate.MAX;
    for (Element p : prestaties) {
      if (condition.test(p)) {
        LocalDate w = DashboardAnnotator.getAttributeAsLocalDate(p, PRESTATIE_DATUM_ATTRIBUTE_NAME);
        // Dates before care0 are skipped. Ties keep the first date found, because the comparison
        // is strict.
        if (w.isBefore(d) && !w.isBefore(care0)) {
          d = w;
        }
      }
    }
    return d;
  }

  private LocalDate findEarliestBehandeling(LocalDate care0, List<Element> prestaties) {
    return findEarliestPrestatie(care0, prestaties, this::prestatieIsOneOfBehandelingGroepsConsultOrVerblijfsdag);
  }

  private LocalDate findEarliestDiagnostiek(LocalDate care0, List<Element> prestaties) {
    return findEarliestPrestatie(care0, prestaties, this::prestatieIsDiagnostiek);
  }
}
