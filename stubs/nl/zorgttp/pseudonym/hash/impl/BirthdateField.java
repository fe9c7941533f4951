/*
 * Stand-in for the ZorgTTP pseudonym library's birth date field, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.pseudonym.hash.impl;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

/**
 * The birth date of a record, read with the record's birth date pattern and written in
 * {@code outFormatPattern} (default "yyyyMMdd"), the form in which it is hashed.
 */
public class BirthdateField {
    private DateTimeFormatter outFormat = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * @param pc the record.
     * @return the formatted birth date, or "" when the record has no birth date or it cannot be
     * read.
     */
    public String getValue(PseudonimizationRecordContext pc) {
        if (!pc.isBirthdateProvided()) {
            return "";
        }
        try {
            return this.outFormat.format(pc.getBirthdateAsDate());
        } catch (DateTimeParseException e) {
            return "";
        }
    }

    public void setOutFormatPattern(String pattern) {
        this.outFormat = DateTimeFormatter.ofPattern(pattern);
    }
}
