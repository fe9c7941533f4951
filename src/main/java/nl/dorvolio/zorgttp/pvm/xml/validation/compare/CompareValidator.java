package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

import java.math.BigDecimal;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basisklasse voor vergelijkingsvalidators (&lt;, &lt;=, =, &gt;, &gt;=, &lt;&gt;).
 */
public class CompareValidator
    extends SingleValueValidator
{

    /**
     * Direction of compareTo(value, compareValue): NEGATIVE means value below compareValue,
     * POSITIVE above. Each subclass picks one of these plus a negate flag.
     */
    public enum CompareResult
    {
        POSITIVE, EQUAL, NEGATIVE;
    }

    /**
     * Standaard logging framework.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CompareValidator.class);

    /**
     * De waarde waarmee vergeleken wordt.
     */
    private BigDecimal compareValue;

    /** Indien true melden niet-numerieke waarden als fout. */
    private boolean strict = false;

    /** Het gezochte vergelijkingsresultaat voor <, =, >. */
    private CompareResult compare_result;

    /** Indien true dan wordt de uitkomst omgedraaid, invert/negate (ook de <>). */
    private boolean compare_neg;

    /**
     * The six operators come from three results times negation, e.g. >= is "not NEGATIVE" and <>
     * is "not EQUAL".
     */
    protected CompareValidator(CompareResult compare_result, boolean compare_neg)
    {
        this.compare_result = compare_result;
        this.compare_neg = compare_neg;
    }

    /**
     * {@inheritDoc}
     * 
     * @see SingleValueValidator#validateValue(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    protected ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef)
    {
        // Stays false when the wanted result is not met, so only the matching branch below can
        // pass the value.
        boolean result = false;

        // compareValue moet zijn ingesteld.

        if (this.compareValue == null)
        {
            // Checked before the blank test, so an unconfigured validator fails even on empty
            // fields.
            throw new IllegalStateException("Configuration error: compareValue is empty");
        }

        // Normale (lege) waarde zaken.
        if (isValueBlank(value))
        {
            // Blank input always passes, whatever the operator or strict setting.
            return null; // geen waarde laten we door
        }

        try
        {
            Comparable<BigDecimal> cpValue = createComparableObject(value.trim());
            // BigDecimal.compareTo ignores scale, so "0", "0.00" and "0,00" compare equal;
            // equals() would not.
            int compare = cpValue.compareTo(this.compareValue);
            if (this.compare_result == CompareResult.NEGATIVE && compare < 0)
            {
                result = true;
            }
            else if (this.compare_result == CompareResult.EQUAL && compare == 0)
            {
                result = true;
            }
            else if (this.compare_result == CompareResult.POSITIVE && compare > 0)
            {
                result = true;
            }

            // Negation applies after matching, so e.g. NotEquals passes every value with compare
            // != 0.
            if (this.compare_neg)
            {
                result = !result;
            }

            if (result)
            {
                // Geslaagd; geen foutregel teruggeven
                return null;
            }
            else
            {
                // Leidt tot een fout
                return createError(value, sourceRef, additionalSourceRef);
            }
        }
        catch (NumberFormatException e)
        {
            // Non-numeric input fails only when strict; otherwise it passes silently.
            if (strict)
            {
                // De waarde kon niet omgezet worden naar een getal.
                return createError(value, sourceRef, additionalSourceRef);

            }
            return null;
        }
    }

    /**
     * Accepteert getallen in BigDecimal formaat, NL-notatie (19,9999, 15.148,88) en US-notatie (15,148.88).
     * 
     * @param value
     *            is de waarde die geëvalueerd moet worden
     * @return de waarde als een getal
     */
    protected BigDecimal createComparableObject(String value)
        throws NumberFormatException
    {
        // Input matching neither pattern goes to BigDecimal unchanged, so plain forms like "1E3"
        // still parse.
        String normalized = value;
        // A comma with digits after it marks NL notation: "15.148,88" becomes "15148.88" and
        // "19,9999" becomes "19.9999".
        if (value.matches("[-+]?\\d{1,3}(\\.?\\d{3})*,\\d+"))
        {
            // NL-notatie: eerst de punten weghalen en de komma vervangen door een punt
            normalized = value.replaceAll("\\.", "").replaceFirst(",", ".");
        }
        else if (value.matches("[-+]?\\d{1,3}(\\,\\d{3})*(.\\d+)?"))
        {
            // Here "." is an unescaped regex wildcard, so any character may stand before the
            // fraction digits; only commas are removed, "15,148.88" gives "15148.88". A value like
            // "1,234" matches the NL pattern first and becomes 1.234, not 1234.
            normalized = value.replaceAll(",", "");
        }
        return new BigDecimal(normalized);
    }

    /**
     * Zet de waarde waarmee vergeleken wordt (rechterzijde). Intern moet de waarde omgezet worden naar een getal
     * zodat bij de vergelijking een getal-vergelijking losgelaten kan worden waardoor de 0==0.0==0.00==0,00 er
     * uitkomt.
     * 
     * @param compareValue
     *            is de waarde waarmee vergeleken wordt
     * @throws NumberFormatException
     *             indien de waarde niet om te rekenen is naar een decimaal
     */
    public void setCompareValue(String compareValue)
        throws NumberFormatException
    {
        try
        {
            // Parsed with the same rules as field values, so both sides compare as numbers. A null
            // argument throws NullPointerException here.
            this.compareValue = createComparableObject(compareValue.trim());
        }
        catch (NumberFormatException e)
        {
            // Clears any earlier value so a failed setter cannot leave a stale bound; validation
            // then throws IllegalStateException.
            this.compareValue = null;
            throw e;
        }
    }

    /**
     * Oude naam van de eigenschap compareValue; logt een waarschuwing en zet de waarde.
     * @param compareValue
     *            is de waarde waarmee vergeleken wordt
     * @throws NumberFormatException
     *             indien de waarde niet om te rekenen is naar een decimaal
     * @deprecated waarde moet worden gezet met {@link #setCompareValue(String)}.
     */
    public void setRigthSideValue(String compareValue)
        throws NumberFormatException
    {
        LOGGER.warn("Depricated usage: the \"rightside\" property. This property has been replaced by \"compareValue\".");
        setCompareValue(compareValue);

    }

    /**
     * zet of niet-numerieke waarden als fout worden gemeld.
     * 
     * @param strict
     *            true om niet-numerieke waarden als fout te melden
     */
    public void setStrict(boolean strict)
    {
        this.strict = strict;
    }
}
