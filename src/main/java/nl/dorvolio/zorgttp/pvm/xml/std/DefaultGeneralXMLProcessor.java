package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymLineIDGenerator;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.PseudonymType;
import nl.zorgttp.core.util.DaemonThreadFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives a reading state machine over the input. Header text is collected as header properties, and every record is
 * validated, gets its line ids and pseudonyms, and is written as a pseudonym line. Pending XML output events are
 * written after each state.
 */
public class DefaultGeneralXMLProcessor implements GeneralXMLProcessor, ReadingStateMachine, ValidationDescriptionFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultGeneralXMLProcessor.class);

    private static final Logger STATE_LOGGER = LoggerFactory.getLogger(DefaultGeneralXMLProcessor.class.getName()
            + ".states");

    /**
     * The validators run on every record.
     */
    protected List<PseudonimizationRecordContextValidator> validators;

    protected List<PseudonimizationRecordContextValidator> pseudonymCountValidators;

    /**
     * The generators producing the pseudonyms of a record.
     */
    protected List<PseudonymGenerator> generators;

    /**
     * Produces the line ids of each pseudonym line.
     */
    protected PseudonymLineIDGenerator lineIdGenerator = new RecordCounter();

    protected ValidationDescriptionFactory validationDescriptionFactory = this;

    /**
     * XML events pending output.
     */
    protected List<XMLEvent> output = new ArrayList<>();

    /**
     * Pseudonym lines pending output. Filled per record and written after each state.
     */
    protected List<String> pseudoLines = new ArrayList<>();

    protected XMLEventFactory eventFactory = null;

    protected PseudonimizationRecordContextFactory recordContextFactory = DefaultPseudonimizationRecordContext::new;

    private XMLEventReader reader;

    private ProgressTracker tracker;

    private ProcessingResult result;

    private final List<HeaderPropertyHandler> handlers = new ArrayList<>();

    private volatile boolean initializedBeforeFirstRecord;

    // when reading this contains the last seen source reference
    private String lastSourceRef = null;

    private Set<PseudonymType> supportedTypes =
        new TreeSet<>(List.of(PseudonymType.SHA, PseudonymType.ZORGTTP));
    
    private final ExecutorService executor = Executors.newCachedThreadPool(new DaemonThreadFactory());

    @Override
    public void process(XMLEventReader reader, XMLEventWriter writer, PrintWriter pseudos, ProcessingResult result, ProgressTracker tracker) throws
        XMLStreamException, IOException {
        // The factory is pushed into every validator, including the pseudonym count validators, at
        // the start of each input, so a factory set between files is picked up by the next file.
        initialiseValidators(); // once per input file (!)
        // Resetting the flag lets beforeFirstRecord run again for this input, whether on the first
        // record or from afterLastRecord.
        initializedBeforeFirstRecord = false;
        this.lastSourceRef = null;

        this.reader = reader;
        this.tracker = tracker;
        this.result = result;

        // The state machine starts in the state that chooses between the two input kinds; each
        // state consumes events and returns its successor.
        var state = createInitialState();

        try {
            while (reader.hasNext()) {
                // Progress is refreshed before each state, so the tracker only moves as far as the
                // reader's peeked position.
                updateProgressTracker();
                STATE_LOGGER.debug("State: '{}'", state.name);
                state.handle(reader, result);
                // Output events and pseudonym lines are flushed after every state, so memory holds
                // at most one state's worth of pending output.
                state = state.next();
                writePendingOutputEvents(writer);
                // Lines leave in the order the records were handled, because each record appends
                // exactly one line.
                while (!pseudoLines.isEmpty()) {
                    pseudos.println(pseudoLines.removeFirst());
                }
            }
        }
        catch (XMLStreamException e) {
            // The exception is always rethrown, so afterLastRecord is skipped when the reader
            // fails.
            rethrowAndLogLastSeenSourceReference(e);
        }
        // This also runs for an input without records, because afterLastRecord first calls
        // initialiseBeforeFirstRecord.
        afterLastRecord(result);
    }

    /**
     * During reading records, the last seen source reference is maintained. When the reader fails, that reference is
     * logged, so that the record probably causing the problem can be identified.
     *
     * @param e the exception being thrown.
     * @throws XMLStreamException rethrows the exception passed as parameter.
     */
    private void rethrowAndLogLastSeenSourceReference(XMLStreamException e) throws XMLStreamException {
        // The reference is logged only if at least one record carried a non-blank source
        // reference.
        if (StringUtils.isNoneBlank(this.lastSourceRef)) {
            LOGGER.info("The last source reference recorded: {}, just before exception {}:`{}`", this.lastSourceRef, e.getClass()
                .getSimpleName(), e.getMessage());
        }
        throw e;
    }

    /**
     * Write whatever we have to the output queue as is, with the exception of comments (which are filtered out by the
     * reader).
     *
     * @param writer the writer to write to.
     * @throws XMLStreamException e.g. when the writer is no longer available (programming error in that case).
     */
    private void writePendingOutputEvents(XMLEventWriter writer) throws XMLStreamException {
        while (!output.isEmpty()) {
            XMLEvent event = output.removeFirst();
            // An event is written unless it is rejected, i.e. every non-null event that is not a
            // comment is written.
            if (!rejectForOutput(event)) {
                writer.add(event);
            }
        }
    }

    /**
     * Negation of {@link #isNonNullNonComment(XMLEvent)}; an event is written only when this returns false.
     *
     * @param event the event.
     * @return true if the event should be dropped (it is null or a comment), false if it should be written to the
     *         output.
     */
    protected boolean rejectForOutput(XMLEvent event) {
        return ! isNonNullNonComment(event);
    }

    /**
     * Check that an event is present and is not a comment.
     *
     * @param event the event.
     * @return true if the event is not null and not a comment.
     */
    protected boolean isNonNullNonComment(XMLEvent event) {
        // Null and comment events give false, so writePendingOutputEvents drops both.
        return event != null && event.getEventType() != XMLEvent.COMMENT;
    }

    public ReadingState createInitialState() {
        return new ChoosePVMInputOrDRMInput(this);
    }

    /**
     * Let the validators create validation descriptions through the configured factory.
     */
    protected void initialiseValidators() {
        // Includes the pseudonym count validators, so they get the same factory as the regular
        // validators.
        for (PseudonimizationRecordContextValidator v: getListOfAllValidators()) {
            v.setValidationDescriptionFactory(this.validationDescriptionFactory);
        }
    }

    /**
     * Call beforeFirstRecord on all validators once, adding the resulting descriptions to the result.
     *
     * @param result the processing result.
     */
    protected void initialiseBeforeFirstRecord(ProcessingResult result) {
        // Locking on the result makes the check and set of the flag atomic for callers that share
        // this result.
        synchronized (result) {
            if (!this.initializedBeforeFirstRecord) {
                try {
                    for (PseudonimizationRecordContextValidator v: getListOfAllValidators()) {
                        ValidationDescription desc = v.beforeFirstRecord();
                        if (desc != null) {
                            result.addErrorDesc(desc);
                        }
                    }
                }
                finally {
                    // The flag is set even when a validator throws, so a failing beforeFirstRecord
                    // is never retried for the same input.
                    this.initializedBeforeFirstRecord = true;
                }
            }
        }
    }

    /**
     * Get a list of all validators we know.
     * At the minimum it contains the regular validators;
     * If additional validators like pseudonym count validators are present, they are added in a new list.
     *
     * @return the regular validators, followed by the pseudonym count validators if any.
     */
    protected List<PseudonimizationRecordContextValidator> getListOfAllValidators() {
        // A fresh list is built only when count validators exist, so callers must not modify the
        // returned list, which may be the validators field itself.
        if (this.pseudonymCountValidators != null && !this.pseudonymCountValidators.isEmpty()) {
            LinkedList<PseudonimizationRecordContextValidator> l = new LinkedList<>(this.validators);
            l.addAll(this.pseudonymCountValidators);
            return l;
        }
        return this.validators;
    }
    
    /**
     * Called after the last record: validates the pseudonym counts and lets all validators finish, adding the
     * resulting descriptions to the result.
     *
     * @param result the processing result.
     */
    protected void afterLastRecord(ProcessingResult result) {
        // Guarantees beforeFirstRecord ran before afterLastRecord, even when no record was seen.
        initialiseBeforeFirstRecord(result);
        // Count validation runs before the afterLastRecord calls, so the count descriptions appear
        // first in the result.
        validatePseudonymCount(result, this.pseudonymCountValidators);
        for (PseudonimizationRecordContextValidator v: getListOfAllValidators()) {
            ValidationDescription desc = v.afterLastRecord();
            if (desc != null) {
                result.addErrorDesc(desc);
            }
        }
    }

    protected void validatePseudonymCount(ProcessingResult result,
                                          List<PseudonimizationRecordContextValidator> list) {
        // A null list skips the count check, and an empty list builds a context that no validator
        // sees.
        if (list != null) {
            // In our count validation, we create a mock record context to hold the counts.
            PseudonimizationRecordContext ctx = createRecordContext();
            // The type marks this context as synthetic, so count validators can tell it apart from
            // a real record.
            ctx.setType("built-in:pseudonymCount");
            ctx.setValue("generated", String.valueOf(result.getGeneratedPseudonymCount()));
            ctx.setValue("empty", String.valueOf(result.getEmptyPseudonymCount()));
            // The total is the sum of both counts; for example 7 generated and 3 empty give "10".
            ctx.setValue("total", String.valueOf(result.getGeneratedPseudonymCount() + result.getEmptyPseudonymCount()));
            for (PseudonimizationRecordContextValidator validator: list) {
                ValidationDescription desc = validator.validate(ctx);
                if (desc != null) {
                    result.addErrorDesc(desc);
                }
            }
        }
    }

    @Override
    public void handleHeaderText(Stack<String> tagStack, final String rawText, ProcessingResult result) {
        updateProgressTracker();
        // Null and whitespace-only text is not stored; an empty string does not match "\\s+" and
        // is stored.
        if (rawText != null && !rawText.matches("\\s+")) {
            StringBuilder buf = new StringBuilder();
            if (tagStack != null) {
                // The stack is walked from bottom to top, so a stack holding a and b yields the
                // property name "a.b".
                for (String tag: tagStack) {
                    if (!buf.isEmpty()) buf.append('.');
                    buf.append(tag);
                }
            }
            String propertyName = buf.toString();
            if (LOGGER.isDebugEnabled()) LOGGER.debug(propertyName);
            // The property is recorded on the result before the handlers see it.
            result.addHeaderProperty(propertyName, rawText);
            handleHeaderProperty(propertyName, rawText, result);
        }
    }

    @Override
    public void newHeader(ProcessingResult result) {
        if (getHandlers() != null && ! getHandlers().isEmpty()) {
            getHandlers().forEach(x -> x.newHeader(result));
        }
    }
    public void handleHeaderProperty(String propertyName, String rawText, ProcessingResult result) {
        if (getHandlers() != null && ! getHandlers().isEmpty()) {
            getHandlers().forEach(x -> x.handleHeaderProperty(propertyName, rawText, result));
        }
    }

    private List<HeaderPropertyHandler> getHandlers() {
        return handlers;
    };
    
    public void setHandlers(List<HeaderPropertyHandler> handlers) {
        // Handlers are appended, so repeated calls accumulate handlers instead of replacing them.
        this.handlers.addAll(handlers);
    }

    @Override
    public void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result) {
        // Must precede validation so that beforeFirstRecord descriptions come ahead of any
        // record's descriptions.
        initialiseBeforeFirstRecord(result);
        // Only non-blank references overwrite the last seen one, so records without a reference
        // keep the previous value for error logging.
        if (StringUtils.isNoneBlank(pc.getSourceRef())) this.lastSourceRef = pc.getSourceRef();
        // Only the regular validators run per record; the count validators run once in
        // afterLastRecord.
        validateRecord(pc, this.validators, result);
        var builder = new StringBuilder();
        processLineIds(pc, builder);
        processSingleRecord(pc, result, builder);
        // Exactly one line per record, flushed by process after the current state finishes.
        this.pseudoLines.add(builder.toString());
    }

    protected final void processLineIds(PseudonimizationRecordContext pc, StringBuilder builder) {
        // The first element is written at the start of the line and the second is stored on the
        // record before the pseudonyms are generated.
        var ids = this.lineIdGenerator.next(pc);
        pc.setPseudonymLineID(ids[1]);
        builder.append(ids[0]);
    }

    /**
     * Process the input record into a pseudonym line that is added to the output.
     *
     * @param pc the pseudonymization record context.
     * @param result the processing result.
     * @param builder a string buffer.
     */
    protected final void processSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result, StringBuilder builder) {
        var pseudonyms = generatePseudonyms(pc, this.generators, result);
        // The map keeps the generators' order, so the pseudonym columns follow the configured
        // generator order.
        processPseudonyms(pseudonyms.values(), builder, result);
    }

    /**
     * Process pseudonyms into a pseudonym line.
     *
     * @param pseudonyms the pseudonyms for a single record.
     * @param builder the builder.
     * @param result the processing result.
     */
    protected final void processPseudonyms(Collection<String> pseudonyms, StringBuilder builder, ProcessingResult result) {
        for (var pseudonym: pseudonyms) {
            // A null pseudonym is left out entirely, shifting later columns left instead of
            // leaving an empty field.
            if (pseudonym != null) {
                builder.append(";");
                builder.append(pseudonym);
                countPseudonym(result, pseudonym);
            }
        }
        // The line always ends with a separator; for line id "12" and pseudonyms "A" and "B" it
        // becomes "12;A;B;".
        builder.append(";");
    }

    /**
     * Check the generated pseudonym and increment the total number of generated pseudonyms and the number of empty generated pseudonyms.
     *
     * @param result the processing result.
     * @param pseudonym the pseudonym to check.
     */
    private void countPseudonym(ProcessingResult result, String pseudonym) {
        // A pseudonym ending in three spaces or three dashes counts as empty; all others count as
        // generated.
        if (pseudonym.endsWith("   ") || pseudonym.endsWith("---")) result.addEmptyPseudonym();
        else result.addGeneratedPseudonym();
    }

    @Override
    public XMLEventFactory getEventFactory() {
        // The factory is looked up lazily on first use and reused afterwards.
        if (this.eventFactory == null) {
            this.eventFactory = XMLFactoryCache.getXMLEventFactory();
        }
        return this.eventFactory;
    }

    /**
     * Disable the unsupported pseudonym types on the record, run the validators on it and add all generated
     * descriptions to the processing result.
     *
     * @param pc the per-record context with user provided data.
     * @param validators the validators to run.
     * @param result the processing result.
     */
    protected void validateRecord(PseudonimizationRecordContext pc,
                                  List<PseudonimizationRecordContextValidator> validators, ProcessingResult result) {
        // Types outside the supported set are disabled before validation, so validators see the
        // record as it will be pseudonymized.
        for (var t: PseudonymType.values()) {
            if (!supportedTypes.contains(t)) {
                pc.disablePseudonymType(t);
            }
        }
        for (PseudonimizationRecordContextValidator v: validators) {
            ValidationDescription desc = v.validate(pc);
            // A null result means descriptions are computed but dropped.
            if (desc != null && result != null) {
                result.addErrorDesc(desc);
            }
        }
    }

    /**
     * Run the generator stack on the (possibly altered) record context to generate all pseudonyms.
     *
     * @param pc the per-record context with user provided data.
     */
    protected Map<PseudonymGenerator, String> generatePseudonyms(PseudonimizationRecordContext pc, List<PseudonymGenerator> generators, ProcessingResult result) {
        // Generate all pseudonyms in the same order as the generators.
        // The first pseudonym is generated on the calling thread, so it is not submitted here.
        var work = new LinkedHashMap<PseudonymGenerator, Future<String>>();
        // Every generator except the first is submitted to the executor up front, so they run
        // while the first runs here.
        var first = true;
        for (var g: generators) {
            if (!first) work.put(g, this.executor.submit(() -> g.generate(pc)));
            first = false;
        }
        first = true;
        var output = new LinkedHashMap<PseudonymGenerator, String>();
        // The second loop collects results in generator order, so the map order does not depend on
        // completion order.
        for (var g: generators) {
            if (first) output.put(g, g.generate(pc));
            else {
                try {
                    output.put(g, work.get(g).get());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while generating pseudonyms", e);
                } catch (ExecutionException e) {
                        // A generator's exception surfaces to the caller after the earlier
                        // pseudonyms were collected.
                        throw (RuntimeException) e.getCause();
                }
            }
            first = false;
        }
        return output;
    }

    @Override
    public List<XMLEvent> getOutput() {
        return this.output;
    }

    @Override
    public void setPseudonymGenerators(Collection<PseudonymGenerator> generators) {
        // A copy is taken, so later changes to the caller's collection do not affect processing.
        this.generators = new ArrayList<>();
        this.generators.addAll(generators);
    }

    @Override
    public void setValidators(Collection<PseudonimizationRecordContextValidator> validators) {
        this.validators = new ArrayList<>();
        this.validators.addAll(validators);
    }

    public void setPseudonymCountValidators(List<PseudonimizationRecordContextValidator> pseudonymCountValidators) {
        // A copy is taken; passing null throws here rather than skipping count validation.
        this.pseudonymCountValidators = new ArrayList<>();
        this.pseudonymCountValidators.addAll(pseudonymCountValidators);
    }

    public void setLineIdGenerator(PseudonymLineIDGenerator lineIdGenerator) {
        this.lineIdGenerator = lineIdGenerator;
    }

    public void setValidationDescriptionFactory(ValidationDescriptionFactory validationDescriptionFactory) {
        this.validationDescriptionFactory = validationDescriptionFactory;
    }

    /**
     * Get the validation description factory used by the validators.
     *
     * @return the validation description factory.
     */
    public ValidationDescriptionFactory getValidationDescriptionFactory() {
        return this.validationDescriptionFactory;
    }

    /**
     * Report on the progress using the underlying reader object.
     */
    private void updateProgressTracker() {
        // The property is set by ProgressReportingXMLEventReader and holds a fraction between 0
        // and 1; other readers may not provide it.
        var progressAsFloat = (Float) reader.getProperty("nl.dorvolio.zorgttp.pvm.xml.reader.progress");
        if (tracker != null && progressAsFloat != null) {
            // For example, a maximum of 200 at fraction 0.25 sets progress 50.
            var progress = (int) Math.round(tracker.getMaxProgress() * progressAsFloat.doubleValue());
            tracker.setProgress(progress);
        }
    }

    /**
     * Create a validation description from actual data: a code, field description, an error message, actual data
     * content and a location in the original source.
     *
     * @param code the validation code.
     * @param field the name of the field.
     * @param errorMsg the error message.
     * @param content the problematic content.
     * @param sourceRef an indication for the validator where the error is found, e.g. based on the filename and an offset.
     * @param fatal a severe problem, or just a warning?
     * @param additionalSourceRef a comma seperated list containing values for other source reference fields.
     * @return a validation description described by the parameters.
     */
    @Override
    public ValidationDescription create(int code, String field, String errorMsg, String content, String sourceRef, boolean fatal,
                                        String additionalSourceRef) {
        return new ValidationDescription(code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
    }

    @Override
    public PseudonimizationRecordContext createRecordContext() {
        // A record's context is made before the record is handled, and the context factories that
        // keep state per input reset it in beforeFirstRecord, which must run first.
        initialiseBeforeFirstRecord(this.result);
        return this.recordContextFactory.createRecordContext();
    }

    public void setRecordContextFactory(PseudonimizationRecordContextFactory recordContextFactory) {
        this.recordContextFactory = recordContextFactory;
    }

    @Override
    public void setPseudonymTypes(Set<PseudonymType> types) {
        if (types == null) {
            // A null set leaves no type supported, so validateRecord disables every type.
            this.supportedTypes = new TreeSet<>();
        }
        else {
            this.supportedTypes = new TreeSet<>(types);
        }
    }

}
