package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.security.NoSuchAlgorithmException;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.MD5Impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates an <em>all-purpose</em> pseudonym from the value of a single field.
 * <p>
 * The field is selected by its label or by a {@link FieldSelector}. The value is
 * upper cased, trimmed and right justified to <code>fieldWidth</code> before it is hashed.
 * If the value is not provided and <code>onlyIfProvided</code> is set, no pseudonym
 * is generated; otherwise a blank pseudonym is generated.
 * @see PseudonymGenerator
 */
public class GeneratorAllPurposePseudonym implements PseudonymGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorAllPurposePseudonym.class);

    protected String prefix = "ZZ";
    protected int generation = 1;
    protected String type = "X";
    protected String label = null;
    protected boolean onlyIfProvided = true;
    protected int fieldWidth = 32;
    protected FieldSelector labelSelector;
    protected String sectorSalt = "          ";
    protected String drmlabel;

    private Formulas formulas = new Formulas();

    public GeneratorAllPurposePseudonym() {
        try {
            this.formulas.setMd5(MD5Impl.getInstance());
        }
        catch (NoSuchAlgorithmException e) {
            // Unlike BaseAggregatingGenerator, a missing MD5 is only logged, and the object is
            // still constructed.
            LOGGER.error("Unexpected, MD5 is supposed to be around", e);
        }
    }

    /**
     * Based on a record context it generates the pseudonym.
     * @param pc the record context
     * @return the pseudonym wrapped.
     */
    @Override
    public String generate(PseudonimizationRecordContext pc) {
        if (!pc.isPseudonymTypeEnabled(PseudonymType.ZORGTTP)) {
            return null;
        }

        // When a selector is set, it overwrites label on every call, and the resolved label stays
        // in the field afterwards.
        getValueForLabel(pc);

        // With neither a label nor a selector, no pseudonym is produced.
        if (this.label == null) {
            return null;
        }
        // Validity is checked without a scope.
        if (pc.isValueProvided(this.label) && pc.isValueValid(this.label)) {
            String value = pc.getValue(this.label);
            if (isValueBlank(value)) {
                return wrap("                            ");
            }
            else {
                // For example, " ab " becomes "AB" right-justified to fieldWidth (default 32)
                // before the salt is appended.
                String cbasis = this.formulas.rJust(this.formulas.allTrim(this.formulas.upper(value)), this.fieldWidth);
                return wrap(this.formulas.left(this.formulas.md5(cbasis + this.sectorSalt), 28));

            }
        }
        // A missing value gives null only with onlyIfProvided. A provided but invalid value always
        // gives the blank pseudonym.
        return (this.onlyIfProvided && !pc.isValueProvided(this.label))
                ? null
                : wrap("                            ");
    }

    private void getValueForLabel(PseudonimizationRecordContext pc) {
        if (this.label == null && this.labelSelector == null) {
            LOGGER.error("Both label and labelSelector have not been specified.");
        }
        else if (this.labelSelector != null) {
            // The selector takes precedence over a label set through setLabel.
            this.label = this.labelSelector.getField(pc);
        }
    }

    protected boolean isValueBlank(String value) {
        if (value == null) {
            return true;
        }
        return (value.trim().length() == 0);
    }

    protected String wrap(String value) {
        return GeneratorFormat.wrap(this.drmlabel, this.prefix, String.valueOf(this.generation), this.type, value);
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOnlyIfProvided(boolean onlyIfProvided) {
        this.onlyIfProvided = onlyIfProvided;
    }

    public void setFieldWidth(int fieldWidth) {
        this.fieldWidth = fieldWidth;
    }

    public void setLabelSelector(FieldSelector labelSelector) {
        this.labelSelector = labelSelector;
    }

    /**
     * Sets the salt appended to the basis before hashing.
     * @param sectorSalt the sector salt.
     */
    public void setSectorSalt(String sectorSalt) {
        this.sectorSalt = sectorSalt;
    }

    /**
     * Sets the label for the generated DRM pseudonym
     * @param drmlabel the valid DRM label.
     */
    public void setDrmlabel(String drmlabel) {
        GeneratorFormat.validateDrmLabel(drmlabel);
        this.drmlabel = drmlabel;
    }

}
