package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectByFilenameStrategy
        implements AllFilesInZipInputFactory.InputFactorySelectionStrategy {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(SelectByFilenameStrategy.class);

    private ZorgTTPXMLInputFactory defaultInputFactory = null;

    /**
     * Keys are compared after lower-casing and conversion, so with the default setting they must
     * be lower case to match.
     */
    private Map<String, ZorgTTPXMLInputFactory> inputFactories = new HashMap<String, ZorgTTPXMLInputFactory>();

    private boolean toLowerCase = true;

    @Override
    public ZorgTTPXMLInputFactory selectInputFactory(File file) {
        String filename = file.getName();
        // Lower-casing uses the default locale.
        if (toLowerCase) {
            filename = filename.toLowerCase();
        }
        String key = convertfilenameToKey(filename);
        ZorgTTPXMLInputFactory factory = inputFactories.get(key);
        // When neither a mapping nor a default exists, null is returned and the caller must handle
        // it.
        if (factory == null && defaultInputFactory != null) {
            LOGGER.info("Selecting default for {}", file);
            factory = defaultInputFactory;
        }
        return factory;
    }

    /** Convert file name to key. */
    protected String convertfilenameToKey(String name) {
        return name;
    }

    /**
     * Configure the input factories that correspond to the key constructed from the file name.
     *
     * @param inputFactories used for processing the data
     */
    public void setInputFactories(
            Map<String, ZorgTTPXMLInputFactory> inputFactories) {
        this.inputFactories = inputFactories;
    }

    /**
     * Use default if no factory could be selected based on the file name.
     *
     * @param defaultInputFactory to use when no match caould be made.
     */
    public void setDefaultInputFactory(ZorgTTPXMLInputFactory defaultInputFactory) {
        this.defaultInputFactory = defaultInputFactory;
    }

    /** set to true (default) to lower case all file names. */
    public void setToLowerCase(boolean toLowerCase) {
        this.toLowerCase = toLowerCase;
    }

}
