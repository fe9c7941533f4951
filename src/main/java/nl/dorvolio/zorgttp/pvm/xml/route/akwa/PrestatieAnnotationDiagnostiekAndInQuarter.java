/*
 * For each prestatie in the quarter, sets inKwartaal="true" and isDiagnostiek in the pvm
 * namespace; other prestaties get neither attribute.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

public class PrestatieAnnotationDiagnostiekAndInQuarter extends ZorgtrajectAttributeComputation {
	@Override
	public void compute(Element zorgtraject) {
		for (Element p : getPrestaties(zorgtraject)) {
			if (isPrestatieInQuarter(p)) {
				p.setAttribute("inKwartaal", "true", info.pvmNamespace);
				p.setAttribute("isDiagnostiek", prestatieIsDiagnostiek(p) ? "true" : "false", info.pvmNamespace);
			}
		}
	}
}
