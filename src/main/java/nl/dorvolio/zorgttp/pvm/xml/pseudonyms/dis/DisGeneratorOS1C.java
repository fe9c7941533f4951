/*
 * Builds a 28-character pseudonym from a postcode, birth date and gender, read from the record
 * context by configured field names. generate first checks that the pseudonym type is enabled and
 * applies the onlyIfProvided option. It then reads the three values and either hashes their
 * concatenation in generatePseudonym or returns 28 spaces, and both results go through wrap.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.dis;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.PseudonymType;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.AbstractStandardGenerator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

public class DisGeneratorOS1C extends AbstractStandardGenerator implements PseudonymGenerator {

	protected int paddingSuffixLength = 10;

	private String postcodeField;
	private String birthDateField;
	private String genderField;

	public DisGeneratorOS1C(String postcodeField, String genderField, String birthDateField) {
		this.birthDateField = birthDateField;
		this.genderField = genderField;
		this.postcodeField = postcodeField;
		// Cleared here so that a record carrying none of the three fields still gets the blank
		// pseudonym instead of null, unless the flag is set again later.
		onlyIfProvided = false;
	}

	@Override
	public String generate(PseudonimizationRecordContext pseudonimizationContext) {
		if (!pseudonimizationContext.isPseudonymTypeEnabled(PseudonymType.ZORGTTP)) {
			return null;
		}
		if (onlyIfProvided && !areAnyValuesProvided(pseudonimizationContext)) {
			return null;
		}

		String postcodeValue = pseudonimizationContext.getValue(postcodeField);

		String birthDateValue = pseudonimizationContext.getValue(birthDateField);

		String genderValue = pseudonimizationContext.getValue(genderField);

		// Only null values fail this check, so empty strings are hashed like any other value.
		if (areValuesValid(postcodeValue, birthDateValue, genderValue)) {
			return generatePseudonym(postcodeValue, birthDateValue, genderValue);
		} else {
			return wrap(formulas.space(28));
		}
	}

	private boolean areValuesValid(String postcodeValue, String birthDateValue, String genderValue) {
		return postcodeValue != null && birthDateValue != null && genderValue != null;
	}

	private String generatePseudonym(String postcodeValue, String birthDateValue, String genderValue) {
		// Only the postcode is upper-cased, e.g. "1234ab" becomes "1234AB". Birth date and gender
		// enter the hash exactly as read, so "1" and "m" give different pseudonyms.
		String cPostcode = formulas.upper(postcodeValue);

		String cBirthDate = birthDateValue;

		String cGender = genderValue;
		
		String cExtra = formulas.space(paddingSuffixLength);

		String basis = cPostcode + cBirthDate + cGender + cExtra;

		return wrap(formulas.left(formulas.md5(basis), 28));
	}

	private boolean areAnyValuesProvided(PseudonimizationRecordContext pseudonimizationContext) {
		// True when at least one of the three fields is provided; with onlyIfProvided set, a
		// record that provides none of them gets null.
		if (pseudonimizationContext.isValueProvided(postcodeField) || pseudonimizationContext.isValueProvided(genderField) || pseudonimizationContext.isValueProvided(birthDateField)) {
			return true;
		}

		return false;
	}

	public void setBirthDateField(String birthDateField) {
		this.birthDateField = birthDateField;
	}

	public void setGenderField(String genderField) {
		this.genderField = genderField;
	}

	public void setPostcodeField(String postcodeField) {
		this.postcodeField = postcodeField;
	}

	// scope cannot be configured for this generator
	public void setScope(PseudonimizationScope scope) {
		throw new UnsupportedOperationException("Not Supported");
	}
}
