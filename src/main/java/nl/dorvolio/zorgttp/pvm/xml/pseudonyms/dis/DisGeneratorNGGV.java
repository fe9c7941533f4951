/*
 * Builds a 28-character pseudonym from a name, birth date, gender code and first initial, which it
 * reads from the record context through configured field names. generate stores the four raw
 * values in instance fields and checks them with areValuesValid. It then either hashes a
 * normalized concatenation of them or returns 28 spaces, and both results pass through wrap. The
 * setters must supply the name selector and field names before generate is called.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.dis;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.PseudonymType;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.AbstractStandardGenerator;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.FieldSelector;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.zorgttp.pseudonym.hash.formulas.impl.DisCharacterNormalizerImpl;

/**
 * Generate DE-IDENTIFICATIESTROOM pseudonym for NGGV.
 */
public class DisGeneratorNGGV extends AbstractStandardGenerator implements PseudonymGenerator {

    /**
     * Width passed to lJust for the normalized name, so it sizes the name segment of the hash
     * input. It is 8 unless setRelevantNameCharacters changes it.
     */
    protected int relevantNameCharacters = 8;
    protected int paddingSuffixLength = 10;

    private FieldSelector nameFieldSelector;
    private String birthDateField;
    private String genderField;
	private String initialsField;

    private String nameValue;
    private String birthDateValue;

	private String genderValue;
	private String initialsValue;

    @Override
    public String generate(PseudonimizationRecordContext pc) {
		// A disabled pseudonym type yields null, which is distinct from the 28-space result for
		// unusable input.
		if (!pc.isPseudonymTypeEnabled(PseudonymType.ZORGTTP)) {
			return null;
		}
		nameValue = pc.getValue(nameFieldSelector.getField(pc));
        birthDateValue = pc.getValue(birthDateField);
        genderValue = pc.getValue(genderField);
        initialsValue = pc.getValue(initialsField);

        // The extra trim check rejects initials made only of whitespace, which areValuesValid lets
        // through.
        if (areValuesValid() && !initialsValue.trim().isEmpty()) {
            formulas.setCharacterNormalizer(new DisCharacterNormalizerImpl());

            // Gender is normalized first because normalizeName takes the normalized code; e.g. "M"
            // becomes "1".
            String cGender = normalizeGender(genderValue);
            String cName = formulas.allTrim(formulas.upper(nameValue));
            String cInitials = formulas.allTrim(formulas.upper(initialsValue)).substring(0, 1);
            String cBirthDate = birthDateValue;
            String cExtra = formulas.space(paddingSuffixLength);

            cName = formulas.lJust( formulas.normalizeName(cName, cGender), relevantNameCharacters );

            // Hash input order is name segment, birth date as read, gender code, one initial, then
            // paddingSuffixLength spaces; e.g. gender "v" with initials "j.k." contributes "2" and
            // "J".
            String basis = cName + cBirthDate + cGender + cInitials + cExtra;

            return wrap(formulas.left(formulas.md5(basis), 28));
        } else {
            return wrap(formulas.space(28));
        }

    }

    private boolean areValuesValid() {
        boolean allValid = nameValue != null && !nameValue.isEmpty();
        allValid = allValid && birthDateValue != null && !birthDateValue.isEmpty();
        allValid = allValid && genderValue != null && !genderValue.isEmpty();
        allValid = allValid && initialsValue != null && !initialsValue.isEmpty();
        return allValid;
    }

	/**
	 * Maps "1", "m" or "M" to "1", and "2", "v", "V" or "F" to "2". Any other value, such as "X",
	 * is returned unchanged.
	 */
	public String normalizeGender(String gender) {
        if (("1mM").contains(gender)) return "1";
        if (("2vVF").contains(gender)) return "2";
		return gender;
	}

    public void setNameFieldSelector(FieldSelector nameFieldSelector) {
        this.nameFieldSelector = nameFieldSelector;
    }

    public void setBirthDateField(String birthDateField) {
        this.birthDateField = birthDateField;
    }

    public void setGenderField(String genderField) {
        this.genderField = genderField;
    }

    public void setInitialsField(String initialsField) {
		this.initialsField = initialsField;
	}

	public String getBirthDateField() {
		return birthDateField;
	}
	public void setRelevantNameCharacters(int relevantNameCharacters) {
		this.relevantNameCharacters = relevantNameCharacters;
	}

}
