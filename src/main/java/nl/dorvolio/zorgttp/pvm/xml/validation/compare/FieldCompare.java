package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

/**
 * Basis interface voor de vergelijking op field-level.
 */
public interface FieldCompare
{
    /**
     * Voer de vergelijking uit.
     * @param pc is het huidige contextobject dat toegang geeft tot de waarden van het bestand.
     * @return true indien de uitkomst van de test true is.
     */
    boolean compare(PseudonimizationRecordContext pc);
}
