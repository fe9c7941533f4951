package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.zorgttp.pseudonym.hash.justifiers.Justifier;

/**
 * Hashes birthdate and gender with type "G"; both fields must be provided.
 */
public class GeneratorGG extends JustifyingAggregatingGenerator {
    private GenderNormalizer genderNormalizer = new GenderNormalizer();
    private int BirthdateLabelIndex = -1;

    public GeneratorGG() {
        super();
        this.type = "G";
        this.onlyIfAllProvided = true;
        // Calls the overriding setLabels, so the birthdate index is set at construction.
        this.setLabels(Arrays.asList("built-in:dateOfBirth", "built-in:gender"));
    }

    @Override
    public void setLabels(List<String> labels) {
        super.setLabels(labels);
        // Reset so that a list without the built-in birthdate label formats no field as a date.
        // Only the first occurrence counts.
        this.BirthdateLabelIndex = -1;
        for (int index = 0; index < labels.size(); index++) {
            String label = labels.get(index);
            if ("built-in:dateOfBirth".equals(label)) {
                this.BirthdateLabelIndex = index;
                break;
            }
        }
    }

    /**
     * Returns the value of the field labeled by index. The mapping between
     * index and label is controlled by {@link #setLabels(List)}.
     *
     * @param pc the {@link PseudonimizationRecordContext}
     * @param i the index of the field to be retrieved from context
     * @return the value of the field specified by <code>label</code>.
     */
    @Override
    protected String getValue(PseudonimizationRecordContext pc, int i) {
        String result;
        if (this.BirthdateLabelIndex == i) {
            try {
                // We know for this expression to work we need the utilDate
                result = new SimpleDateFormat("yyyyMMdd").format(pc.getBirthdateAsUtilDate());
            }
            catch (ParseException e) {
                // A null value makes the whole basis null, giving the blank pseudonym.
                result = null;
            }
        }
        else {
            result = super.getValue(pc, i);
        }
        return result;
    }

    /**
     * Returns the gender normalizer for the field at index 1 and null for the other fields.
     *
     * @param i the index of the field to be lookup the justifier for
     * @return the justifier for this field.
     */
    @Override
    protected Justifier lookupJustifier(int i) {
        // Fixed to index 1 whatever the labels are; with the default labels that is the gender.
        return i == 1 ? this.genderNormalizer : null;
    }

    public static class GenderNormalizer implements Justifier {

        @Override
        public String justify(String value) {
            return normalizeGender(value);
        }

        public String normalizeGender(String gender) {
            // Single characters from these sets map to "1" or "2"; any other value passes through
            // unchanged.
            if ("1mM".contains(gender)) return "1";
            if ("2vVF".contains(gender)) return "2";
            else return gender;
        }

        public boolean isGenderValid(String gender) {
            // Only one character normalizing to 1, 2 or 9 is valid; "9" passes the normalizer
            // unchanged.
            return (gender != null && gender.trim().length() == 1 && "129".contains(normalizeGender(gender)));
        }
    }

    public boolean isGenderValid(String gender) {
        return this.genderNormalizer.isGenderValid(gender);
    }

}
