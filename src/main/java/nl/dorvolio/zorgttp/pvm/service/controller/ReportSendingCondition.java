package nl.dorvolio.zorgttp.pvm.service.controller;

import java.io.File;

/**
 * Decides whether the report goes along with the delivery.
 */
public enum ReportSendingCondition {
    ALWAYS,
    ON_ERRORS_ONLY;

    /**
     * @param report the report to send.
     * @param validationResult the validation result code of the wizard state (2: errors).
     * @return the report, or null when it may not be sent.
     */
    public File convertReportToNullIfSendingIsNotAllowed(File report, int validationResult) {
        // ON_ERRORS_ONLY keeps the report only for result 2. Every other result code, including
        // success, withholds it.
        if (this == ON_ERRORS_ONLY && validationResult != 2) {
            return null;
        }
        return report;
    }
}
