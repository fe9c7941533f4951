package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.RecordShufflingEventReader;
import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.ShuffleControl;

/**
 * Implementation of {@link ZorgTTPXMLInputFactory} that requires for one delegate factory
 * and accepts one or more {@link AttributeReplacer} instances to modify attribute values encountered in the XML.
 * <p>
 * The {@link #eventBufferLimit} property sets the limit to the size of the internal buffer that stores Events
 * as the {@link AttributeReplacer} instances prepare for their types of attribute replacements.
 *
 * Works with {@link RecordShufflingEventReader} and {@link TwoPassAttributeReplaceRunner}.
 */
public class AttributeReplaceInputFactory implements ZorgTTPXMLInputFactory {
    private ZorgTTPXMLInputFactory delegate;
    /**
     * Caps how many events the shuffling reader buffers while the replacers prepare in the first
     * pass.
     */
    private int eventBufferLimit = 10000;
    private List<AttributeReplacer> replacers = new ArrayList<>();

    @Override
    public XMLEventReader createXMLEventReader(File file, ProgressTracker progressTracker) throws Exception {
        final XMLEventReader reader = fromDelegate(file, progressTracker, delegate);
        // A new runner is created for each file, while the same replacer instances are shared
        // across all files.
        final ShuffleControl control = createRunner(replacers);
        return new RecordShufflingEventReader(reader, eventBufferLimit, control);
    }

    protected ShuffleControl createRunner(List<AttributeReplacer> replacers) {
        final TwoPassAttributeReplaceRunner shuffleControl = new TwoPassAttributeReplaceRunner();
        shuffleControl.setMods(replacers);
        return shuffleControl;
    }

    public void setEventBufferLimit(int eventBufferLimit) {
        this.eventBufferLimit = eventBufferLimit;
    }

    public void setDelegate(ZorgTTPXMLInputFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * The default implementation simply chains the call into the delegate. The parameters are the same parameters that
     * this method receives. This method exists for the benefit of subclasses that may add (technical) input validation.
     *
     * When overriding this method, be sure that it returns a reader that is resilient to data inconsistencies.
     *
     * @param file the file that the returned reader reads
     * @param progressTracker file-specific progress tracker
     * @param delegate the delegate to use
     * @return an event reader, likely the delegate's.
     */
    protected XMLEventReader fromDelegate(File file, ProgressTracker progressTracker, ZorgTTPXMLInputFactory delegate)
            throws Exception {
        // Throws NullPointerException if no delegate was set.
        return delegate.createXMLEventReader(file, progressTracker);
    }

    public void setReplacers(List<AttributeReplacer> replacers) {
        this.replacers = replacers;
    }
}
