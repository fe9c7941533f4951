/*
 * Flags a zorgtraject verblijfsconsult=true when any prestatie is a verblijfsdag dated in the
 * quarter.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

/**
 * Zijn er prestaties van de categorie 'verblijfsconsult' in het kwartaal.
 */
public class ModelAVerbijfsconsult extends ZorgtrajectAttributeComputation {

    @Override
    public void compute(Element zorgtraject) {
        for (Element p : getPrestaties(zorgtraject)) {
            // A null lookup is skipped; a later match rewrites the same value, and no match leaves
            // the attribute unset.
            PrestatieInfo behandeling = prestatieTabel.getPrestatieTypeWithCode(getCodeFromPrestatieElement(p));
            if (behandeling != null && behandeling.isVerblijfsdag()) {
                if (isPrestatieInQuarter(p)) {
                    setZorgtrajectAttribute(zorgtraject, "verblijfsconsult", "true");
                }
            }
        }
    }
}
