/*
 * Counts the prestaties that are individual or group consults, for zorgtrajecten that finish
 * before the end of the quarter with an einddatum in the quarter, and stores the count as
 * behandelConsulten; other zorgtrajecten get no attribute.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

public class CountBehandelConsults extends ZorgtrajectAttributeComputation {
    @Override
    public void compute(Element zorgtraject) {
        if (isZorgtrajectFinishedBeforeEndOfQuarter(zorgtraject)) {
            if (isInQuarter(zorgtraject, "einddatum")) {
                int count = 0;
                for (Element p : getPrestaties(zorgtraject)) {
                    if (prestatieIsOneOfBehandelingOrGroepsConsult(p)) {
                        count++;
                    }
                }
                setZorgtrajectAttribute(zorgtraject, "behandelConsulten", String.valueOf(count));
            }
        }
    }

    /**
     * A code unknown to prestatieTabel gives null, and such a prestatie is not counted.
     */
    boolean prestatieIsOneOfBehandelingOrGroepsConsult(Element prestatie) {
        PrestatieInfo prestatieInfo = prestatieTabel.getPrestatieTypeWithCode(getCodeFromPrestatieElement(prestatie));
        return prestatieInfo != null && (prestatieInfo.isGroepsconsult() || prestatieInfo.isIndividueelConsult());
    }
}
