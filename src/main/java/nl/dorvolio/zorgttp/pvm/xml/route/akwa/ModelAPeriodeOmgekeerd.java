/*
 * Flags periodeOmgekeerd=true on a zorgtraject whose einddatum lies before its begindatum.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import static nl.dorvolio.zorgttp.pvm.xml.route.akwa.ImportAnoniemXmlConstants.BEGINDATUM_ATTRIBUTE_NAME;
import static nl.dorvolio.zorgttp.pvm.xml.route.akwa.ImportAnoniemXmlConstants.EINDDATUM_ATTRIBUTE_NAME;

import java.time.LocalDate;

import org.jdom2.Element;

/**
 * De einddatum ligt voor de begin datum.
 */
public class ModelAPeriodeOmgekeerd extends ZorgtrajectAttributeComputation {

  @Override
  public boolean shouldCompute(Element zorgtraject) {
    // Returns true for every zorgtraject, so none is excluded from this check.
    return true;
  }

    @Override
    public void compute(Element zorgtraject) {
      LocalDate end = DashboardAnnotator.getAttributeAsLocalDate(zorgtraject, EINDDATUM_ATTRIBUTE_NAME);
      LocalDate start = DashboardAnnotator.getAttributeAsLocalDate(zorgtraject, BEGINDATUM_ATTRIBUTE_NAME);
      // LocalDate.MIN is treated as no einddatum and would otherwise always precede start; an
      // einddatum one day before begindatum is flagged, equal dates are not.
      if ((end != LocalDate.MIN) && end.isBefore(start)) {
        setZorgtrajectAttribute(zorgtraject, "periodeOmgekeerd", "true");
      }
    }
}
