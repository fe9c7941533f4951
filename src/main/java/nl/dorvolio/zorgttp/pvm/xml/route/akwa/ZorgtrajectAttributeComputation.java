package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.time.LocalDate;
import java.util.List;

import org.jdom2.Element;

/**
 * This is a super class of all other annotators that have to compute some
 * attribute of a single Zorgtraject. It contains functionality that is shared
 * among all Zorgtraject Annotators.
 */
class ZorgtrajectAttributeComputation {

    // information coming from the context
    DocumentContentsInfo info;

    PrestatieData prestatieTabel;

    // RETRIEVAL FUNCTIONS

    List<Element> getPrestaties(Element zorgtraject) {
        // All lookups use the akwa namespace, so children in another namespace are not found.
        return zorgtraject.getChildren("Prestatie", info.akwaNamespace);
    }

    List<Element> getZorgvraagTyperingen(Element zorgtraject) {
        return zorgtraject.getChildren("Zorgvraagtypering", info.akwaNamespace);
    }

    List<Element> getMetingen(Element zorgraject) {
        return zorgraject.getChildren("Meting", info.akwaNamespace);
    }

    List<Element> getPrimaryDiagnoses(Element probleemContext) {
        return probleemContext.getChildren("Primair", info.akwaNamespace);
    }

    // CHECK FUNCTIONS

    boolean isPresentZorgtrajectAttribute(Element zorgtraject,
            String attributeName) {

        return zorgtraject.getAttribute(attributeName) != null;
    }

    // SETTER FUNCTIONS

    void setZorgtrajectAttribute(Element zorgtraject, String attributeName, String value) {
        // Written in the pvm namespace, unlike isPresentZorgtrajectAttribute, which checks an
        // attribute with no namespace.
        zorgtraject.setAttribute(attributeName, value, info.pvmNamespace);
    }

    // DATE LOGIC FUNCTIONS

    boolean isZorgtrajectStartedBeforeEndOfQuarter(Element zorgtraject) {
        return isBeforeEndOfQuarter(zorgtraject, "begindatum");
    }

    boolean isPrestatieBeforeEndOfQuarter(Element prestatie) {
        return isBeforeEndOfQuarter(prestatie, "datum");
    }

    /**
     * The quarter ends the day before startOfQuarter plus three months, e.g. start 1 January gives
     * end 31 March; a date on that last day still counts as before the end.
     */
    boolean isBeforeEndOfQuarter(Element element, String attributeName) {
        final LocalDate computed = DashboardAnnotator.getAttributeAsLocalDate(element, attributeName);
        LocalDate endOfQuarter = info.startOfQuarter.plusMonths(3).minusDays(1);
        return !computed.isAfter(endOfQuarter);
    }

    /**
     * This checks that the child date attribute lies within
     * <code>[parent/begindatum, parent/einddatum]</code>.
     *
     * @param parent the parent Element
     * @param child the child element, can also be the parent
     * @return true if out of parent's looptijd (incl. begin and end date)
     */
    boolean isOutsideLooptijdZorgtraject(Element parent, Element child) {
        // Both bounds are inclusive: a datum equal to begindatum or einddatum is inside.
        final LocalDate begindatumZT = DashboardAnnotator.getAttributeAsLocalDate(parent, "begindatum");
        // without einddatum we default to max LocalDate
        LocalDate einddatumZT = LocalDate.MAX;
        // Without einddatum, LocalDate.MAX makes the upper bound never exceeded.
        if (this.isPresentZorgtrajectAttribute(parent, "einddatum")){
        	einddatumZT = DashboardAnnotator.getAttributeAsLocalDate(parent, "einddatum");
        }
        final LocalDate datum = DashboardAnnotator.getAttributeAsLocalDate(child, "datum");
        return datum.isBefore(begindatumZT) || datum.isAfter(einddatumZT);
    }

    /**
     * A zorgtraject without einddatum is never finished before the end of the quarter.
     */
    boolean isZorgtrajectFinishedBeforeEndOfQuarter(Element zorgtraject) {
        return isPresentZorgtrajectAttribute(zorgtraject, "einddatum") &&
                isBeforeEndOfQuarter(zorgtraject, "einddatum");
    }

    boolean isZorgtrajectInQuarter(Element zorgtraject) {
        return isInQuarter(zorgtraject, "begindatum");
    }

    boolean isPrestatieInQuarter(Element prestatie) {
        return isInQuarter(prestatie, "datum");
    }

    boolean isInQuarter(Element element, String attributeName) {
        return info.isInQuarter(
                DashboardAnnotator.getAttributeAsLocalDate(element, attributeName));
    }

