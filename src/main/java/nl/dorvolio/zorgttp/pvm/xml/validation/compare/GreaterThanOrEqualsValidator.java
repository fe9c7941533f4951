package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

/**
<pre>
Validator voor een waarde in het bestandveld dat groter is of gelijk aan compareValue.
</pre>
 */
public class GreaterThanOrEqualsValidator
    extends CompareValidator
{

    /**
     * Construeert een GreaterThanOrEqualsValidator. 
     * Deze validator faalt als de te valideren waarde kleiner is dan de compareValue.
     */
    public GreaterThanOrEqualsValidator()
    {
        // ">=" expressed as "not less than": NEGATIVE result, then negated.
        super(CompareValidator.CompareResult.NEGATIVE, true);
    }
}
