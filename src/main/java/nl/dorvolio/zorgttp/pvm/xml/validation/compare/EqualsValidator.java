package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

/**
<pre>
Validator die controleert of een veld gelijk is aan een verwachte waarde. 
De beide waarden (zowel compareValue als het veld dat de te vergelijken waarde bevat) worden eerst omgezet 
naar een BigDecimal voordat ze met elkaar worden vergeleken. Dit maakt getallen met verschillend formaat 
(zoals <code>0</code> en <code>0.00</code>) mogelijk.
De waarden worden herkend met US-standaard (full-stop als decimaal-scheidingsteken) als een NL-standaard. In 
deze laatste wijze wordt de komma als decimaal-scheidingsteken gebruikt en worden
full-stops gebruikt om de duizendtallen te scheiden.
</pre>
 */
public class EqualsValidator
    extends CompareValidator
{

    /**
     * Construeert een EqualsValidator. 
     * Deze validator faalt als de te valideren waarde niet gelijk is aan de compareValue.
     */
    public EqualsValidator()
    {
        // Passes only when compareTo returns 0; no negation.
        super(CompareValidator.CompareResult.EQUAL, false);
    }

}
