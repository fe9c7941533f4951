/*
 * Marks the zorgtraject element with openZorgtraject="true" when it started before the end of the
 * quarter and did not finish before it; otherwise the attribute is left unset.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

public class OpenZorgtraject extends ZorgtrajectAttributeComputation {

	@Override
	protected void compute(Element zorgtraject) {
		final boolean zorgtrajectStartedBeforeEndOfQuarter = isZorgtrajectStartedBeforeEndOfQuarter(zorgtraject);
		final boolean zorgtrajectFinishedBeforeEndQuarter = isZorgtrajectFinishedBeforeEndOfQuarter(zorgtraject);
		if (zorgtrajectStartedBeforeEndOfQuarter && !zorgtrajectFinishedBeforeEndQuarter) {
			setZorgtrajectAttribute(zorgtraject, "openZorgtraject", "true");
		}
	}


}
