/*
 * Chooses between two masks for each field value: if the configured condition holds the value goes
 * to the when mask, otherwise to the otherwise mask. The otherwise mask starts out as a
 * BlankingMask with a single space as blanks and zero characters kept. The condition is tested as
 * a regex if one is set, else as a comparison with compareValue, else it is false.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.route.ddd.BlankingMask;

/**
 * Condition match component for the purpose of masking content
 */
public class ConditionMask implements FieldMaskingFixedPositionXMLEventReader.Mask {
    /**
     * Whether {@code compareValue} is compared ignoring case.
     */
    boolean ignoreCase = false;
    String compareValue;
    String regex;

    private FieldMaskingFixedPositionXMLEventReader.Mask when;
    private FieldMaskingFixedPositionXMLEventReader.Mask otherwise;

    public ConditionMask() {
        // blank entirely, by default, and keep no characters!
        BlankingMask blankEntirely = new BlankingMask();
        blankEntirely.setBlanks(" ");
        blankEntirely.setCharactersToKeep(0);
        otherwise = blankEntirely;
    }

    /**
     *
     * @param value field content to mask or not mask, based on the configuration.
     * @return masked value
     */
    @Override
    public String apply(String value) {
        if (conditionHolds(value)) {
            return when.apply(value);
        }
        return otherwise.apply(value);
    }

    protected boolean conditionHolds(String value) {
        // A set regex takes precedence, so compareValue and ignoreCase are ignored while regex is
        // non-null. With neither set, every value goes to the otherwise mask.
        if (regex != null) {
            return valueMatches(regex, value);
        } else if (compareValue != null) {
            if (ignoreCase) {
                return valueEqualsIgnoreCase(compareValue, value);
            } else {
                return valueEquals(compareValue, value);
            }
        } else {
            return false;
        }
    }

    protected boolean valueEquals(String reference, String value) {
        // reference is the configured compareValue, non-null here, so a null value gives false
        // rather than an exception.
        return reference.equals(value);
    }

    protected boolean valueEqualsIgnoreCase(String reference, String value) {
        return reference.equalsIgnoreCase(value);
    }

    /**
     * String.matches needs the whole value to match, so regex "\\d+" accepts "123" but not "a123".
     */
    protected boolean valueMatches(String regex, String value) {
        // simple variant, no precompiled regex pattern
        return value.matches(regex);
    }

    public void setCompareValue(String compareValue) {
        this.compareValue = compareValue;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setWhen(FieldMaskingFixedPositionXMLEventReader.Mask when) {
        this.when = when;
    }
    public void setOtherwise(FieldMaskingFixedPositionXMLEventReader.Mask otherwise) {
        this.otherwise = otherwise;
    }
}
