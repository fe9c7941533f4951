/*
 * Each call builds a new ValidationDescription from the arguments exactly as given, with no
 * checks, so null values are stored as they are.
 */
package nl.dorvolio.zorgttp.pvm.core;

/**
 * Creates plain validation descriptions.
 */
public class ValidationDescriptionFactoryImpl implements ValidationDescriptionFactory {
    @Override
    public ValidationDescription create(int code, String field, String errorMsg, String content, String sourceRef,
                                        boolean fatal, String additionalSourceRef) {
        return new ValidationDescription(code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
    }
}
