package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

/** Used to obtain a specific <i>resulting value</i> based on a specific source value. */
public interface FieldSelector {

    /** @return the field to be used as the field to be pseudonymized. */
    String getField(PseudonimizationRecordContext pseudonimizationRecordContext);
}
