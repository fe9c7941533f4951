package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.std.DefaultGeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

/**
 * Class to keep only the labels given to this class when a patient is considered to be opted out.
 * Thus, all other labelled data that is valid in the pseudonimizationRecordContext, is
 * invalidated. And the zapData method is used to clear out all accumulated data. This
 * class is to be used to remove any data for non consenting patients.
 *
 */
public class OptOutValidator implements PseudonimizationRecordContextValidator {

    /**
     * Record value written by validate: "excluded" when the register reports opt-out, "included"
     * otherwise. The field is public, static and not final, so any code can reassign the label for
     * all instances.
     */
    public static String MARK_LABEL = "opt_out:check";

    /**
     * POJO used to observe whether a patient has opted out from pseudonimized data.
     *
     */
    public static class OptOutRegister {

        /**
         * The <code>OptOutQuery</code> should be implemented by a class that can determine whether
         * the patient has opted out.
         *
         */
        public static abstract class OptOutQuery {

            /**
             * Return true when the patient behind the record has opted out; validate then
             * invalidates the record's data and rewrites its output.
             */
            public abstract boolean optOut();

        }

        /**
         * Query that never reports opt-out, so every record is marked "included".
         */
        public static final OptOutQuery ALWAYS_FALSE = new OptOutQuery() {
            @Override
            public boolean optOut() {
                return false;
            }
        };

        /** Make this register flag the patient as not consenting, always. */
        public static final OptOutQuery ALWAYS_TRUE = new OptOutQuery() {
            @Override
            public boolean optOut() {
                return true;
            }
        };

        /**
         * Query a register by given record content.
         * @param pc data context of patient
         * @return query created from current record.
         */
        public OptOutQuery createQuery(PseudonimizationRecordContext pc) {
            // The base register returns null, and validate calls optOut on the query, so a
            // register is expected to subclass this and return a query.
            return null;
        }

    }

    /**
     * Labels left valid after opt-out. The default list is empty, so every label is invalidated.
     */
    private List<String> labelsToKeep = new LinkedList<>();

    /**
     * By default labels are invalidated in the default scope only. Each label is invalidated once
     * per listed scope.
     */
    private List<PseudonimizationScope> scopes = Collections.singletonList(PseudonimizationScope.DEFAULT_SCOPE);

    private DefaultGeneralXMLProcessor processor;

    private OptOutRegister optOutRegister;

    /**
     * Element written in place of the record payload. When it is null or empty, nothing is written
     * after the two kept events.
     */
    protected String payloadSubstitutionElementName = "patientOptOut";

    private ValidationDescriptionFactory factory;

    public boolean optOut(OptOutRegister.OptOutQuery q) {
        return q.optOut();
    }

    /**
     * Invalidate (filtered) the values in the record and clear output of the current record.
     * After that, modify the record and output to include a single element without attributes,
     * overwriting all other data stored in this record. The outcome is marked in the record
     * under {@link #MARK_LABEL}.
     */
    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        // optOutRegister has no default, so it must be set before the first record is validated.
        if (optOut(optOutRegister.createQuery(pc))) {
            // Values are invalidated before the output is cleared, and the mark is set last, so
            // MARK_LABEL is set after invalidation and stays valid.
            invalidateAll(pc);
            // Without a processor only the labelled values are invalidated; any output already
            // produced stays as it was.
            if (processor != null) {
                zapData(pc, processor.getOutput(), processor.getEventFactory());
            }
            pc.setValue(MARK_LABEL, "excluded");
            return messageExcludedPatient(factory, pc);
        }
        // Consenting records get no validation description, only the mark.
        pc.setValue(MARK_LABEL, "included");
        return null;
    }

    /**
     * Create a message based on inspection of the patient data, about the fact that the patient data
     * will not be recorded.
     *
     * @param factory Factory used to create validation descriptions (outcomes).
     * @param pc current record
     * @return the result message for patient
     */
    protected ValidationDescription messageExcludedPatient(ValidationDescriptionFactory factory, PseudonimizationRecordContext pc) {
        // The base class produces no message; subclasses override this to report the exclusion.
        return null;
    }

    /**
     * Update the output, keeping only its first two events and erasing everything after them.
     * Adds the single payload element which may or may not be made representative for
     * the missing consent. The payload element is taken from the {@link #payloadSubstitutionElementName}.
     *
     * @param pc current record context
     * @param output list of output events for current record
     * @param eventFactory factory to create XML events
     *
     */
    public void zapData(PseudonimizationRecordContext pc, List<XMLEvent> output, XMLEventFactory eventFactory) {
        // The output must already hold at least two events, or get throws
        // IndexOutOfBoundsException.
        List<XMLEvent> keep = new LinkedList<>();
        keep.add(output.get(0));
        keep.add(output.get(1));
        // The list passed in is cleared in place, so the processor sees the truncated output
        // itself.
        output.clear();
        output.addAll(keep);
        if (payloadSubstitutionElementName != null && !payloadSubstitutionElementName.isEmpty()) {
            QName tag = new QName(payloadSubstitutionElementName);
            // Null attributes and namespaces give a bare element, for example
            // <patientOptOut></patientOptOut>.
            output.add(eventFactory.createStartElement(tag, null, null));
            output.add(eventFactory.createEndElement(tag, null));
        }
    }

    // invalidate all values except the labels to keep
    private void invalidateAll(PseudonimizationRecordContext pc) {
        // Only labels present in the record at this moment are invalidated; keys are read, not
        // removed, while iterating.
        for (String label : pc.getLabeledValues().keySet()) {
            // Matching is exact, case-sensitive string equality against the configured list.
            if (! labelsToKeep.contains(label)) {
                for (PseudonimizationScope scope : scopes) {
                    pc.invalidateValue(label, scope);
                }
            }
        }
    }

    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
        this.factory = factory;
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        return null;
    }

    /**
     * Configure which fields (names, labels) are to be kept in the record when
     * the validation checks for opt_out is true.
     *
     * @param labelsToKeep used for controling which fields to keep
     */
    public void setLabelsToKeep(List<String> labelsToKeep) {
        this.labelsToKeep = labelsToKeep;
    }

    /**
     * Configure the scopes with which the labels that are not kept are invalidated, initialized as the
     * default scope, {@link PseudonimizationScope#DEFAULT_SCOPE}.
     *
     * @param scopes used to invalidate information
     */
    public void setScopes(List<PseudonimizationScope> scopes) {
        this.scopes = scopes;
    }

    /**
     * Configure the {@link DefaultGeneralXMLProcessor} whose output is cleared for opted-out patients, if any.
     *
     * @param processor whose output is cleared, if any
     */
    public void setProcessor(DefaultGeneralXMLProcessor processor) {
        this.processor = processor;
    }

    /**
     * Configure the object used for determination whether the patient has opted out. The outcome
     * is stored as a labeled value in the {@link PseudonimizationRecordContext} with the
     * {@link #MARK_LABEL} key.
     *
     * @param optOutRegister used to create the opt-out query for a record
     */
    public void setOptOutRegister(OptOutRegister optOutRegister) {
        this.optOutRegister = optOutRegister;
    }

    /**
     * Define the name of the element with which a valid output data will be replaced into,
     * when the data matches without consent. When the payload element is not specified,
     * a left over empty payload line is the result; otherwise, the payload is an empty XML element.
     *
     * @param payloadSubstitutionElementName  name of the element with which content is replaced, default is <em>patientOptOut</em>
     */
    public void setPayloadSubstitutionElementName(String payloadSubstitutionElementName) {
        this.payloadSubstitutionElementName = payloadSubstitutionElementName;
    }

}
