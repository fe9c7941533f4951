package nl.dorvolio.zorgttp.pvm.xml.route.santeon;

import nl.dorvolio.zorgttp.pvm.services.tres.TresOnBehalfControl;
import nl.dorvolio.zorgttp.pvm.xml.validation.DynamicCertificateFieldValidator;

/**
 * A variant of the TresOnBehalfControl that passes every on-behalf value it receives to the
 * configured DynamicCertificateFieldValidator as the expected value, before handling it as usual.
 *
 */
public class TresOnBehalfOfValidatedHospitalControl extends TresOnBehalfControl {

	private DynamicCertificateFieldValidator validator;

	@Override
	public boolean updateOnbehalf(String behalf) {
		// The validator is optional; without one this behaves exactly like the parent control.
		if (validator != null) {
			validator.setExpectedValue(behalf);
		}
		return super.updateOnbehalf(behalf);
	}

	public void setValidator(DynamicCertificateFieldValidator validator) {
		this.validator = validator;
	}
}
