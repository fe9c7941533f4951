package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.BasicShuffleControl;
import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.ShuffleControl;
import nl.zorgttp.core.util.DaemonThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to support the inspection and privacy control of records.
 *
 * The basic mechanism (inspect everything) can be used for other routes.
 */
public class PrivacyInspector implements ShuffleControl {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrivacyInspector.class);
    private ShuffleControl shuffleControl = new BasicShuffleControl();
    private List<String> sensitiveLabels = new ArrayList<>();
    /**
     * The default pool has 12 threads. A task it rejects runs on the calling thread instead.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(12, new DaemonThreadFactory());
    private String indicatorLabel = "privacyViolation";
    private XMLEventFactory factory = XMLEventFactory.newFactory();
    private String blankingSymbol = "#";

    /**
     * Constructor specifies default sensitive labels.
     */
    public PrivacyInspector() {

        sensitiveLabels.addAll(Arrays.asList(new String[] {
        "mrn", "geoUniqPatId"
        }));

    }

    /**
     * The configured labels of sensitive sourceValues.
     *
     * @param sensitiveLabels are the sensitive labels.
     */
    public void setSensitiveLabels(List<String> sensitiveLabels) {
        // The list is kept as given, not copied, so later changes to it affect inspections.
        this.sensitiveLabels = sensitiveLabels;
    }

    /**
     * Set the executor to use to perform inspections.
     *
     * @param executor is the ExecutorService.
     */
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Set the indicator label to use. Set to null to indicate that no indicator source value should be added.
     *
     * @param indicatorLabel is the label for the sourceValue attribute.
     */
    public void setIndicatorLabel(String indicatorLabel) {
        this.indicatorLabel = indicatorLabel;
    }

    /**
     * Get the privacyViolation indicator label.
     *
     * @return the privacyViolation indicator label.
     */
    public String getIndicatorLabel() {
        return indicatorLabel;
    }

    /**
     * Set the blanking symbol. It its length is larger than one, only the first
     * character is used.
     *
     * @param blankingSymbol the replacement character used to blank leaks.
     */
    public void setBlankingSymbol(String blankingSymbol) {
        this.blankingSymbol = blankingSymbol;
    }

    /**
     * The blanking symbol. The first character is used.
     *
     * @return the blanking symbol.
     */
    public String getBlankingSymbol() {

        return blankingSymbol;
    }

    /**
     * Define the sensitive labels used to extract values to check.
     *
     * @return unmodifiable collection definind the sensitive labels.
     */
    protected Collection<String> getSensitiveLabels() {
        // A read-only view, but it reflects later changes to the underlying list.
        return Collections.unmodifiableCollection(sensitiveLabels);
    }

    @Override
    public List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks) {
        try {
            // Records are inspected and fixed before the blocks are handed on for reordering.
            return this.shuffleControl.reorderBlocks(inspect(blocks));
        } catch (InterruptedException e) {
            // An interrupt while waiting for the jobs is rethrown unchecked, since this method
            // declares no checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Results come back in block order, whatever order the jobs finish in. An empty block list
     * returns an empty list without waiting.
     */
    private List<List<XMLEvent>> inspect(List<List<XMLEvent>> blocks) throws InterruptedException {
        final List<RecordJob> work = new LinkedList<>();
        final List<Future<?>> futures = new LinkedList<>();
        final CountDownLatch done = new CountDownLatch(blocks.size());

        for (List<XMLEvent> eventlist : blocks) {

            final RecordJob job = createRecordJob(eventlist);
            Callable c = new Callable<RecordJob>() {
                @Override
                public RecordJob call() throws Exception {
                    try {
                        job.doWork();
                        return job;
                    } finally {
                        // Counted down in finally, so the await below returns even when a job
                        // throws.
                        done.countDown();
                    }
                }};
                // Added before submitting, so a job that runs inline after rejection is still part
                // of the result.
                work.add(job);
                try {
                    futures.add(executor.submit(c));
                } catch (RejectedExecutionException rje) {
                    try {
                        // The executor rejected the task. Do work in this thread instead.
                        c.call();
                    } catch (Exception e) {
                        LOGGER.error("Unexpected ", e);
                    }
                }
        }
        done.await();
        for (Future<?> f : futures) {
            try {
                // Rethrows the first failed task's cause wrapped in a RuntimeException.
                f.get();
            } catch (ExecutionException e) {
                throw new RuntimeException(e.getCause());
            }
        }
        List<List<XMLEvent>> result = new LinkedList<>();
        for (RecordJob job : work) {
            result.add(job.events);
        }
        return result;
    }


    /**
     * Wrap (applies to only part of the events) method, extracted for easy
     * subclassing of this class.
     *
     * @param eventlist the list of events of one Record element.
     * @return a RecordJob instance with the passed eventlist.
     */
    protected RecordJob createRecordJob(List<XMLEvent> eventlist)
    {
        return new RecordJob(eventlist);
    }

    /**
     * Retrieve the sensitive information from the given source values.
     *
     * Source values with insufficiently long values, namely 4 characters or less, are
     * not included.
     *
     * @param sourceValues is a set of labels mapped to values.
     * @return the values for selected labels in the input set defined by configuration.
     */
    protected Set<String> sensitiveStrings(Map<String, String> sourceValues)
    {
        Set<String> l = new HashSet<>();
        // A set, so a value shared by two labels is searched once. Absent labels give null and are
        // skipped.
        for (String label : this.sensitiveLabels) {
            addNonTrivial(l, sourceValues.get(label));
        }
        return l;
    }

    /*
     * Sanitize the data string, based on the given leak string.
     * Actually, currently, it just blanks it out.
     */
    protected String fixLeak(String data, String toHide) {
        String result = data;
        // The replacement keeps the length, so positions in the text stay the same. For example,
        // hiding "12345" in "AB12345" with "#" gives "AB#####". blankingSymbol must hold at least
        // one character, or substring throws.
        while (result.contains(toHide)) {
            result = org.apache.commons.lang3.StringUtils.replace(result, toHide,
                org.apache.commons.lang3.StringUtils.repeat(blankingSymbol.substring(0, 1), toHide.length()));
        }
        LOGGER.debug("Hidden: {}", result);
        return result;
    }

    /**
     * Add the string to the collection, if it is non-trivial. Source values
     * with less than five characters or whitespace-only values are considered to
     * be trivial. Source values with no value (null) or space-only values are
     * therefore not added.
     *
     * @param l the set of strings to add source values to.
     * @param string the source value (its value) to add.
     */
    protected void addNonTrivial(Collection<String> l, String string) {
        if (string == null) {
            return;
        }
        String v = string.trim();
        // Length is measured after trimming, so " 1234 " is dropped and "12345" is kept. The
        // trimmed form is what gets searched for.
        if (v.length() > 4) {
            l.add(v);
        }
    }

    /**
     * See if the data contains a substring that matches the given sensitive string.
     *
     * @param data is the data string to examine.
     * @param sensitive is the sensitive string to check for.
     * @return true if leakage found, false otherwise.
     */
    protected boolean dataLeaksSensitiveInformation(String data, String sensitive) {
        // A plain, case-sensitive substring match.
        return data.contains(sensitive);
    }

    /**
     * Create the label and value of the source value that indicates that this record
     * (or the transmission thereof) triggered privacy inspection.
     *
     * @param leakCount is the number of leaks found.
     * @param fixCount is the number of offending values that have been fixed.
     * @param leaks is the full list of leaks found (with sensitive information).
     * @return null if there were no leaks, string array of length 2 with label and value otherwise.
     */
    protected String[] indicatorSourceValues(int leakCount, int fixCount, List<PrivacyLeak> leaks) {
        // No indicator is added when there are no leaks or the label was set to null.
        if (leakCount == 0 || indicatorLabel == null) {
            return null;
        }
        return new String[] {
        indicatorLabel, Integer.toString(leakCount) + "/" + fixCount + "/" + (leakCount - fixCount)
        };
    }


    /**
     * Details of a leak found.
     */
    private class PrivacyLeak {
        /**
         * Either a Characters event or an Attribute. index is the position of that text, or of the
         * start element owning the attribute.
         */
        XMLEvent event;
        String sensitiveValue;
        int index;
        boolean fixed = false;
        public PrivacyLeak(int index, XMLEvent event, String target) {
            this.index = index;
            this.event = event;
            this.sensitiveValue = target;
        }

        /**
         * See whether the leak has been fixed.
         *
         * @return true if fixed
         */
        public boolean isFixed() {
            return fixed;
        }
    }

    /**
     * Specialized class performs the work on a block of events.
     */
    private class RecordJob {
        List<XMLEvent> events;
        Map<String, String> sourceValues;
        List<PrivacyLeak> leaks = new ArrayList<>();
        /**
         * Number of leaks fixed, which feeds the indicator's found/fixed/unfixed counts.
         */
        int fixed = 0;
        String sourceRef = ""; // convenience cached variable.

        public RecordJob(List<XMLEvent> events) {
            this.events = events;
        }

        /**
         * Order matters. inspect records leak indexes and fixLeaks uses them, so insertIndicator
         * must run last because it shifts the events after the first Data start.
         */
        public void doWork() {
            inspect();
            fixLeaks();
            insertIndicator();
        }

        private int indexForStartElement(String element, int init) {
            for (int i = init; i < events.size(); i++) {
                XMLEvent event = events.get(i);
                if (isStartOf(event, element)) {
                    return i;
                }
            }
            // events.size() means not found, and callers check for it.
            return events.size();
        }

        boolean isStartOf(XMLEvent event, String element) {
            return (event.isStartElement() && element.equals(event.asStartElement().getName().getLocalPart()));
        }

        String allTextWithinElement(int index) {
            if (index == events.size()) {
                return null;
            }
            XMLEvent event = events.get(index);
            if (!event.isStartElement()) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            // Stops at the first end element of any name, so text after a nested element is not
            // collected. An empty element gives "".
            for (int i = index + 1; !event.isEndElement() && i < events.size(); i++) {
                event = events.get(i);
                if (event.isCharacters()) {
                    text.append(event.asCharacters().getData());
                }
            }
            return text.toString();
        }

        private String textForLabel(String label) {
            // Built once per job on the first call; later calls only look up.
            if (sourceValues == null) {
                // do lazily.
                sourceValues = new HashMap<>();
                for (int index = 0; index < events.size(); index++) {
                    // Jumps to the next sourceValue start, and the loop increment then moves past
                    // it. A repeated label keeps the last value.
                    index = indexForStartElement("sourceValue", index);
                    String current = labelFromSourceValue(index);
                    if (current != null) {
                        String value = allTextWithinElement(index);
                        sourceValues.put(current, value);
                    }
                }
            }
            return sourceValues.get(label);
        }

        private String labelFromSourceValue(int index) {
            if (index == events.size()) {
                return null;
            }
            XMLEvent event = events.get(index);
            if (!isStartOf(event, "sourceValue")) {
                return null;
            }
            Attribute lab = event.asStartElement().getAttributeByName(new QName("label"));
            if (lab == null) {
                return null;
            }
            else {
                return lab.getValue();
            }
        }


        public void inspect() {
            // fills the sourceValues map
            textForLabel("xkcd");
            Collection<String> targets = sensitiveStrings(sourceValues);
            if (targets == null || targets.isEmpty()) return;
            // Scanning starts at the first Data start element, so events before it, such as the
            // source values, are not inspected. Without a Data element nothing is scanned.
            for (int index = indexForStartElement("Data", 0); index < events.size(); index++) {
                XMLEvent event = events.get(index);
                if (event.isCharacters()) {
                    for (String s : targets) {
                        checkContains(s, event.asCharacters().getData(), event, index);
                    }
                }
                if (event.isStartElement()) {
                    Iterator<Attribute> iter = event.asStartElement().getAttributes();
                    while (iter.hasNext()) {
                        Attribute a = iter.next();
                        for (String s : targets) {
                            checkContains(s, a.getValue(), a, index);
                        }
                    }
                }
            }
            if (!leaks.isEmpty()) {
                findSourceReference();
                // The reference is shown in brackets only when one was found.
                LOGGER.info("{}Found {} leaks.", sourceRef.isEmpty() ? sourceRef : "[" + sourceRef + "]", leaks.size());
            }

        }

        /**
         * Extract the sourceRef number for log and debug purposes.
         *
         * @return the sourceRef value specified in the Record tag, or the
         * empty string if none could be found.
         */
        String findSourceReference() {
            int index = indexForStartElement("Record", 0);
            if (index < events.size()) {
                Attribute ref = events.get(index).asStartElement().getAttributeByName(new QName("sourceRef"));
                // Left as "" when the Record element or its sourceRef attribute is missing.
                if (ref != null) { sourceRef = ref.getValue(); }
            }
            return sourceRef;
        }

        void fixLeaks() {
            if (leaks.isEmpty()) {
                return; // fast shortcut
            }
            for (PrivacyLeak leak : leaks) {
                if (leak.event.isCharacters()) {
                    // Reads the event currently at the index, not leak.event. When several targets
                    // leak into the same text, each fix then builds on the previous one.
                    events.set(leak.index, factory.createCharacters(fixLeak(events.get(leak.index).asCharacters().getData(), leak.sensitiveValue)));
                    leak.fixed = true;
                    fixed++;
                }
                if (leak.event.isAttribute()) {
                    fixLeakingAttribute(leak);
                    leak.fixed = true;
                    fixed++;
                }
            }
        }

        /**
         * This method does not work efficiently for a large number of leaking
         * attributes in one element, but that should be rare.
         *
         * @param leak is the PrivacyLeak instance with details of the privacy leak found.
         */
        void fixLeakingAttribute(PrivacyLeak leak) {
            // Taken from the list rather than from the leak, so an element already rebuilt for
            // another leaking attribute keeps that earlier fix.
            final StartElement elt = events.get(leak.index).asStartElement();
            final Collection<Attribute> atts = new ArrayList<>();
            Iterator<Attribute> iter = elt.getAttributes();
            QName myName = attributeName(leak.event);
            Attribute me = null;
            while (iter.hasNext()) {
                Attribute a = iter.next();
                if (a.getName().equals(myName)) {
                    me = a;
                }
                else {
                    atts.add(a);
                }
            }
            if (me != null) {
                atts.add(factory.createAttribute(me.getName(), fixLeak(me.getValue(), leak.sensitiveValue)));
            }
            else {
                LOGGER.debug("Strange... couldn't find attribute {} to fix", myName);
            }

            // The rebuilt element carries the fixed attribute last, and the other attributes keep
            // their order.
            events.set(leak.index, factory.createStartElement(
                    elt.getName(),
                    atts.iterator(),
                    elt.getNamespaces()
            ));
        }

        private QName attributeName(XMLEvent attributeEvent) {
            if (attributeEvent.isAttribute()) {
                return ((Attribute) attributeEvent).getName();
            } else {
                return null;
            }
        }

        /**
         * Add the indicator sourceValue before the first "Data" element.
         */
        private void insertIndicator() {

            String[] indicators = indicatorSourceValues(leaks.size(), fixed, leaks);
            if (indicators == null) {
                return;
            }
            final int index = indexForStartElement("Data", 0);

            final Attribute label = factory.createAttribute(new QName("label"), indicators[0]);
            final StartElement sv = factory.createStartElement(new QName("sourceValue"), Collections.singletonList(label).iterator(), null);
            final Characters message = factory.createCharacters(indicators[1]);
            // Inserted in reverse at the same index, so the events read start, text, end just
            // before the first Data. Without a Data element they are appended at the end.
            events.add(index, factory.createEndElement(new QName("sourceValue"), null));
            events.add(index, message);
            events.add(index, sv);
        }

        private PrivacyLeak checkContains(String target, String text, XMLEvent event, int index) {
            if (dataLeaksSensitiveInformation(text, target)) {
                return addLeak(target, index, event);
            }
            return null;
        }

        /**
         * Add the leak found at index with given sensitive value.
         *
         * @param sensitive is the sensitive (Strings) value that leaks into the data.
         * @param index is the index in the current event list (under inspection).
         * @param event is the leaking event.
         * @return the created and added PrivacyLeak instance
         */
        PrivacyLeak addLeak(String sensitive, int index, XMLEvent event) {
            PrivacyLeak leak = new PrivacyLeak(index, event, sensitive);
            leaks.add(leak);
            return leak;
        }


    }

}
