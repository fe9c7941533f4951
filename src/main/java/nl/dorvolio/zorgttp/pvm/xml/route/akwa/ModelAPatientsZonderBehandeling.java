package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.util.List;

import org.jdom2.Element;

/**
 * The zorgtraject has not ended before the end of the quarter. Furthermore, the zorgtraject contains
 * at least one treatment before the selected period, but not in the selected period.
 */
public class ModelAPatientsZonderBehandeling extends ZorgtrajectAttributeComputation {

  @Override
  public void compute(Element zorgtraject) {
    // Zorgtrajecten that end before the quarter closes are excluded.
    if (!isZorgtrajectFinishedBeforeEndOfQuarter(zorgtraject)) {
      List<Element> allBehandelingGroepsConsultOrVerblijfsdag = getPrestaties(zorgtraject).stream()
        .filter(this::prestatieIsOneOfBehandelingGroepsConsultOrVerblijfsdag)
        .toList();
      boolean hasTreatmentBeforeQuarter = 
          allBehandelingGroepsConsultOrVerblijfsdag.stream().anyMatch(this::isPrestatieBeforeQuarter);
      boolean hasTreatmentInQuarter = 
          allBehandelingGroepsConsultOrVerblijfsdag.stream().anyMatch(this::isPrestatieInQuarter);
      // This flags a zorgtraject that had treatment earlier but none in this quarter. One that
      // never had any treatment is not flagged.
      if (hasTreatmentBeforeQuarter && !hasTreatmentInQuarter) {
        setZorgtrajectAttribute(zorgtraject, "zonderBehandeling", String.valueOf(true));
      }
    }
  }

}
