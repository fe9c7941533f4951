package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.zorgttp.pseudonym.hash.impl.NameField;
import nl.zorgttp.pseudonym.hash.std.XMLCharacterConversionImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * Base generator for NGGV style pseudonyms, based on name, date of birth, gender
 * and (optionally) the initials.
 */
public class BaseGeneratorNGGV extends AbstractStandardGenerator implements PseudonymGenerator {
    /**
     * Conversion used to validate the characters of name and initials.
     */
    private final XMLCharacterConversionImpl conversion;
    /**
     * Toggles the use of initials.
     */
    protected boolean includeInitials;
    /**
     * This parameter defines how many of the characters of the name will be used in the DRM
     * pseudonym.
     */
    protected int relevantNameCharacters;

    private static final String PATTERN_BIRTH_DATE = "yyyyMMdd";
    private DateTimeFormatter geboorteDateFormat;

    public BaseGeneratorNGGV() {
        this.conversion = new XMLCharacterConversionImpl();
        this.includeInitials = true;
        this.relevantNameCharacters = 8;

        this.geboorteDateFormat = DateTimeFormatter.ofPattern(PATTERN_BIRTH_DATE);
    }



    @Override
    public String generate(PseudonimizationRecordContext pc) {
        // Always checks the ZORGTTP type.
        if (!pc.isPseudonymTypeEnabled(PseudonymType.ZORGTTP)) {
            return null;
        }

        String basis = getBasis(pc);
        if (basis != null) {
            // The basis already ends with the sector salt, so nothing is appended here.
            return wrap(this.formulas.left(this.formulas.md5(basis), 28));
        }
        return wrap("                            ");
    }



    /**
     * Creates the basis for the pseudonym generation.
     * <p>
     * If one of the mandatory elements is missing or not valid a <code>null</code> is
     * returned and the caller generates a blank pseudonym (all 'spaces').
     * @param pc the context of the record.
     * @return the basis for the pseudonym that will be MD5 hashed.
     */
    protected String getBasis(PseudonimizationRecordContext pc) {
        if (areMandatoryFieldsProvided(pc) && areRequiredFieldsValid(pc, this.scope)) {
            // Initials take precedence; the first name is used only when the initials are blank.
            String cVoornaam = !StringUtils.isBlank(pc.getInitials())
                    ? pc.getInitials() : pc.getFirstname();
            // An absent gender is encoded as "9".
            String cGeslacht_lom = pc.isGenderProvided() ? normalizeGender(pc.getGender()) : "9";
            String cNaam = this.formulas.allTrim(this.formulas.upper(pc.getName()));
            String cGeboorte = null;

            try {
                // A birthdate that cannot be parsed is delegated to alternateBirthdateHandling. By
                // default that returns eight spaces, the width of yyyyMMdd.
                cGeboorte = this.geboorteDateFormat.format(pc.getBirthdateAsDate());
            }
            catch(DateTimeParseException e) {
                cGeboorte = alternateBirthdateHandling(pc);
            }

            String cVoorl = "";
            // Only the first character, upper-cased, is used, and it is left empty when
            // includeInitials is false.
            if (this.includeInitials && !StringUtils.isBlank(cVoornaam)) {
                cVoorl = this.formulas.left(this.formulas.upper(cVoornaam), 1);
            }

            // The name is normalized together with the gender code, then left-justified to
            // relevantNameCharacters (default 8).
            String cNormalizedNaam = this.formulas.lJust(this.formulas.normalizeName(cNaam, cGeslacht_lom),
                    this.relevantNameCharacters);

            // Layout: name (relevantNameCharacters wide), birthdate (8), gender (1), initial (0 or
            // 1), then the salt. With defaults and an initial that is 8+8+1+1 characters before
            // the salt.
            String basis = cNormalizedNaam + cGeboorte + cGeslacht_lom + cVoorl + this.sectorSalt;
            return basis;
        }
        return null;
    }

    public boolean areMandatoryFieldsProvided(PseudonimizationRecordContext pc) {
        // An initial or a first name is required only while includeInitials is true.
        return pc.isNameProvided() && pc.isBirthdateProvided() &&
                (!this.includeInitials || pc.isInitialsProvided() || pc.isFirstnameProvided());
    }

    public boolean areRequiredFieldsValid(PseudonimizationRecordContext pc, PseudonimizationScope currentScope){
        // && binds tighter than ||, so either valid initials or a valid first name is enough.
        boolean initialsValid = this.includeInitials ?
                pc.isInitialsProvided() && pc.isInitialsValid(currentScope)
                || (pc.isFirstnameProvided() && pc.isFirstnameValid(currentScope)) :
                true;
        return pc.isNameValid(currentScope)
                && initialsValid
                && pc.isGenderValid(currentScope)
                && pc.isBirthdateValid(currentScope);
    }

    public boolean isNameValid(String name) {
        return !StringUtils.isBlank(name) && this.conversion.isValid(name);
    }

    public String normalizeGender(String gender) {
        return NameField.normalizeGender_1M_2VF(gender);
    }

    public boolean isGenderValid(String gender) {
        // Only a single character that normalizes to 1, 2 or 9 is accepted.
        return (gender != null && gender.trim().length() == 1 && "129".contains(normalizeGender(gender)));
    }

    public boolean isInitialsValid(String initials, String firstname) {
        String cVoorl = initials;
        // Falls back to the first name the same way getBasis does.
        if (StringUtils.isBlank(cVoorl)) cVoorl = firstname;
        return (!StringUtils.isBlank(cVoorl) && this.conversion.isValid(cVoorl));
    }

    /**
     * Provides means to handle the outcome of the formatting operation in <code>getBasis</code> in
     * case the birth date cannot be parsed.
     * <p>
     * This implementation returns a string of eight 'spaces'.
     * @param pc the records context.
     * @return the string for the birthdate characters in the pseudonym.
     */
    public String alternateBirthdateHandling(PseudonimizationRecordContext pc) {
        return this.formulas.space(8);
    }

    /**
     * Set to <code>false</code> to produce pseudonyms that do not include the initials,
     * the default is <code>true</code>.
     * @param includeInitials set to <code>false</code> to leave out the initials.
     */
    public void setIncludeInitials(boolean includeInitials) {
        this.includeInitials = includeInitials;
    }

    /**
     * The basis for the pseudonym contains the name. The name is left justified, the first
     * this number is used and the rest of the name is ignored. The default is 8 characters.
     * @param relevantNameCharacters number of left justified name characters included.
     */
    public void setRelevantNameCharacters(int relevantNameCharacters) {
        this.relevantNameCharacters = relevantNameCharacters;
    }

    public void setPaddingSuffixLength(int paddingSuffixLength) {
        // Replaces the current sector salt with this many spaces.
        this.sectorSalt = this.formulas.space(paddingSuffixLength);
    }

}
