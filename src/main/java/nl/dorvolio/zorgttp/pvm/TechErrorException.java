package nl.dorvolio.zorgttp.pvm;

/**
 * A technical failure that ends the run; not a validation error in the delivered data.
 */
public class TechErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public TechErrorException(String message) {
        super(message);
    }

    /**
     * Keeping the cause lets the log show the underlying stack trace.
     */
    public TechErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
