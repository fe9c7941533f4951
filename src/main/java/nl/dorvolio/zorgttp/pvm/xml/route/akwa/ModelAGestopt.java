/*
 * Marks a zorgtraject gestopt=true when its einddatum falls in the quarter being reported on.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import static nl.dorvolio.zorgttp.pvm.xml.route.akwa.ImportAnoniemXmlConstants.EINDDATUM_ATTRIBUTE_NAME;

import org.jdom2.Element;

/**
 * Is in deze quarter een zorgtraject beeindigd
 *
 */
public class ModelAGestopt extends ZorgtrajectAttributeComputation {

  @Override
  public void compute(Element zorgtraject) {
    // Nothing is written otherwise, so the attribute is absent rather than false.
    if (info.isInQuarter(DashboardAnnotator.getAttributeAsLocalDate(zorgtraject, EINDDATUM_ATTRIBUTE_NAME))) {
      setZorgtrajectAttribute(zorgtraject, "gestopt", "true");
    }
  }

}
