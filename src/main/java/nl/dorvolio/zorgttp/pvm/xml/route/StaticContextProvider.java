package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;

/**
 * Context provider that has a static content for each record and provides a raw record context without
 * any special marking. Users may want to track the individual records, but this is not done by default.
 * <pre>
 * &lt;bean class="nl.dorvolio.zorgttp.pvm.xml.route.StaticContextProvider" id="example_id">
 *     &lt;property name="staticValues">
 *         &lt;map>
 *             &lt;entry key="exampleId" value="c103703e120ae8cc73c9248622f3cd1e" />
 *         &lt;/map>
 *     &lt;/property>
 * &lt;/bean>
 * </pre>
 *
 * Additional providers can be configured to supplement the context with additional information.
 */
public class StaticContextProvider implements PseudonimizationRecordContextFactory {

    /**
     * Delegate that creates the base context before the static values are added.
     */
    private PseudonimizationRecordContextFactory recordContextFactory = DefaultPseudonimizationRecordContext::new;

    private Map<String, String> staticValues = new HashMap<>();

    @Override
    public PseudonimizationRecordContext createRecordContext() {
        return addLabelValuePairs(recordContextFactory.createRecordContext());
    }

    protected PseudonimizationRecordContext addLabelValuePairs(PseudonimizationRecordContext recordContext) {
        // A null map adds nothing; values are set on each new context.
        if (staticValues != null) {
            staticValues.forEach(recordContext::setValue);
        }
        return recordContext;
    }

    /**
     * Configure the values for the record context to make the key/value pairs resolvable.
     * @param staticValues values with which the record context is modified
     */
    public void setStaticValues(Map<String, String> staticValues) {
        this.staticValues = staticValues;
    }

    public void add(String label, String value) {
        // With a null map set through setStaticValues, this throws NullPointerException.
        staticValues.put(label, value);
    }

    /**
     * Configure a {@link PseudonimizationRecordContextFactory} that produces the default, raw contexts that
     * need to be modified by this provider.
     *
     * @param recordContextFactory delegate factory that generates the basis for record contexts
     */
    public void setRecordContextFactory(PseudonimizationRecordContextFactory recordContextFactory) {
        // Null is rejected here because createRecordContext calls the delegate without a check.
        if (recordContextFactory == null) {
            throw new IllegalArgumentException("Cannot take null as a delegate factory");
        }
        this.recordContextFactory = recordContextFactory;
    }
}
