package nl.dorvolio.zorgttp.pvm.reporting;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.service.reportgen.ResultingReport;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the report files of a run by rendering Velocity templates from the class path. The
 * context holds the result ("result"), its errors ("errors") and their summary per code
 * ("errorsSummary"), the input file name ("inputFile"), an XML escaper ("esc") and the entries
 * of every report contributor. For the entries whose key a template cannot name in advance, such
 * as a histogram's, it also holds the keys the contributors returned ("contributions") and the
 * context itself ("report").
 */
public class ReportWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportWriter.class);

    private final VelocityEngine engine = new VelocityEngine();
    private File reportDirectory = new File(".");
    private static final String REPORT_TEMPLATE = "reports/report.xml.vm";
    private static final String HEADER_TEMPLATE = "reports/reportheader.vm";
    private List<ReportContributor> reportContributors = new ArrayList<>();
    private File reportFile;
    private File headerFile;

    public ReportWriter() {
        // Templates are read only from the class path, so the template names are resource paths.
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    /**
     * Names the report files after the selected input: {@code <name>.report.xml} and
     * {@code <name>.pvm.txt}, in the report directory.
     */
    public void createReportFileNames(File selected) throws TechErrorException {
        // Must run before generate and generateDetailedReport, which write to the names set here.
        try {
            Files.createDirectories(reportDirectory.toPath());
        } catch (IOException e) {
            throw new TechErrorException("Kan de rapportmap niet maken: " + reportDirectory, e);
        }
        // Only the input's name is used. Example: "aanlevering.csv" gives
        // "aanlevering.csv.report.xml" and "aanlevering.csv.pvm.txt"; existing files are
        // overwritten.
        reportFile = new File(reportDirectory, selected.getName() + ".report.xml");
        headerFile = new File(reportDirectory, selected.getName() + ".pvm.txt");
    }

    public ResultingReport generate(DefaultProcessingResult result, File input) throws TechErrorException {
        Map<String, Object> context = createContext(result, input);
        render(REPORT_TEMPLATE, context, reportFile);
        // Rendered after the report, so a report failure leaves the header file unwritten.
        render(HEADER_TEMPLATE, context, headerFile);
        LOGGER.info("Report written to {}", reportFile);
        return new ResultingReport(reportFile, headerFile);
    }

    /**
     * Writes the full report again, now that the result holds the sending result.
     */
    public void generateDetailedReport(DefaultProcessingResult result, File input) throws TechErrorException {
        // Only the report is rewritten; the header file keeps its first content.
        render(REPORT_TEMPLATE, createContext(result, input), reportFile);
    }

    private Map<String, Object> createContext(DefaultProcessingResult result, File input) {
        Map<String, Object> context = new HashMap<>();
        context.put("result", result);
        context.put("errors", result.getErrors());
        context.put("errorsSummary", result.getErrorsSummary());
        // An empty name spares the templates a null check.
        context.put("inputFile", input == null ? "" : input.getName());
        // The class itself goes in, so templates call its static escape methods through $esc.
        context.put("esc", StringEscapeUtils.class);
        List<String> contributions = new ArrayList<>();
        context.put("contributions", contributions);
        // Templates read contributions whose key they cannot know in advance as $report.get(key).
        context.put("report", context);
        // Contributors run after the fixed entries, so a contributor using the same key replaces
        // one.
        for (ReportContributor contributor : reportContributors) {
            String key = contributor.addContribution(context);
            // A null key puts nothing on the list of contributions.
            if (key != null) {
                contributions.add(key);
            }
        }
        return context;
    }

    private void render(String template, Map<String, Object> context, File target) throws TechErrorException {
        try (Writer w = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
            engine.getTemplate(template, "UTF-8").merge(new VelocityContext(context), w);
        } catch (IOException | RuntimeException e) {
            throw new TechErrorException("Kan het rapport " + target + " niet schrijven", e);
        }
    }

    public void setReportDirectory(File reportDirectory) {
        this.reportDirectory = reportDirectory;
    }

    public void setReportContributors(List<ReportContributor> reportContributors) {
        this.reportContributors = reportContributors;
    }
}
