package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

/**
 * Voegt aan elk Prestatie element in een Zorgtraject het attribuut 'prestatieklasse'
 * toe. Dit kan 'consult', 'groepsconsult', 'verblijfsdag' of 'anders' zijn. Voor deze 
 * annotatie is het niet relevant of de prestatie in het kwartaal valt.
 * 
 */
public class ModelAPrestatieTelling extends ZorgtrajectAttributeComputation {

    @Override
    public void compute(Element zorgtraject) {
        for (Element p : getPrestaties(zorgtraject)) {
            PrestatieInfo prestatieklasse = prestatieTabel.getPrestatieTypeWithCode(getCodeFromPrestatieElement(p));
            // Codes that are unknown or unclassified fall back to "anders".
            String result = "anders";
            if ( null != prestatieklasse ){
                // Diagnose, no-show and individueel consult all count as "consult". Order matters,
                // because the first matching test wins.
                if (prestatieklasse.isDiagnose() || prestatieklasse.isNoShow() || prestatieklasse.isIndividueelConsult()) {
                    result = "consult";
                } else if (prestatieklasse.isGroepsconsult()) {
                    result = "groepsconsult";
                } else if (prestatieklasse.isVerblijfsdag()) {
                    result = "verblijfsdag";
                }
            }
            // The attribute goes in the pvm namespace and replaces any earlier value.
            p.setAttribute("prestatieklasse", result, info.pvmNamespace);        
        }
    }

}
