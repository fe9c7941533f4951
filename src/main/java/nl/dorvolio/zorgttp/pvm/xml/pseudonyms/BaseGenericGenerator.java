/*
 * Builds a pseudonym from the values of a configured list of fields. generate runs its gates in
 * order: a disabled pseudonym type, a failed fieldCompare and an empty label list each yield null.
 * Missing values yield null or empty(), depending on onlyIfProvided. Invalid values yield empty(),
 * and only when every value is valid are they concatenated and passed to build. Subclasses supply
 * empty, build and generatedType, so the shape of the final pseudonym is theirs.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl.GenericField;
import nl.dorvolio.zorgttp.pvm.xml.validation.compare.FieldCompare;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a pseudonym from all field contents listed in <i>labels</i>
 */
public abstract class BaseGenericGenerator implements PseudonymGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseGenericGenerator.class);
    private List<GenericField> labels;
    /**
     * When set, a record whose comparison fails gets no pseudonym at all.
     */
    private FieldCompare fieldCompare = null; // When not used, decisions depend on the contents of the labels
    /**
     * True means a record with any missing field gets null rather than the empty pseudonym.
     */
    private boolean onlyIfProvided = true;
    private PseudonimizationScope scope = PseudonimizationScope.DEFAULT_SCOPE;
    protected String sectorSalt;
    protected String drmlabel;

    @Override
    public String generate(PseudonimizationRecordContext pc) {
        if (!pc.isPseudonymTypeEnabled(generatedType())) {
            return null;
        }

        if (fieldCompare != null && !fieldCompare.compare(pc)) {
            return null;
        }

        if (labels == null || labels.isEmpty()) {
            LOGGER.error("No labels found.");
            return null;
        }

        // The missing-value check comes before the validity check, so a missing field is never
        // reported as invalid.
        if (hasMissingValues(pc)) {
            if (onlyIfProvided) {
                return null;
            }
            return empty();
        }

        if (allValid(pc)) {
            String cBasis = computeBasis(pc);
            return build(cBasis);
        }
        return empty();
    }

    /** @return the pseudonym used when values are missing or invalid */
    protected abstract String empty();

    /** @return the pseudonym computed from the concatenated field values */
    protected abstract String build(String basis);

    private boolean allValid(PseudonimizationRecordContext pseudonimizationRecordContext) {
        boolean value = true;
        // The loop stops at the first invalid field. Every field is checked against the configured
        // scope.
        for (int i = 0; i < labels.size() && value; i++) {
            // Field names are resolved through GenericField.getName with the context, so the label
            // looked up can vary per record.
            value = pseudonimizationRecordContext.isValueValid(labels.get(i).getName(pseudonimizationRecordContext),
                    scope);
        }
        return value;
    }

    private boolean hasMissingValues(PseudonimizationRecordContext pseudonimizationRecordContext) {
        boolean hasMissing = false;
        for (int i = 0; i < labels.size() && !hasMissing; i++) {
            hasMissing = !pseudonimizationRecordContext.isValueProvided(labels.get(i).getName(pseudonimizationRecordContext));
        }
        return hasMissing;
    }

    private String computeBasis(PseudonimizationRecordContext pseudonimizationRecordContext) {
        StringBuilder cBasis = new StringBuilder();
        // Values are read through GenericField.getValue and joined with no separator: fields
        // holding "1990-01-01" and "M" give "1990-01-01M".
        for (GenericField label : labels) {
            cBasis.append(label.getValue(pseudonimizationRecordContext));
        }
        return cBasis.toString();
    }

    // Setters

    public void setLabels(List<GenericField> labels) {
        this.labels = labels;
    }

    public void setFieldCompare(FieldCompare fieldCompare) {
        this.fieldCompare = fieldCompare;
    }

    public void setOnlyIfProvided(boolean onlyIfProvided) {
        this.onlyIfProvided = onlyIfProvided;
    }

    public void setScope(PseudonimizationScope scope) {
        this.scope = scope;
    }

    public void setSectorSalt(String sectorSalt) {
        this.sectorSalt = sectorSalt;
    }

    public void setDrmlabel(String drmlabel) {
        // Validation throws before the assignment, so an invalid label leaves the field unchanged.
        GeneratorFormat.validateDrmLabel(drmlabel);
        this.drmlabel = drmlabel;
    }

    protected abstract PseudonymType generatedType();
}
