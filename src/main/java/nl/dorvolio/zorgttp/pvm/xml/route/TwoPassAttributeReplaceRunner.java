/*
 * Rewrites attributes of XML start elements in a list of event blocks, in two passes. First, each
 * block becomes a PrepTask on a single-thread executor. Each task replays its start elements
 * against a parent stack shared by all tasks, and every AttributeReplacer whose selector matches
 * is shown the element's attributes through prepare. Once all tasks have finished, the calling
 * thread walks the blocks again with its own parent stack. It swaps each matched start element for
 * a rebuilt one whose attributes pass through computeNewAttributes and then dropAttributes. The
 * blocks list keeps its order, and only the events inside blocks are replaced.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.ShuffleControl;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.collections4.IteratorUtils;

class TwoPassAttributeReplaceRunner implements ThreadFactory, ShuffleControl {

    /**
     * Static, so every thread any instance creates gets a distinct numeric suffix.
     */
    private static AtomicInteger THREAD_COUNTER = new AtomicInteger(0);
    /**
     * With one thread, the PrepTasks run one at a time in submission order, which the shared
     * scanParents stack relies on.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1, this);
    List<AttributeReplacer> mods = new ArrayList<AttributeReplacer>();
    XMLEventFactory eventfactory = XMLFactoryCache.getXMLEventFactory();
    /**
     * Replaced by launchScanAhead on each call and captured by each PrepTask when it is
     * constructed.
     */
    private Stack<StartElement> scanParents;

    @Override
    public List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks) {
        // Scan tasks are awaited, so visitAllNodes runs only after scanning has finished.
        launchScanAhead(blocks);
        visitAllNodes(blocks);
        return blocks;
    }

    /**
     * The ancestors handed to handleNode exclude the current element, because the push happens
     * after the call. An end element pops its matching start, so the stack spans block boundaries.
     */
    private void visitAllNodes(List<List<XMLEvent>> blocks) {
        Stack<StartElement> parents = new Stack<>();
        for (List<XMLEvent> block : blocks) {
            // Iterating a copy lets the block be cleared and refilled in place with the rewritten
            // events.
            List<XMLEvent> src = new LinkedList<>();
            src.addAll(block);
            block.clear();
            for (XMLEvent e : src) {
                block.add(handleNode(e, Collections.unmodifiableList(parents)));
                if (e.isStartElement()) {
                    parents.push(e.asStartElement());
                }
                if (e.isEndElement()) {
                    parents.pop();
                }
            }
        }
    }

    /**
     * Failures surface as IllegalStateException: an execution failure is wrapped with its cause,
     * and an interrupt also restores the thread's interrupt flag.
     */
    private void launchScanAhead(List<List<XMLEvent>> blocks) {
        scanParents = new Stack<>();
        List<Future<Void>> futures = new ArrayList<>();
        for (List<XMLEvent> l : blocks) {
            futures.add(executor.submit(new PrepTask(l)));
        }
        for (Future<Void> f : futures) {
            try {
                f.get();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(ex);
            } catch (ExecutionException ex) {
                throw new IllegalStateException(ex.getCause());
            }
        }
    }

    /**
     * The constructor records, for each start element, how many end elements came since the
     * previous start element. Example: <a><b></b></a><c> gives startElements [a,b,c], pops [0,0,2]
     * and trailingPops 0.
     */
    private class PrepTask implements Callable<Void> {

        List<StartElement> startElements = new LinkedList<>();
        List<Integer> pops = new ArrayList<>();
        int trailingPops;
        /**
         * Initialised on the submitting thread during construction, so it holds the stack that
         * launchScanAhead has just created.
         */
        final Stack<StartElement> sharedParents = scanParents;

        public PrepTask(List<XMLEvent> l) {
            int pop = 0;
            for (XMLEvent e : l) {
                if (e.isStartElement()) {
                    startElements.add(e.asStartElement());
                    pops.add(pop);
                    pop = 0;
                }
                if (e.isEndElement()) {
                    pop++;
                }
            }
            trailingPops = pop;
        }

        @Override
        public Void call() throws Exception {
            Stack<StartElement> parents = sharedParents;
            int i = 0;
            for (StartElement startElement : startElements) {
                // Pops apply to the parents shared across blocks, so a block may close an
                // element opened in an earlier block.
                for (int j = pops.get(i); j != 0; j--) {
                    parents.pop();
                }
                prepare(startElement, Collections.unmodifiableList(parents));
                parents.push(startElement);
                i++;
            }
            // End elements after the last start element are popped too, so the next task starts
            // with the correct parents.
            for (int j = trailingPops; j != 0; j--) {
                parents.pop();
            }
            startElements.clear();
            startElements = null;
            return null;
        }

    }

    /**
     * Builds one fresh attribute collection per element, and every matching replacer receives that
     * same collection in mods order.
     */
    private void prepare(StartElement startElement, List<StartElement> ancestors) {
        Collection<Attribute> attrs = new LinkedList<Attribute>(IteratorUtils.toList(startElement.getAttributes()));

        for (AttributeReplacer ar : mods) {
            if (select(ar.getElementSelector(), startElement, ancestors)) {
                ar.prepare(attrs);
            }
        }

    }

    /**
     * Only start elements can be rewritten; every other event is returned as is.
     */
    private XMLEvent handleNode(XMLEvent xmlEvent, List<StartElement> ancestors) {
        XMLEvent result = null;
        if (xmlEvent.isStartElement()) {
            result = modify(xmlEvent.asStartElement(), ancestors);
        } else {
            result = xmlEvent;
        }
        return result;
    }

    /**
     * When no replacer matches, the original event is returned without building a new one. All
     * computeNewAttributes calls run before any dropAttributes call, each taking the previous
     * result. With A and B selected, the order is A.compute, B.compute, A.drop, B.drop.
     */
    private StartElement modify(StartElement startElement, List<StartElement> ancestors) {
        List<AttributeReplacer> selected = new ArrayList<>();
        for (AttributeReplacer ar : mods) {
            if (select(ar.getElementSelector(), startElement, ancestors)) {
                selected.add(ar);
            }
        }

        if (selected.isEmpty())
            return startElement;

        Collection<Attribute> attrs = new LinkedList<Attribute>(IteratorUtils.toList(startElement.getAttributes()));

        for (AttributeReplacer ar : selected) {
            attrs = ar.computeNewAttributes(attrs);
        }

        for (AttributeReplacer ar : selected) {
            attrs = ar.dropAttributes(attrs);
        }

        // The element name and namespaces are copied from the original; only the attributes
        // change.
        return eventfactory.createStartElement(startElement.getName(), attrs.iterator(),
                startElement.getNamespaces());
    }


    /**
     * Builds a new ElementSelector from the selector string on every call.
     */
    protected boolean select(String elementSelector, StartElement current, List<StartElement> ancestors) {
        return new ElementSelector(elementSelector).accept(current, ancestors);
    }

    public void setMods(List<AttributeReplacer> mods) {
        this.mods = mods;
    }

    /**
     * Daemon threads do not keep the JVM running once all non-daemon threads have ended.
     */
    @Override
    public Thread newThread(Runnable r) {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setDaemon(true);
        t.setName(TwoPassAttributeReplaceRunner.class.getSimpleName() + "-" + THREAD_COUNTER.getAndIncrement());
        return t;
    }

}
