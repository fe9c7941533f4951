/*
 * Flags a zorgtraject groepsconsult=true when any prestatie is a groepsconsult dated in the
 * quarter.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

/**
 * Zijn er prestaties van categorie 'groepsconsult' in het kwartaal.
 */
public class ModelAGroepsconsult extends ZorgtrajectAttributeComputation {

    @Override
    public void compute(Element zorgtraject) {
        for (Element p : getPrestaties(zorgtraject)) {
            // A null lookup is skipped; the loop runs on after a match, rewriting the same value.
            PrestatieInfo behandeling = prestatieTabel.getPrestatieTypeWithCode(getCodeFromPrestatieElement(p));
            if (behandeling != null && behandeling.isGroepsconsult()) {
                if (isPrestatieInQuarter(p)) {
                    setZorgtrajectAttribute(zorgtraject, "groepsconsult", "true");
                }
            }
        }
    }
}
