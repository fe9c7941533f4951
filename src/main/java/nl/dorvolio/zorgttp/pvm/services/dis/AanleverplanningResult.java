package nl.dorvolio.zorgttp.pvm.services.dis;

/**
 * The result of an attempt to use the Aanleverplanning web service.
 *
 */
public class AanleverplanningResult {

    /** errormessage field if exists */
    private final String errorMessage;
    /** errordetail field if exists */
    private final String errorDetail;
    /** status field of the result */
    private final AanleverPlanningResultStatus status;

    /**
     * Constructor.
     * 
     * @param status
     *            The status.
     * @param errorMessage
     *            the error message in return.
     * @param errorDetail
     *            the error detail in return.
     */
    public AanleverplanningResult(AanleverPlanningResultStatus status, String errorMessage, String errorDetail) {
        // Status drives the handling in aanleverPlanningResult. The message and detail may be null
        // when the status is EXPECTED.
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    public AanleverPlanningResultStatus getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

}
