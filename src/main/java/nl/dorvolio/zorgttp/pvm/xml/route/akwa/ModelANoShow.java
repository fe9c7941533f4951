/*
 * Flags a zorgtraject noShow=true when any prestatie is a no-show dated in the quarter.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

/**
 * Zijn er prestaties van categorie 'no-show' in het kwartaal.
 */
public class ModelANoShow extends ZorgtrajectAttributeComputation {

    @Override
    public void compute(Element zorgtraject) {
        for (Element p : getPrestaties(zorgtraject)) {
            // The type check precedes the quarter check; a null lookup is skipped, and repeated
            // matches rewrite the same value.
            PrestatieInfo behandeling = prestatieTabel.getPrestatieTypeWithCode(getCodeFromPrestatieElement(p));
            if (behandeling != null && behandeling.isNoShow()) {
                if (isPrestatieInQuarter(p)) {
                    setZorgtrajectAttribute(zorgtraject, "noShow", "true");
                }
            }
        }
    }
}
