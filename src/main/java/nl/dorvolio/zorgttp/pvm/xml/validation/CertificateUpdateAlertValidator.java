/*
 * Validator that raises the certificate update alert's error once, before the first record, as a
 * validation description with the configured code. The description keeps the error's message,
 * additional source reference and fatal flag. Per record and after the last record it reports
 * nothing.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.service.validator.impl.OTISNotification;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

public class CertificateUpdateAlertValidator implements PseudonimizationRecordContextValidator {

	private int code;

	private ValidationDescriptionFactory factory;

	private OTISNotification certificateUpdateAlert;

	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		return null;
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		this.factory = factory;
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		// The alert and the factory must be set before processing starts; a missing alert throws
		// here.
		ValidationDescription error = certificateUpdateAlert.getValidationError();
		
		if (error == null) {
			return null;
		} else {
			// Non-fatal alerts are reported as well. The unused text arguments are null, and code
			// is 0 when it was never set.
			return factory.create(code, null, error.getErrorMsg(), error.getAdditionalSourceRef(), null, error.isFatal(), null);
		}
	}

	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}

	/**
	 * Set the certificate notification handler.
	 * 
	 * @param certificateUpdateAlert
	 *            certificate notification handler
	 */
	public void setCertificateUpdateAlert(OTISNotification certificateUpdateAlert) {
		this.certificateUpdateAlert = certificateUpdateAlert;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
