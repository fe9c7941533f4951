package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

/**
<pre>
Validator voor een waarde in het bestandveld dat kleiner is dan of gelijk aan compareValue.
</pre>
 */
public class LessThanOrEqualsValidator
    extends CompareValidator
{

    /**
     * Construeert een LessThanOrEqualsValidator. 
     * Deze validator faalt als de te valideren waarde groter is dan de compareValue.
     */
    public LessThanOrEqualsValidator()
    {
        // "<=" expressed as "not greater than": POSITIVE result, then negated.
        super(CompareValidator.CompareResult.POSITIVE, true);
    }
}
