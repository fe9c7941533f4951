/*
 * Sets metBehandeling=true when any prestatie in the quarter is a behandeling, groepsconsult or
 * verblijfsdag.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

/**
 * Er is in de kwartaal een behandeling.
 */
public class ModelAMetBehandeling extends ZorgtrajectAttributeComputation {

    @Override
    public void compute(Element zorgtraject) {
        for (Element p : getPrestaties(zorgtraject)) {
            // With no matching prestatie the attribute is left unset rather than written as false.
            if (isPrestatieInQuarter(p) && prestatieIsOneOfBehandelingGroepsConsultOrVerblijfsdag(p)) {
                setZorgtrajectAttribute(zorgtraject, "metBehandeling", "true");
            }
        }
    }
}
