/*
 * Reports an error for each value that isValueBlank treats as blank and checks nothing else; a
 * null result from validateValue means the value passed.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

//interface=xml, doc-item=not-empty
public class NotEmptyValidator extends SingleValueValidator {

    public NotEmptyValidator() {
        super();
    }

    @Override
    protected ValidationDescription validateValue(final String value, String sourceRef, String additionalSourceRef) {
        if ( isValueBlank(value) ) {
            return createError(value, sourceRef, additionalSourceRef);
        }
        return null;
    }
}
