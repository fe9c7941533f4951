/*
 * Rejects values shorter than a configured minimum length, returning an error description from
 * createError and null when the value is acceptable.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.AbstractLengthValidator;

//interface=xml, doc-item=minlength
public class MinLengthValidator extends AbstractLengthValidator {

    private int min;

    @Override
    protected ValidationDescription validateNonBlankValue(final String value, final String sourceRef, final String additionalSourceRef) {
        // min starts at 0, so every value passes until setMin is called; with min 3, "ab" fails
        // and "abc" passes.
        if ( value.length() < min ) {
            return createError(value, sourceRef, additionalSourceRef);
        }
        return null;
    }

    /**
     * Minimum length of accepted value.
     *
     * @param min
     */
    public void setMin(int min) {
        this.min = min;
    }
}
