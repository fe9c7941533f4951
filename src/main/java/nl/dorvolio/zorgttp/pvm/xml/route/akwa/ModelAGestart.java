package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

/**
 * Is in deze quarter een nieuw zorgtraject gestart
 *
 */
public class ModelAGestart extends ZorgtrajectAttributeComputation {

  @Override
  public void compute(Element zorgtraject) {

    // The quarter test is done on the zorgtraject itself.
    if (isZorgtrajectInQuarter(zorgtraject)) {
      setZorgtrajectAttribute(zorgtraject, "gestart", "true");
    }
  }

}
