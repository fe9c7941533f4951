package nl.dorvolio.zorgttp.pvm.xml.validation.compare.impl;

/**
 * Vergelijking (regexp) (case-sensitive) van een veld met een waarde.
 */
public class FieldCompareMatches
    extends FieldCompareEquals
{

    /** {@inheritDoc} */
    @Override
    boolean internalCompare(String trimmedActual, String expected)
    {
        // String.matches must cover the whole trimmed value, not just part of it. The pattern is
        // recompiled on every call.
        return trimmedActual.matches(expected);
    }

}
