package nl.dorvolio.zorgttp.pvm.core;

/**
 * Creates the validation descriptions that validators report.
 */
@FunctionalInterface
public interface ValidationDescriptionFactory {
    /**
     * Parameters follow the order of the ValidationDescription constructor.
     */
    ValidationDescription create(int code, String field, String errorMsg, String content, String sourceRef,
                                 boolean fatal, String additionalSourceRef);
}
