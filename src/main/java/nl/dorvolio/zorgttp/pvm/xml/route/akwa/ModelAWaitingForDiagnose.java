package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.jdom2.Element;

/**
 * Sets "wachtOpDiagnostiek" for a zorgtraject that started before the end of the quarter, is not
 * finished by then, and has no diagnose prestatie counted as known by then.
 */
public class ModelAWaitingForDiagnose extends ZorgtrajectAttributeComputation {
	@Override
	public void compute(Element zorgtraject) {
		// deze is true als dit zorgtraject voor het einde van dit kwartaal is begonnen, dit kwartaal
		// begint 1-1 voor Q1, 1-4 voor Q2, 1-7 voor Q3 en 1-10 voor Q4
		// 1) nog geen diagnose in dit kwartaal bekend (bekendheid betekent diagnose
		// vóór of op einde kwartaal)
		// 2) einddatum (= afsluitdatum) niet voor einde kwartaal
		if (isZorgtrajectStartedBeforeEndOfQuarter(zorgtraject) && noPrestatiesWithDiagnosisBeforeEndOfQuarter(zorgtraject)
				&& !isZorgtrajectFinishedBeforeEndOfQuarter(zorgtraject)) {
			setZorgtrajectAttribute(zorgtraject, "wachtOpDiagnostiek", "true");
		}
	}

	private boolean noPrestatiesWithDiagnosisBeforeEndOfQuarter(Element zorgtraject) {
		return getPrestaties(zorgtraject)
				.stream().noneMatch(this::hasDiagnosisBeforeEndQuarter);
	}

	private boolean hasDiagnosisBeforeEndQuarter(Element p) {
		PrestatieInfo diagnose = getDiagnoseForPrestatie(p);
		if (diagnose != null) {
			boolean diagnoseDateIsBeforeEndQuarter = isBeforeEndOfQuarter(p, "datum");
			// Reads "einddatum" from the prestatie itself, not from the zorgtraject; a diagnose
			// whose einddatum falls in the quarter does not count as known.
			boolean zorgtrajectHasEndDateWithinQuarter = info.isInQuarter(
					DashboardAnnotator.getAttributeAsLocalDate(p, "einddatum"));
			return diagnoseDateIsBeforeEndQuarter && !zorgtrajectHasEndDateWithinQuarter;
		}
		return false;
	}

}
