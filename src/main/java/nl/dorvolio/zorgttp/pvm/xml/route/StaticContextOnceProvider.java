package nl.dorvolio.zorgttp.pvm.xml.route;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

/**
 * Context provider for which a static content is set when this is first time this context is created,
 * a subsequently generated context is raw.
 * <pre>
 * &lt;bean class="nl.dorvolio.zorgttp.pvm.xml.route.StaticContextOnceProvider" id="lunch_id">
 *     &lt;property name="staticValues">
 *         &lt;map>
 *             &lt;entry key="lunchId" value="e47ceed2824aeef00031ffe342b9a01d" />
 *         &lt;/map>
 *     &lt;/property>
 * &lt;/bean>
 * </pre>
 *
 */
public class StaticContextOnceProvider extends StaticContextProvider implements PseudonimizationRecordContextValidator {

    /**
     * Counts contexts since the last beforeFirstRecord; only the first one gets the static values.
     */
    private int counter = 0;

    @Override
    protected PseudonimizationRecordContext addLabelValuePairs(PseudonimizationRecordContext recordContext) {

        // Only the first context per file receives the static values; later ones are returned
        // unchanged.
        if (counter == 0) {
            counter++;
            return super.addLabelValuePairs(recordContext);

        } else {
            return recordContext;
        }
    }

    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        return null;
    }

    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        // Resetting per file lets the first record of each file get the static values again.
        counter = 0;
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        return null;
    }
}
