package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates a pseudonym using a converted domain (domain-conversion). This pseudonym can be used
 * for back-tracing to the original or to join some set of records for the same patient.
 * <p>
 * Ak conversion table 6 contains domain conversions. You can ask for a bridget if you do not
 * have ak conversion table
 * <table border="1">
 * <tr>
 * <th>domain</th>
 * <th>transformed domain</th>
 * </tr>
 * <tr>
 * <td>source</td>
 * <td>sector conversion target</td>
 * <td>commutative conversion</td>
 * <td>sector conversion source</td>
 * </tr>
 * <tr>
 * <td>&nbsp;</td>
 * <td>(bridget)</td>
 * <td>(y/n)</td>
 * <td>(x/k)</td>
 * <td>&nbsp;</td>
 * </tr>
 * <tr>
 * <td>AGB or UZI</td>
 * <td>x</td>
 * <td>(n)</td>
 * <td>k</td>
 * <td>WK3</td>
 * </tr>
 * <tr>
 * <td>AGB or UZI</td>
 * <td>k</td>
 * <td>(n)</td>
 * <td>k</td>
 * <td>ZP</td>
 * </tr>
 * <tr>
 * <td>AGB or UZI</td>
 * <td>x</td>
 * <td>(n)</td>
 * <td>x</td>
 * <td>ZH, Z2, ZP, RZ, ISO</td>
 * </tr>
 * <tr>
 * <td>AGB or UZI</td>
 * <td>k</td>
 * <td>(n)</td>
 * <td>x</td>
 * <td>&nbsp;</td>
 * </tr>
 * <tr>
 * <td>BSN</td>
 * <td>x</td>
 * <td>(n)</td>
 * <td>x</td>
 * <td>ZH, Z2, ZP, RZ, ISO</td>
 * </tr>
 * <tr>
 * <td>&nbsp;</td>
 * <td>&nbsp;</td>
 * <td>&nbsp;</td>
 * <td>&nbsp;</td>
 * <td>&nbsp;</td>
 * </tr>
 *
 * </table>
 */
public abstract class BaseGeneratorDomainConversion implements PseudonymGenerator {
    protected String label;
    protected boolean mandatory = true;
    protected String prefix;
    protected String type;
    protected String drmlabel;

    @Override
    public String generate(PseudonimizationRecordContext pc) {
        // Checks run in order: type disabled, then value missing, then blank value, then validity;
        // an invalid value always gets the empty pseudonym whatever mandatory says.
        if (!pc.isPseudonymTypeEnabled(generatedType())) {
            return null;
        }
        if (!pc.isValueProvided(label)) {
            // A missing or blank value gives the empty pseudonym when mandatory, otherwise the
            // record is skipped with null.
            return mandatory ? generateEmptyPseudonym() : null;
        }

        String value = pc.getValue(label);
        if (StringUtils.isBlank(value)) {
            return mandatory ? generateEmptyPseudonym() : null;
        }
        // A valid value is passed through as the pseudonym itself, with only the optional DRM
        // label added and no prefix or type.
        return isValid(pc, value) ? GeneratorFormat.wrap(drmlabel, value) : generateEmptyPseudonym();
    }

    protected abstract PseudonymType generatedType();

    private boolean isValid(PseudonimizationRecordContext pc, String value) {
        // Checked in the default scope; the context's own validity check runs before the subclass
        // pattern.
        if (!pc.isValueValid(label)) {
            return false;
        }
        return isValidValue(value);
    }

    /** Check for valid sequences for this case */
    protected abstract boolean isValidValue(String value);

    protected abstract String generateEmptyPseudonym();

    // Setters

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setDrmlabel(String drmlabel) {
        GeneratorFormat.validateDrmLabel(drmlabel);
        this.drmlabel = drmlabel;
    }
}
