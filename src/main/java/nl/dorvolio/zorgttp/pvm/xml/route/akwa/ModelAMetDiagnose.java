/*
 * Sets metDiagnose=true when any prestatie with a diagnose, found through getDiagnoseForPrestatie,
 * is dated in the quarter.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

/**
 * Zijn er prestaties van categorie diagnose in het kwartaal.
 */
public class ModelAMetDiagnose extends ZorgtrajectAttributeComputation {

    @Override
    public void compute(Element zorgtraject) {
        for (Element p : getPrestaties(zorgtraject)) {
            // A null result skips the prestatie, whatever its date.
            PrestatieInfo diagnose = getDiagnoseForPrestatie(p);
            if (diagnose != null) {
                if (isPrestatieInQuarter(p)) {
                    setZorgtrajectAttribute(zorgtraject, "metDiagnose", "true");
                }
            }
        }
    }

}
