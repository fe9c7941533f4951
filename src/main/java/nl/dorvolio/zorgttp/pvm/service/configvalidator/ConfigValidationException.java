package nl.dorvolio.zorgttp.pvm.service.configvalidator;

/**
 * The configuration is not fit for a run.
 */
public class ConfigValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * A checked exception, so every caller of a validation method must handle it.
     */
    public ConfigValidationException(String message) {
        super(message);
    }
}
