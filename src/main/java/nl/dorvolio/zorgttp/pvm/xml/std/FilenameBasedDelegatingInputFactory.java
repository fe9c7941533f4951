package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.File;
import java.util.Map;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses the input factory by matching the file name against regular expressions, falling back to
 * a default factory.
 */
public class FilenameBasedDelegatingInputFactory implements ZorgTTPXMLInputFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilenameBasedDelegatingInputFactory.class);

    /**
     * Keys are regular expressions matched against the whole file name; the first match in the
     * map's iteration order wins.
     */
    protected Map<String, ZorgTTPXMLInputFactory> delegates;

    protected ZorgTTPXMLInputFactory defaultInputFactory;

    @Override
    public XMLEventReader createXMLEventReader(final File input, final ProgressTracker tracker) throws Exception {
        ZorgTTPXMLInputFactory delegate = selectInputFactoryForFile(input);
        // The default is used when no pattern matches, or when the file or the delegate map is
        // null.
        if (delegate == null) delegate = this.defaultInputFactory;
        if (delegate != null) return delegate.createXMLEventReader(input, tracker);
        // Reached only when neither a matching delegate nor a default exists.
        return handleNoInputFactoryFound(input, tracker);
    }

    /**
     * What to do when no appropriate factory is found. In this implementation we just return null.
     *
     * @param input the file.
     * @param tracker some tracker of the progress.
     * @return the event reader, null in this implementation.
     * @throws Exception on I/O issues whatever they may be.
     */
    public XMLEventReader handleNoInputFactoryFound(File input, ProgressTracker tracker) throws Exception {
        return null;
    }

    public ZorgTTPXMLInputFactory selectInputFactoryForFile(File file) {
        ZorgTTPXMLInputFactory factory = null;
        if (file != null && this.delegates != null) {
            // With a map that has an unstable iteration order, overlapping patterns can select
            // different factories between runs.
            for (String pattern : this.delegates.keySet()) {
                if (matchPatternToFile(pattern, file)) {
                    factory = this.delegates.get(pattern);
                    LOGGER.debug("selecting factory for pattern {}", pattern);
                    break;
                }
            }
        }
        return factory;
    }

    public boolean matchPatternToFile(String pattern, File file) {
        // String.matches needs the whole name to match, so "xml" does not match "data.xml", while
        // ".*\\.xml" does.
        return file.getName().matches(pattern);
    }

    public void setDefaultInputFactory(ZorgTTPXMLInputFactory defaultInputFactory) {
        this.defaultInputFactory = defaultInputFactory;
    }

    public void setDelegates(Map<String, ZorgTTPXMLInputFactory> delegates) {
        this.delegates = delegates;
    }

}
