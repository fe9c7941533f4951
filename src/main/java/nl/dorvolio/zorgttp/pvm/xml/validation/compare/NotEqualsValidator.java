package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

/**
<pre>
Validator die controleert of een veld *NIET* gelijk is aan een verwachte waarde.
</pre>
 */
public class NotEqualsValidator
    extends CompareValidator
{

    /**
     * Construeert een NotEqualsValidator. 
     * Deze validator faalt als de te valideren waarde gelijk is aan de compareValue.
     */
    public NotEqualsValidator()
    {
        // "<>" expressed as EQUAL negated, so any nonzero compare passes.
        super(CompareValidator.CompareResult.EQUAL, true);
    }

}
