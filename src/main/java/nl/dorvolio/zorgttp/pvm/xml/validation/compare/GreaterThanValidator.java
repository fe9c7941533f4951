package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

/**
<pre>
Validator voor een waarde in het bestandveld dat groter is dan compareValue.
</pre>
 */
public class GreaterThanValidator
    extends CompareValidator
{

    /**
     * Construeert een GreaterThanValidator. 
     * Deze validator faalt als de te valideren waarde kleiner of gelijk is aan de compareValue.
     */
    public GreaterThanValidator()
    {
        // Passes only when the value is strictly above compareValue.
        super(CompareValidator.CompareResult.POSITIVE, false);
    }
}
