package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

/**
<pre>
Validator voor een waarde in het bestandveld dat kleiner is dan compareValue.
</pre>
 */
public class LessThanValidator
    extends CompareValidator
{

    /**
     * Construeert een LessThanValidator. 
     * Deze validator faalt als de te valideren waarde groter is dan of gelijk is aan de compareValue.
     */
    public LessThanValidator()
    {
        // Passes only when the value is strictly below compareValue.
        super(CompareValidator.CompareResult.NEGATIVE, false);
    }
}
