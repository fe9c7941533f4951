package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.Destination;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.service.pvg.DestinationsProvider;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops.UserRestrictionConfiguration;
import nl.dorvolio.zorgttp.pvm.xml.std.FlatFileAsXMLInputFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This factory wraps a {@link FlatFileAsXMLInputFactory} and reads the data minimization CSV-configuration.
 * <p>
 * The vaults derived from the configuration are added to the header that is supplied by
 * {@link #setHeader(String)}. When the input is unrestricted the alternate input factory is used instead.
 */
public class RestrictedPayloadFixedPositionInputFactory implements ZorgTTPXMLInputFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestrictedPayloadFixedPositionInputFactory.class);
    private DestinationsProvider destinationsProvider;
    private ZorgTTPXMLInputFactory alternateInputFactory;
    private final FlatFileAsXMLInputFactory flatFileFactory = new FlatFileAsXMLInputFactory();
    private List<LineFormatSpecifier> templateFormat;
    private boolean singleLineFormat = false;
    private Map<String, Destination> destinations = new HashMap<>();
    private String header = "<Header></Header>";
    private String placeholderCharacter = "/";
    private UserRestrictionConfiguration userRestrictionConfiguration;
    private PropertiesUtil propertiesUtil;
    private boolean ignoreMissingUserConfiguration = false;
    /**
     * If unset the default value [dataminimalisatie.csv] is used.
     */
    private String configurationFilename = "dataminimalisatie.csv";

    @Override
    public synchronized XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
        // The configuration is re-read from disk on every call, so edits to the CSV take effect
        // for the next input without a restart; the destination keys limit which vault
        // abbreviations it accepts.
        readRestrictionConfigurationCsv(userRestrictionConfiguration, destinations.keySet());
        FileRestrictionSetup setup = new FileRestrictionSetup(input, userRestrictionConfiguration);
        // Unrestricted input bypasses masking entirely and is read by the alternate factory, which
        // must then be set.
        if (setup.isUnrestricted(destinationsProvider, destinations)) {
            return alternateInputFactory.createXMLEventReader(input, tracker);
        }
        return createFieldMaskingFixedPositionXMLEventReader(setup);
    }

    /**
     * Synchronized because the shared flatFileFactory is reconfigured (header, formats) per input;
     * without the lock two inputs could mix each other's settings.
     */
    private synchronized FieldMaskingFixedPositionXMLEventReader createFieldMaskingFixedPositionXMLEventReader(
            FileRestrictionSetup setup) throws IOException {
        // The header must be set before the reader is created, because createFixedPositionReader
        // uses the factory's current settings.
        flatFileFactory.setHeader(setup.vaultsAsHeader(header, destinations));
        // Builds setup.formats from the template; it must run before the formats are handed to the
        // factory below.
        setup.constructLineFormatSpecifiers(templateFormat);
        if (singleLineFormat) {
            // In single-line mode only the first derived format is used; any others are ignored.
            flatFileFactory.setSingleLineFormat(setup.formats.getFirst());
        } else {
            flatFileFactory.setFormats(setup.formats);
        }
        FieldMaskingFixedPositionXMLEventReader reader = flatFileFactory.createFixedPositionReader(setup.input);
        customizeEmitter(reader, placeholderCharacter);
        return reader;
    }

    /**
     * Loads the restriction configuration from the application data directory into the given configuration.
     */
    private void readRestrictionConfigurationCsv(UserRestrictionConfiguration configuration, Collection<String> abbreviations) throws IOException {
        // The home directory serves only as the directory named in the error message when no
        // PropertiesUtil is set; the file is never read from there.
        String dir = System.getProperty("user.home");
        File configFile;
        if (propertiesUtil != null) {
            dir = propertiesUtil.getAppDataDir();
            configFile = new File(dir, configurationFilename);
            // A missing file falls through to handleMissingRestrictionConfiguration, which either
            // logs or throws depending on ignoreMissingUserConfiguration.
            if (configFile.exists()) {
                try (FileReader reader = new FileReader(configFile)) {
                    LOGGER.info("Reading restriction configuration from '{}', date {}, size {} (bytes)", configFile.getPath(),
                            Instant.ofEpochMilli(configFile.lastModified()).atZone(ZoneId.systemDefault()).toLocalDateTime(),
                            configFile.length());
                    configuration.loadCSV(reader, abbreviations, dir, configurationFilename);
                }
                // Returning here skips the missing-configuration handling below.
                return;
            }
        }
        handleMissingRestrictionConfiguration(dir);
    }

    private void handleMissingRestrictionConfiguration(String dir) throws FileNotFoundException {
        // When ignored, the configuration keeps whatever it held before, which may come from an
        // earlier load.
        if (ignoreMissingUserConfiguration) {
            LOGGER.info("No configuration found, assuming this is intentional because ignoreMissingUserConfiguration=true");
        } else {
            throw new FileNotFoundException("Could not find (or read) '" + configurationFilename + "' in directory '" + dir + "'");
        }
    }

    /**
     * Allows overriding of the emitter in classes that are derived from this class.
     *
     * @param reader can be used to call {@link FieldMaskingFixedPositionXMLEventReader#setEmitter(FieldMaskingEmitter)}.
     */
    protected void customizeEmitter(FieldMaskingFixedPositionXMLEventReader reader, String placeholderCharacter) {
        // A new emitter is created per reader, so the placeholder character is fixed at reader
        // creation.
        EmitRestrictedPayload emit = new EmitRestrictedPayload();
        emit.setPlaceholderCharacter(placeholderCharacter);
        reader.setEmitter(emit);
    }

    /**
     * When true will allow the processing of flat files without vault configuration.
     */
    public void setIgnoreMissingUserConfiguration(boolean ignoreMissingUserConfiguration) {
        this.ignoreMissingUserConfiguration = ignoreMissingUserConfiguration;
    }

    /**
     * Describes the [keyformat][formatField*].
     *
     * @param formats to match the [keyformat][formatField*] for a zorgTTP file format
     */
    public void setFormats(List<LineFormatSpecifier> formats) {
        this.templateFormat = formats;
        // Switching to a list of formats turns off single-line mode, even if setSingleLineFormat
        // was called earlier.
        singleLineFormat = false;
    }

    /**
     * @param keyPosition position of the key in a line
     */
    public void setKeyPosition(int keyPosition) {
        flatFileFactory.setKeyPosition(keyPosition);
        // Setting a key position implies keyed multi-line records, so single-line mode is turned
        // off.
        singleLineFormat = false;
    }

    /**
     * Header to which the vaults are added.
     * <p>Must contain a closing &lt;/Header&gt; tag.
     *
     * @param header to prepend
     */
    public void setHeader(String header) {
        // Only the closing tag is checked, because the vaults are inserted before it; a null
        // header throws NullPointerException.
        if (!header.contains("</Header>")) {
            throw new IllegalArgumentException("Enclose your header in mandatory <Header> tags.");
        }
        this.header = header;
    }

    public void setRestrictionConfiguration(UserRestrictionConfiguration userRestrictionConfiguration) {
        this.userRestrictionConfiguration = userRestrictionConfiguration;
    }

    /**
     * @param includeKeyAsAttribute to include key attribute on elements
     */
    public void setIncludeKeyAsAttribute(boolean includeKeyAsAttribute) {
        flatFileFactory.setIncludeKeyAsAttribute(includeKeyAsAttribute);
    }

    /**
     * Lines to ignore, not processed and not included in XML.
     *
     * @param ignoreLines list of regular expressions
     */
    public void setIgnoreLines(List<String> ignoreLines) {
        flatFileFactory.setIgnoreLines(ignoreLines);
    }

    /**
     * @param inputCharSet source
     */
    public void setInputCharSet(String inputCharSet) {
        flatFileFactory.setInputCharSet(inputCharSet);
    }

    public void setKeyLength(int keyLength) {
        flatFileFactory.setKeyLength(keyLength);
    }

    /**
     * Reflected in the XML prolog that is written to the global destination.
     */
    public void setXmlEncoding(String xmlEncoding) {
        flatFileFactory.setXmlEncoding(xmlEncoding);
    }

    public void setIgnoreUnknownKey(boolean ignoreUnknownKey) {
        flatFileFactory.setIgnoreUnknownKey(ignoreUnknownKey);
    }

    /**
     * For most simple setup, a flat single line format.
     * The format to write the record information.
     *
     * @param singleLineFormat simple form of any record
     */
    public void setSingleLineFormat(LineFormatSpecifier singleLineFormat) {
        // This changes the list passed to setFormats in place, so setFormats must have been called
        // first with a modifiable list, otherwise this fails.
        this.templateFormat.clear();
        this.templateFormat.add(singleLineFormat);
        this.singleLineFormat = true;
    }

    /**
     * Default character used to mask restricted payload when its tag has no own placeholder.
     *
     * @param placeholderCharacter to mark for example a person (identification number)
     */
    public void setPlaceholderCharacter(String placeholderCharacter) {
        this.placeholderCharacter = placeholderCharacter;
    }

    public void setDestinations(Map<String, Destination> destinations) {
        this.destinations = destinations;
    }

    /**
     * @param destinationsProvider provides configured destinations
     */
    public void setDestinationsProvider(DestinationsProvider destinationsProvider) {
        this.destinationsProvider = destinationsProvider;
    }

    public void setAlternateInputFactory(ZorgTTPXMLInputFactory alternateInputFactory) {
        this.alternateInputFactory = alternateInputFactory;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }

    public void setConfigurationFilename(String configurationFilename) {
        this.configurationFilename = configurationFilename;
    }
}
