/*
 * Accepts blank values and any value that Double.parseDouble can parse, and reports every other
 * value as an error.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//interface=xml, doc-item=numeric
public class NumericValidator extends SingleValueValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(NumericValidator.class);

    public NumericValidator() {
        super();
    }

    @Override
    protected ValidationDescription validateValue(final String value, final String sourceRef, final String additionalSourceRef) {
        if (isValueBlank(value) ) {
            return null;
        }
        // parseDouble trims surrounding whitespace and accepts forms such as "1e3", "-0.5", "NaN"
        // and "Infinity", while "12,5" fails because of the comma.
        try {
            Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            // The parse failure is only logged at debug level; the error description is built from
            // the value.
            LOGGER.debug(nfe.getClass().getName() + ": " + nfe.getMessage());
            return createError(value, sourceRef, additionalSourceRef);
        }
        return null;
    }
}
