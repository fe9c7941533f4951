/*
 * Implementations collect what a run reports: application name and version, start and end times,
 * the sending result, counts of generated and empty pseudonyms, header properties by path, and
 * validation errors, which the two error queries summarize.
 */
package nl.dorvolio.zorgttp.pvm;

import java.util.Date;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * Collects the outcome of one run: counts, header properties and validation errors.
 */
public interface ProcessingResult {
    void setAppName(String appName);

    void setPvmVersion(String pvmVersion);

    void setStartProcessingDate(Date date);

    void setEndProcessingDate(Date date);

    void setSendingResult(int sendingResult);

    void addGeneratedPseudonym();

    void addEmptyPseudonym();

    long getGeneratedPseudonymCount();

    long getEmptyPseudonymCount();

    void addErrorDesc(ValidationDescription description);

    void addHeaderProperty(String path, String value);

    boolean isThereAnyError();

    boolean isThereAnyFatalError();
}
