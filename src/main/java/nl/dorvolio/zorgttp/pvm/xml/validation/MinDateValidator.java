/*
 * Accepts a date string when the inherited compare reports it AFTER or EQUAL to the date given at
 * construction, so a value on the minimum date itself passes.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.xml.std.AbstractDateValidator;

//interface=xml, doc-item=mindate
public class MinDateValidator extends AbstractDateValidator {

    public MinDateValidator(String minDate) {
        super(minDate);
    }

    public boolean isNewer(String comparedDateString) {
        final DateCompareResult result = compare(comparedDateString);
        return result.equals(DateCompareResult.AFTER) || result.equals(DateCompareResult.EQUAL);
    }
}
