package nl.dorvolio.zorgttp.pvm.xml;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

/**
 * Validation of pseudonimization record contexts.
 */
public interface PseudonimizationRecordContextValidator {

    /**
     * The pseudonimization validator checks the pseudonimizer context and collects and logs all findings.
     *
     * @param pc pseudonimization record context
     * @return {@code null} if context is valid, otherwise a description of the error(s).
     */
    ValidationDescription validate(PseudonimizationRecordContext pc);

    /**
     * Only use when using a <i>validationDescriptionFactory</i>
     *
     * @param validationDescriptionFactory used to allow the original request id to end up in the results
     */
    void setValidationDescriptionFactory(ValidationDescriptionFactory validationDescriptionFactory);

    /** Add any validations to be called once before the first patient */
    ValidationDescription beforeFirstRecord();

    /** Add any validations to be called once after all patients */
    ValidationDescription afterLastRecord();

}
