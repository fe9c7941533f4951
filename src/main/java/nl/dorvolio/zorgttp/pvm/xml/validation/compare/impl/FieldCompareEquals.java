package nl.dorvolio.zorgttp.pvm.xml.validation.compare.impl;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.validation.compare.FieldCompare;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vergelijking (equals) (case-sensitive) van een veld met een waarde.
 */
public class FieldCompareEquals
    implements FieldCompare
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FieldCompareEquals.class);

    /** De naam van het veld waarvan de waarde getest moet worden. */
    private String field;

    /** De waarde waar tegen getest moet worden. */
    private String expectedValue;

    /** {@inheritDoc} */
    @Override
    public boolean compare(PseudonimizationRecordContext pc)
    {
        String actualValue = pc.getValue(this.field);
        if (actualValue == null)
        {
            // A missing field never matches. In FieldCompareNotEquals this false is negated, so a
            // missing field counts as "not equal".
            return false;
        }

        // Only the field value is trimmed here; the expected value is already trimmed by setValue,
        // so both sides are compared without outer whitespace.
        String trimmedActualValue = actualValue.trim();
        // Subclasses change only internalCompare, so trimming, null handling and logging stay
        // shared.
        boolean valuesEqual = this.internalCompare(trimmedActualValue, this.expectedValue);
        // The guard skips building the argument array and source-ref string when debug is off.
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Field {}{} expected value {} does{}match {}.", new Object[] { this.field,
                StringUtils.isBlank(pc.getSourceRef()) ? "" : "[" + pc.getSourceRef() + "]", this.expectedValue,
                (valuesEqual) ? " " : " not ", trimmedActualValue });
        }
        return valuesEqual;
    }

    /**
     * Vergelijk waarden.
     * 
     * @param trimmedActual is de waarde uit het bestand (en gestript).
     * @param expected is de waarde om mee te vergelijken.
     * @return true indien voldaan wordt aan vergelijking.
     */
    boolean internalCompare(String trimmedActual, String expected)
    {
        // Exact, case-sensitive match. If setValue was never called, expected is null and this
        // returns false.
        return trimmedActual.equals(expected);
    }

    /**
     * Geeft veldnaam waarmee de vergelijking moet worden uitgevoerd.
     * @return veldnaam
     */
    public String getField()
    {
        return this.field;
    }

    /**
     * de naam van het veld dat opgezocht moet worden in de bestandcontext voor de vergelijking.
     * 
     * @param field is de naam van het veld dat de te vergelijken waarde bevat
     */
    public void setField(String field)
    {
        this.field = field;
    }

    /**
     * geeft waarde waar tegen vergeleken wordt.
     * @return waarde
     */
    public String getValue()
    {
        return this.expectedValue;
    }

    /**
     * zet waarde waar tegen vergeleken wordt.
     * 
     * @param value waarde waar tegen vergeleken moet worden
     */
    public void setValue(String value)
    {
        // Trimmed once at configuration time. A null argument throws NullPointerException.
        this.expectedValue = value.trim();
    }

}
