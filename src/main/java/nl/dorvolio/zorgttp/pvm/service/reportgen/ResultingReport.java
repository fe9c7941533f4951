package nl.dorvolio.zorgttp.pvm.service.reportgen;

import java.io.File;

/**
 * The report files of one run: the full report that stays with the user, and the report header
 * that goes along with the delivery.
 */
public class ResultingReport {
    private final File report;
    private final File reportHeader;

    /**
     * Holds the files as given and neither checks nor creates them.
     */
    public ResultingReport(File report, File reportHeader) {
        this.report = report;
        this.reportHeader = reportHeader;
    }

    public File getReport() {
        return report;
    }

    public File getReportHeader() {
        return reportHeader;
    }
}
