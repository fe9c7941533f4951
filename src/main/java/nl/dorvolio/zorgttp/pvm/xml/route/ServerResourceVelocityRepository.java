package nl.dorvolio.zorgttp.pvm.xml.route;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.services.serverresource.UnsupportedFormatException;
import nl.dorvolio.zorgttp.pvm.services.serverresource.ZorgTTPServerResource;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;
import org.apache.velocity.runtime.resource.util.StringResourceRepositoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ZorgTTPServerResource} that reads a Velocity repository from an external source.
 * The resource file should have a specific format, with the root element <tt>velocityRepository</tt>
 * and version <tt>1.0</tt>.
 * <pre>
 *     &lt;?xml version="1.0" encoding="utf-8"?>
 *     &lt;velocityRepository version="1.0">
 *       &lt;vtl encoding="utf-8" name="vtl-1">
 *         &lt;![CDATA[
 *         {"state": "started", "id": "${testId}"}]]>
 *       &lt;/vtl>
 *       &lt;vtl charset="UTF-8" name="vtl-2">
 *         &lt;![CDATA[#stop($testId)]]>
 *       &lt;/vtl>
 *     &lt;/velocityRepository>
 * </pre>
 *
 * For the 1.0 version, only the <code>velocityRepository</code> is the accepted root element. In this version, the resource can be retrieved
 * using the logical path in the Velocity repository, here given as <code>vtl-1</code> and <code>vtl-2</code>.
 */
public class ServerResourceVelocityRepository  extends BaseVersionedXMLServerResource implements ZorgTTPServerResource {

    /**
     * The default name under which the shared StringResourceLoader repository is registered.
     */
    public static final String STRING_REPO_NAME = "nl.zorgttp.pvm.xml.ServerResourceVelocityRepository.stringRepository";

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerResourceVelocityRepository.class);

    /** Name of repository: must match the configuration of stringResource or modified content is not used. */
    private String repositoryName = STRING_REPO_NAME;

    /**
     * Counts the templates added by the most recent load only; it is reset on each load.
     */
    private int resourceCount = 0;


    public ServerResourceVelocityRepository() {
        rootElement = "velocityRepository";
    }


    @Override
    protected int loadData(XMLEventReader reader, String format) throws XMLStreamException {
        // Only format "1.0" is accepted; any other format throws UnsupportedFormatException.
        if ("1.0".equals(format)) {
            // The repository registry is static and shared, so the check and the registration are
            // done under one lock to avoid creating two repositories.
            synchronized (StringResourceLoader.class) {
                // An existing repository is reused, so templates from earlier loads stay unless
                // they are overwritten by name.
                if (StringResourceLoader.getRepository(repositoryName) == null) {
                    StringResourceRepository repo = createRepository();
                    StringResourceLoader.setRepository(repositoryName, repo);
                    LOGGER.debug("Created {} repository and added as '{}'", repo.getClass().getSimpleName(), repositoryName);
                }
            }
            // Reset before reading, because handleResourceBuffer increments the counter once per
            // template.
            resourceCount = 0;
            createResourceReader()
                .readResources(reader);
            return resourceCount;
        }
        throw new UnsupportedFormatException(format);
    }


    /**
     * Create a default implementation {@link StringResourceRepositoryImpl} that can be used to hold the data read from the xml stream.
     *
     * @return new instance of repository
     */
    protected StringResourceRepositoryImpl createRepository() {
        return new StringResourceRepositoryImpl();
    }

    ResourceReader createResourceReader() {
        return new ResourceReader(this::handleResourceBuffer);
    }

    // signature must fit the callback taken by ResourceReader
    void handleResourceBuffer(StringBuilder buffer, String templateName, String encoding, String charset) {
        // Looked up by name on every call, so it is the repository registered in loadData.
        StringResourceRepository repo = StringResourceLoader.getRepository(repositoryName);
        String resourceBody = ServerResourceFileRepository.textToResourceAsString(buffer, encoding, charset);
        // A template with an existing name replaces the earlier body.
        repo.putStringResource(templateName, resourceBody);
        resourceCount++;
        LOGGER.info("Added resource {} to repository {}", templateName, repositoryName);
        logDebugDetails(templateName, encoding, charset, resourceBody);
    }

    private static void logDebugDetails(String templateName, String encoding, String charset, String resourceBody) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[{}, {}, {}]:\n{}", templateName, encoding,
                         charset, StringUtils.abbreviateMiddle(resourceBody, "...", 256));
        }
    }

    @Override
    public String getInformationString() {
        return "name " + repositoryName + ", version " + version + ", vtls " + resourceCount + ", url " + updateUrl;

    }

    @Override
    public String toString() {
        return super.toString() + "[" + getInformationString() + "]";
    }


    /**
     * Configure the repository name to be used to store the read resources.
     *
     * @param repositoryName name of the repository
     */
    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

}
