package nl.dorvolio.zorgttp.pvm.service.validator;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * Checks a certificate of the user and keeps the outcome of its last check.
 */
public interface CertificateValidator {

	/**
	 * @return what the last check found wrong, or null when it found nothing
	 */
	ValidationDescription getValidationError();
}
