/*
 * Validator that reports nothing per record or before the first record. After the last record it
 * turns a fatal error from the certificate validator into a fatal validation description with the
 * configured code. A non-fatal error or no error at all gives null.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.service.validator.CertificateValidator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

public class CertificateContextValidator implements PseudonimizationRecordContextValidator {

	private ValidationDescriptionFactory factory;
	private CertificateValidator certificateValidator;
	private Integer code;

	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		return null;
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		// The certificate validator is read only after all records are done, so it and the factory
		// must be set by then; a missing certificate validator throws here.
		ValidationDescription error = certificateValidator.getValidationError();
		if (error != null && error.isFatal()) {
			// Only the error message is carried over and the other text arguments are empty
			// strings; code is an Integer, so it is null if setCode was never called.
			return factory.create(code, "", error.getErrorMsg(), "", "", true, "");
		}
		return null;
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		this.factory = factory;
	}

	public void setCertificateValidator(CertificateValidator certificateValidator) {
		this.certificateValidator = certificateValidator;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

}
