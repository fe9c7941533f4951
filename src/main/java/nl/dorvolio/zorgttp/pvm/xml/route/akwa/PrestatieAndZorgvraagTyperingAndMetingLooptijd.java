/*
 * Sets buitenLooptijd to "true" or "false", in the pvm namespace, on every prestatie,
 * zorgvraagtypering and meting of the zorgtraject, and on each primary diagnosis that has a datum
 * attribute, as decided by isOutsideLooptijdZorgtraject.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

public class PrestatieAndZorgvraagTyperingAndMetingLooptijd extends ZorgtrajectAttributeComputation {
	/**
	 * Overridden so that no zorgtraject is skipped.
	 */
	@Override
	public boolean shouldCompute(Element z) {
		// always compute
		return true;
	}

	@Override
	public void compute(Element zorgtraject) {
		for (Element p : getPrestaties(zorgtraject)) {
			computeLooptijd(zorgtraject, p);
		}
		for (Element z : getZorgvraagTyperingen(zorgtraject)) {
			computeLooptijd(zorgtraject, z);
		}
		for (Element m : getMetingen(zorgtraject)) {
			computeLooptijd(zorgtraject, m);
		}
		for (Element d : getPrimaryDiagnoses(zorgtraject)) {
			if (isPresentZorgtrajectAttribute(d, "datum")) {
				computeLooptijd(zorgtraject, d);
			}
		}
	}

	private void computeLooptijd(Element zorgtraject, Element p) {
		String value = "false";
		if (isOutsideLooptijdZorgtraject(zorgtraject, p)) {
			value = "true";
		}
		p.setAttribute("buitenLooptijd", value, info.pvmNamespace);
	}
}
