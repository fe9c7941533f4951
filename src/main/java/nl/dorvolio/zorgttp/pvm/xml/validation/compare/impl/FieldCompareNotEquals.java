package nl.dorvolio.zorgttp.pvm.xml.validation.compare.impl;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

/**
 * Vergelijking (not equals) (case-sensitive) van een veld met een waarde.
 */
public class FieldCompareNotEquals
    extends FieldCompareEquals
{

    /** {@inheritDoc} */
    @Override
    public boolean compare(PseudonimizationRecordContext pc)
    {

        // Negates the whole result, including the false returned for a missing field.
        return !super.compare(pc);
    }

}
