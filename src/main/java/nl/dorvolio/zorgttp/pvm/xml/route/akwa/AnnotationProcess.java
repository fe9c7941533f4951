/*
 * Annotates a JDOM document through a DashboardAnnotator in a fixed sequence of steps, then adds
 * group elements for the organisation groups that pass the thresholds. Two of the steps call back
 * into this object for each zorgtraject and meting found. Those callbacks fill the groups list
 * with per-code counts. The groups list is only read at the end of go, after those steps have
 * filled it.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(AnnotationProcess.class);

    /**
     * Defaults: 0 for zorgtrajecten and 3 for metingen. With 0, every group passes aboveThreshold,
     * since its counts cannot be below zero.
     */
    int zorgtrajectThreshold = 0;
    int metingThreshold = 3;
    DashboardAnnotator annotator;
    PrestatieData prestaties;
    DiagnoseData diagnoseCodes;
    private String defaultGroupCode;
    private final List<OrganisatieGroep> groups = new ArrayList<>();
    private String unknownDiagnoseGroep;
    private PeriodVerifier periodVerifier;

    /**
     * An immutable, ordered list that is passed to the annotator as is.
     */
    List<ZorgtrajectAttributeComputation> zorgtrajectComputations = List.of(
            new ModelAWaitingForDiagnose(),
            new ModelAWaitingForBehandeling(),
            new ModelAGestart(),
            new ModelAMetDiagnose(),
            new ModelAMetBehandeling(),
            new ModelABehandelconsult(),
            new ModelAGroepsconsult(),
            new ModelAVerbijfsconsult(),
            new ModelANoShow(),
            new ModelAGestopt(),
            new DiagnoseInQuarter(),
            new CountDiagnostiekConsults(),
            new CountBehandelConsults(),
            new DurationDiagnostiek(),
            new DurationBetweenDiagnostiekAndBehandeling(),
            new DurationBehandeling(),
            new PrestatieAnnotationDiagnostiekAndInQuarter(),
            new PrestatieAndZorgvraagTyperingAndMetingLooptijd(),
            new ModelAPeriodeOmgekeerd(),
            new ModelAPrestatieTelling(),
            new OpenZorgtraject(),
            new ModelAPatientsZonderBehandeling()
    );

    /**
     * Package-private, so only classes in this package can create instances.
     */
    AnnotationProcess() {
    }

    void go(Document document) throws IOException {
        LOGGER.info("Annotating the document ({},{}), default Group: '{}', unknown diag '{}'",
                zorgtrajectThreshold, metingThreshold, defaultGroupCode, unknownDiagnoseGroep);

        // Passes the fixed annotation version "1".
        annotator.annotateAnnotationVersion(document, "1", periodVerifier);
        annotator.annotateThresholdsValues(document, zorgtrajectThreshold, metingThreshold);
        annotator.annotateAanleverPeriode(document);
        annotator.addDefaultToMissingGroupCode(document, defaultGroupCode);
        annotator.annotateAddGroupToDiagnoseCode(document, diagnoseCodes, unknownDiagnoseGroep);
        // The method references are the callbacks that build up groups while the annotator scans
        // the document.
        annotator.annotateZorgtrajectQuarter(document, this::foundZorgtrajectForGroup);
        annotator.annotateMetingQuarter(document, this::foundMetingForGroup);
        annotator.annotateZorgvraagTyperingQuarter(document);
        annotator.annotateZorgtrajecten(document, zorgtrajectComputations, prestaties);
        annotator.annotateBehandelingMinutes(document, prestaties);

        LOGGER.info("Found {} Groups", groups.size());
        // Only groups passing aboveThreshold are inserted, in the order their codes were first
        // seen.
        annotator.insertGroepElements(document, groups.stream().filter(this::aboveThreshold).toList());
    }

    /**
     * Any one of the three conditions is enough. With thresholds 5 and 3, a group with 2
     * zorgtrajecten, 0 closed and 4 metingen passes because 4 >= 3.
     */
    boolean aboveThreshold(OrganisatieGroep g) {
        LOGGER.debug("Group '{}' provides {} zorgtrajecten (of which {} are closed, threshold is {}) and {} metingen (threshold is {}).",
                g.code, g.getZorgtrajectenCount(), g.getClosedZorgtrajectenCount(), zorgtrajectThreshold, g.getMetingenCount(), metingThreshold);
        return g.getZorgtrajectenCount() >= zorgtrajectThreshold
                || g.getMetingenCount() >= metingThreshold
                || g.getClosedZorgtrajectenCount() >= zorgtrajectThreshold;
    }

    /**
     * Every call counts one zorgtraject for the code. It also counts as closed only if it has an
     * einddatum that falls in the quarter known to info.
     */
    void foundZorgtrajectForGroup(String code, Element e, DocumentContentsInfo info) {
        OrganisatieGroep group = getOrCreateOrganisatieGroep(code);
        group.addZorgtraject();
        if (e.getAttribute("einddatum") != null) {
            if (info.isInQuarter(DashboardAnnotator.getAttributeAsLocalDate(e, "einddatum"))) {
                group.addClosedZorgtraject();
            }
        }
    }

    /**
     * A linear search on code equality. An absent code gets a new group appended, so each code
     * keeps a single group in first-seen order.
     */
    private OrganisatieGroep getOrCreateOrganisatieGroep(String code) {
        Optional<OrganisatieGroep> og = groups.stream().filter(g -> g.code.equals(code)).findFirst();
        OrganisatieGroep group;
        if (og.isEmpty()) {
            group = new OrganisatieGroep();
            group.setCode(code);
            groups.add(group);
        } else {
            group = og.get();
        }
        return group;
    }

    /**
     * Counts every meting reported for the code, without looking at its element or dates.
     */
    void foundMetingForGroup(String code, Element e, DocumentContentsInfo info) {
        OrganisatieGroep group = getOrCreateOrganisatieGroep(code);
        group.addMeting();
    }

    public void setAnnotator(DashboardAnnotator annotator) {
        this.annotator = annotator;
    }

    public void setPrestaties(PrestatieData prestaties) {
        this.prestaties = prestaties;
    }

    public void setMetingThreshold(int metingThreshold) {
        this.metingThreshold = metingThreshold;
    }

    public void setZorgtrajectThreshold(int zorgtrajectThreshold) {
        this.zorgtrajectThreshold = zorgtrajectThreshold;
    }

    public void setDefaultGroupCode(String defaultGroupCode) {
        this.defaultGroupCode = defaultGroupCode;
    }

    public void setDiagnoseCodes(DiagnoseData diagnoseCodes) {
        this.diagnoseCodes = diagnoseCodes;
    }

    public void setUnknownDiagnoseGroep(String unknownDiagnoseGroep) {
        this.unknownDiagnoseGroep = unknownDiagnoseGroep;
    }

    public void setPeriodVerifier(PeriodVerifier periodVerifier) {
        this.periodVerifier = periodVerifier;
    }
}
