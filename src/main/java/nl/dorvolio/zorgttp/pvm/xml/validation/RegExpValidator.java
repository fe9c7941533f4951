/*
 * Checks each non-blank value against a regular expression that must match the whole value, or,
 * with inverse set, must not match it.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

//interface=xml, doc-item=regexp
public class RegExpValidator extends SingleValueValidator {

    protected String pattern;
    protected Pattern patternCompiled;
    protected boolean inverse = false;

    public RegExpValidator() {
        super();
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        // The pattern is compiled here, so setPattern takes effect from the next run; with no
        // pattern set every value passes.
        if (pattern != null) {
            patternCompiled = Pattern.compile(pattern);
        }
        return null;
    }

    @Override
    protected ValidationDescription validateValue(final String value, final String sourceRef, final String additionalSourceRef) {
        if (isValueBlank(value)) {
            return null;
        }
        if (patternCompiled != null) {
            Matcher matcher = patternCompiled.matcher(value);
            // The XOR flips the outcome: with inverse false an unmatched value is an error, and
            // with inverse true a matched value is.
            if (!matcher.matches() ^ inverse) {
                return createError(value, sourceRef, additionalSourceRef);
            }
        }
        return null;
    }

    /**
     * @param inverse
     *            invert the validation, for example to check if a value does
     *            <u>not</u> match an expression
     */
    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
