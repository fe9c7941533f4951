package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.Map;

/**
 * Adds its own entry to the context that the report templates are rendered from.
 */
public interface ReportContributor {
    /**
     * @return the key the contribution was put under.
     */
    String addContribution(Map<String, Object> reportContext);
}
