/*
 * Checks that ON_ERRORS_ONLY hands back the very same report File when called with 2, and replaces
 * it with null when called with 1.
 */
package nl.dorvolio.zorgttp.pvm.service.controller;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;

import org.junit.jupiter.api.Test;

class ReportSendingConditionTest {
    private final File report = new File("levering.xml.pvm.txt");

    @Test
    void reportGoesAlongOnlyWhenAllowed() {
        assertSame(report, ReportSendingCondition.ON_ERRORS_ONLY.convertReportToNullIfSendingIsNotAllowed(report, 2));
        assertNull(ReportSendingCondition.ON_ERRORS_ONLY.convertReportToNullIfSendingIsNotAllowed(report, 1));
    }
}
