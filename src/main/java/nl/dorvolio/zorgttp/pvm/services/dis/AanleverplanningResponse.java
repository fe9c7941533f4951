package nl.dorvolio.zorgttp.pvm.services.dis;

import com.mimedex.dis.pvm.types.Aanleverplanning;

import javax.net.ssl.SSLException;

/**
 * This class encapsulates the status of an aanleverPlanning call.
 *
 */
public class AanleverplanningResponse {

    /** value which indicates that the delivery is expected. */
    public static final String EXPECTED = "VERWACHT";

    private final String status;
    private final String errorDescription;
    private final boolean technicalProblem;

    /**
     * Create an aanleverplanning return value object.
     * 
     * @param status
     *            the result, either verwacht or not.
     * @param errorDescription
     *            the error description.
     */
    public AanleverplanningResponse(String status, String errorDescription) {
        this.status = status;
        this.errorDescription = errorDescription;
        this.technicalProblem = false;
    }

    /**
     * Create an aanleverplanning result object from a technical exception. The status will not exist. isExpected is also never true.
     * 
     * @param e
     *            an exception triggered by an attempt to contact aanleverplanningService.
     */
    public AanleverplanningResponse(Exception e) {
        // A technical response has no status, so isExpected is always false.
        this.status = null;
        this.errorDescription = selectExceptionMessage(e);
        this.technicalProblem = true;
    }

    /**
     * Create an aanleverplanning result object from the response the web service returned.
     * 
     * @param result
     *            an object returned by the web service.
     */
    public AanleverplanningResponse(Aanleverplanning result) {
        this.status = result.getStatus();
        this.errorDescription = result.getErrorDescription();
        this.technicalProblem = false;
    }

    public boolean isExpected() {
        // The constant is compared against the status, so a null status yields false and never
        // throws. The comparison is case-sensitive.
        return EXPECTED.equals(status);
    }

    public String getStatus() {
        return status;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public boolean isTechnicalProblem() {
        return technicalProblem;
    }

    /**
     * The topmost exception might not be the most informational. Prefer the message of an SSLException in the cause chain.
     * 
     * @param e
     *            the exception.
     * @return the message of the exception to show on screen.
     */
    private String selectExceptionMessage(Throwable e) {
        // The first SSLException in the cause chain wins. If there is none, the message of the
        // outermost exception is used, even if it is null.
        Throwable mostInformational = e;
        Throwable cause = e.getCause();
        while (cause != null) {
            if (cause instanceof SSLException) {
                mostInformational = cause;
                break;
            }
            cause = cause.getCause();
        }
        return mostInformational.getMessage();
    }
}