    boolean isPrestatieBeforeQuarter(Element prestatie) {
        return info.isBeforeQuarter(
                DashboardAnnotator.getAttributeAsLocalDate(prestatie, "datum"));
    }

    /**
     * Returns "-1" for null, for a non-Prestatie element or for a missing code, so lookups get a
     * code rather than null.
     */
    static String getCodeFromPrestatieElement(Element prestatie) {
        if (prestatie != null && prestatie.getName().equals("Prestatie")
                && prestatie.getAttribute("prestatie_code") != null) {
            return prestatie.getAttribute("prestatie_code").getValue();
        }
        return "-1";
    }

    void setInfo(DocumentContentsInfo info) {
        this.info = info;
    }

    void setPrestatieTabel(PrestatieData prestatieTabel) {
        this.prestatieTabel = prestatieTabel;
    }

    /**
     * Subclasses override shouldCompute and compute; this order keeps compute from running on
     * zorgtrajecten that ended before the quarter.
     */
    void computeWhenApplicable(Element zorgtraject) {
        if (shouldCompute(zorgtraject)) {
            compute(zorgtraject);
        }
    }

    /**
     * This method does the actual computation of the single Zorgtraject
     * attribute for this class.
     *
     * @param zorgtraject that should be computed.
     */
    protected void compute(Element zorgtraject) {
    }

    /**
     * This method checks whether the computation should be done for this
     * Zorgtraject at all. This can be because, for instance, the einddatum
     * is in the past.
     * <p>
     * The default implementation returns true when no einddatum attribute is
     * present in the zorgtraject, or when the einddatum is not before the
     * quarter.
     *
     * @param zorgtraject the {@link Element} zorgtraject for which it is
     *                    checked whether computation should be done.
     * @return true if computation is to be done, false
     * otherwise.
     */
    protected boolean shouldCompute(Element zorgtraject) {
        // Short-circuits, so einddatum is only parsed when present.
        return !this.isPresentZorgtrajectAttribute(zorgtraject, "einddatum") ||
                !this.info.isBeforeQuarter(
                DashboardAnnotator.getAttributeAsLocalDate(zorgtraject, "einddatum"));
    }

    /**
     * Checks if the Prestatie is a Behandeling, GroepsConsult or Verblijfsdag.
     *
     * @param prestatie the {@link Element} prestatie
     * @return true, if Prestatie is a Groepsconsult, Behandeling or Verblijfsdag
     */
    boolean prestatieIsOneOfBehandelingGroepsConsultOrVerblijfsdag(Element prestatie) {
        // An unknown code gives null from the table and is then treated as none of these types.
        PrestatieInfo prestatieInfo = prestatieTabel.getPrestatieTypeWithCode(getCodeFromPrestatieElement(prestatie));
        return prestatieInfo != null && (prestatieInfo.isGroepsconsult() || prestatieInfo.isVerblijfsdag() ||
                prestatieInfo.isIndividueelConsult());
    }
    /**
     * Checks if the Prestatie is a Groepsconsult or Behandeling.
     *
     * @param prestatie the prestatie
     * @return true, if Prestatie is a Groepsconsult or Behandeling
     */
    boolean prestatieIsBehandelingOrGroepsConsult(Element prestatie) {
        PrestatieInfo prestatieInfo = prestatieTabel.getPrestatieTypeWithCode(getCodeFromPrestatieElement(prestatie));
        return prestatieInfo != null && (prestatieInfo.isGroepsconsult() || prestatieInfo.isIndividueelConsult());
    }


    /**
     * Checks if a prestatie is Diagnostiek or not.
     *
     * @param p the prestatie
     * @return true, if is prestatie has been identified as Diagnostiek
     */
    boolean prestatieIsDiagnostiek(Element p) {
        PrestatieInfo prestatieInfo = prestatieTabel.getPrestatieTypeWithCode(getCodeFromPrestatieElement(p));
        return prestatieInfo != null && prestatieInfo.isDiagnose();
    }

    /**
     * Returns the PrestatieInfo of the prestatie when it is Diagnostiek,
     * otherwise null.
     */
    protected PrestatieInfo getDiagnoseForPrestatie(Element p) {
        // Same test as prestatieIsDiagnostiek, but also returns the prestatieInfo.
        PrestatieInfo prestatieInfo = prestatieTabel.getPrestatieTypeWithCode(getCodeFromPrestatieElement(p));
        if (prestatieInfo != null && prestatieInfo.isDiagnose()) {
            return prestatieInfo;
        }
        return null;
    }
}
