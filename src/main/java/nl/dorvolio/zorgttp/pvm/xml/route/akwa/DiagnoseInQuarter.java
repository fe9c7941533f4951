/*
 * Walks the element and all its descendants, and gives every Primair element that has a datum
 * attribute a pvm:inKwartaal flag for the document quarter.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

public class DiagnoseInQuarter extends ZorgtrajectAttributeComputation {

	@Override
	public void compute(Element element) {
		if ("Primair".equals(element.getName()) && isPresentZorgtrajectAttribute(element, "datum")) {
			boolean inQuarter = isInQuarter(element, "datum");
			element.setAttribute("inKwartaal", String.valueOf(inQuarter), info.pvmNamespace);
		}
		for (Element c:element.getChildren()) {
			compute(c);
		}
	}

}
