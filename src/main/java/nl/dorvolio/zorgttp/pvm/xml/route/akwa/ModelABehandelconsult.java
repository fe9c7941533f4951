/*
 * Flags a zorgtraject behandelconsult=true when any prestatie is an individual consult dated in
 * the quarter.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

/**
 * Zijn er prestaties van categorie 'behandelconsult' in het kwartaal.
 */
public class ModelABehandelconsult extends ZorgtrajectAttributeComputation {

    @Override
    public void compute(Element zorgtraject) {
        for (Element p : getPrestaties(zorgtraject)) {
            // A null lookup is skipped; no attribute is written when nothing matches, and later
            // matches rewrite the same value.
            PrestatieInfo behandeling = prestatieTabel.getPrestatieTypeWithCode(getCodeFromPrestatieElement(p));
            if (behandeling != null && behandeling.isIndividueelConsult()) {
                if (isPrestatieInQuarter(p)) {
                    setZorgtrajectAttribute(zorgtraject, "behandelconsult", "true");
                }
            }
        }
    }
}
