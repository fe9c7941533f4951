/*
 * Connects the XSLT annotator base class to the dashboard annotations: each annotate call builds a
 * new AnnotationProcess from the fields as they are at that moment and runs it on the document.
 * The setters replace the defaults, which take effect on the next call.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.io.IOException;

import nl.dorvolio.zorgttp.pvm.xml.conversion.XMLAnnotatorXSLTApplier;

import org.jdom2.Document;

public class DashboardInputFactory extends XMLAnnotatorXSLTApplier {

	private DashboardAnnotator annotator = new DashboardAnnotator();
	private PrestatieData prestatieTabel = new PrestatieData();
	/**
	 * Starts empty; with an empty table, DashboardAnnotator.annotateAddGroupToDiagnoseCode returns
	 * without annotating.
	 */
	private DiagnoseData diagnoseGroepenTabel = new DiagnoseData();
	private int zorgtrajectThreshold = 5;
	private int metingThreshold = 5;
	private String defaultGroupCode = "-2";
	private String defaultDiagnoseGroup = "Onbekend";
	/**
	 * If null reaches DocumentContentsInfo, period verification is skipped with only a warning.
	 */
	private PeriodVerifier periodVerifier = new PeriodIsSingleQuarterVerifier();

	@Override
	public void annotate(Document d) throws IOException {
		// A new process per call keeps per-document state from carrying over between documents.
		AnnotationProcess process = new AnnotationProcess();
		process.setAnnotator(annotator);
		process.setPrestaties(prestatieTabel);
		process.setDiagnoseCodes(diagnoseGroepenTabel);
		process.setUnknownDiagnoseGroep(defaultDiagnoseGroup); // The default group for unknown diagnose_codes
		process.setMetingThreshold(metingThreshold);
		process.setZorgtrajectThreshold(zorgtrajectThreshold);
		process.setDefaultGroupCode(defaultGroupCode); // group for zorgtraject / meting with blank groep_code
		process.setPeriodVerifier(periodVerifier);
		process.go(d);
	}

	public void setZorgtrajectThreshold(int zorgtrajectThreshold) {
		this.zorgtrajectThreshold = zorgtrajectThreshold;
	}

	public void setMetingThreshold(int metingThreshold) {
		this.metingThreshold = metingThreshold;
	}

	public void setAnnotator(DashboardAnnotator annotator) {
		this.annotator = annotator;
	}

	public void setPrestatieTabel(PrestatieData prestatieTabel) {
		this.prestatieTabel = prestatieTabel;
	}

	public void setDiagnoseGroepenTabel(DiagnoseData diagnoseGroepenTabel) {
		this.diagnoseGroepenTabel = diagnoseGroepenTabel;
	}

	public void setDefaultGroupCode(String defaultGroupCode) {
		this.defaultGroupCode = defaultGroupCode;
	}

	public void setDefaultDiagnoseGroup(String defaultDiagnoseGroup) {
		this.defaultDiagnoseGroup = defaultDiagnoseGroup;
	}

	public void setPeriodVerifier(PeriodVerifier periodVerifier) {
		this.periodVerifier = periodVerifier;
	}

}
