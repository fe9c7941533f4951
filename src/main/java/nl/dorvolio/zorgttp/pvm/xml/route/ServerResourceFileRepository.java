/*
 * Unpacks the resource elements of a version "1.0" XML stream into a new temporary directory, then
 * resolves repository paths against that directory. loadData creates the directory and streams
 * each resource through ResourceReader into handleResource, which decodes the body and writes it
 * as a file. The directory field is the shared state: getFileForPath and getInformationString read
 * it, and it is set to null when creating it fails, after which lookups fall back to plain local
 * paths. A workingDirService set before loading places the directory under that working directory.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;
import java.nio.file.Files;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.services.serverresource.UnsupportedFormatException;
import nl.dorvolio.zorgttp.pvm.services.serverresource.ZorgTTPServerResource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serverresource to unpack resources to a directory and after that serve as a repository of Files.
 */
public class ServerResourceFileRepository extends BaseVersionedXMLServerResource implements ZorgTTPServerResource, RepositoryFileConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerResourceFileRepository.class);

    /** To find the directory to work in. */
    private WorkingDirService workingDirService;
    /** Location of resources. */
    private File directory;

    /**
     * Constructor.
     */
    ServerResourceFileRepository() {
        this.rootElement = "fileRepository";
    }

    @Override
    protected int loadData(XMLEventReader reader, String format) throws XMLStreamException {
        int count = 0;
        if ("1.0".equals(format)) {
            try {
                // Holding the lock while the directory is replaced and filled keeps a concurrent
                // load on the same instance from swapping the directory while resources are being
                // written into it.
                synchronized (this) {
                    initializeDirectory();
                    new ResourceReader(this::handleResource).readResources(reader);
                }
            } catch (IOException | TechErrorException e) {
                // A RuntimeException from handleResource is not caught here and leaves loadData.
                // Only the directory creation and the listed checked exceptions end up in this
                // branch.
                LOGGER.error("Could not create XSD directory due to {}: {}", e.getClass().getSimpleName(), e.getMessage());
                directory = null;
            }
            if (this.directory == null) {
                return 0;
            } else {
                // Only top-level entries are counted, so resources named "a/b.xsd" and "a/c.xsd"
                // give a count of 1, for the directory "a".
                count = countFiles(this.directory);
            }
        } else {
            throw new UnsupportedFormatException(format);
        }
        return count;
    }

    /** @return the number of files in the specified directory or 0 */
    private int countFiles(File directory) {
        if (directory != null) {
            if (directory.isDirectory()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    return files.length;
                }
            }
        }
        return 0;
    }

    /**
     * Create a temporary directory.
     */
    private void initializeDirectory() throws IOException, TechErrorException {
        // Each call creates a fresh directory: "pvm-rfd-" in the system temp location without a
        // service, otherwise "rfd-" under the working directory.
        if (workingDirService == null) {
            this.directory = Files.createTempDirectory("pvm-rfd-").toFile();
        } else {
            this.directory = Files.createTempDirectory(workingDirService.getWorkingDir().toPath(), "rfd-").toFile();
        }
        // With the second argument true, each call targets the owner only. A score below 3 means
        // at least one call failed, and that is only logged at debug level.
        int flagsSet = this.directory.setExecutable(true, true) ? 1 : 0;
        flagsSet += this.directory.setWritable(true, true) ? 1 : 0;
        flagsSet += this.directory.setReadable(true, true) ? 1 : 0;
        if (flagsSet < 3) {
            LOGGER.debug("Could not restrict all permissions for {}", this.directory);
        }
    }

    /**
     * Handle a file when the directory is avialable.
     */
    private void handleResource(StringBuilder buffer, String name, String encoding, String charset) {
        if (this.directory == null) {
            LOGGER.warn("Not writing {} due to missing directory", name);
            return;
        }
        // Prevent ../ paths.
        if (StringUtils.isBlank(name) || name.contains("..")) {
            LOGGER.error("Cannot create resource named '{}'", name);
            return;
        }
        try {
            // The file is written in the resource's charset. An unknown charset name makes
            // Charset.forName throw an unchecked exception, which propagates out of the loop.
            try(FileWriter w = new FileWriter(makePath(new File(this.directory, name)), Charset.forName(charset) )) {
                w.write(textToResourceAsString(buffer, encoding, charset));
            }
        } catch (IOException e) {
            // Wrapping the IOException lets it pass through the ResourceHandler signature. It ends
            // reading of the remaining resources.
            throw new RuntimeException("Failed to write resource '"+name+"': "+e.getMessage(), e);
        }
    }

    /**
     * Create the path if it does not exist.
     * @param newFile to create path for.
     * @return the newFile for convenience.
     * @throws IOException if the parent does not exist cannot be checked.
     */
    private File makePath(File newFile) throws IOException {
        // The path is made canonical before its parent is taken, so a name like "sub/dir/a.xsd"
        // gets "sub/dir" created. A failed mkdirs is only logged, and the FileWriter then fails
        // with an IOException.
        File f = newFile.getCanonicalFile().getParentFile();
        if (f != null && !f.exists()) {
            if (!f.mkdirs()) {
                LOGGER.warn("Failed to create '{}' for '{}'", f, newFile);
            }
        }
        return newFile;
    }

    @Override
    public File getFileForPath(String pathToFile) {
        // Only an existing file inside the directory is returned. Otherwise pathToFile is used as
        // it stands, which resolves a relative path against the process's current directory.
        if (this.directory != null) {
            File f = new File(this.directory, pathToFile);
            if (f.exists()) {
                LOGGER.debug("Providing {}.", f.getPath());
                return f;
            }
        }
        LOGGER.info("Failed to provide repository fike for {}, resorting to local file.", pathToFile);
        return new File(pathToFile);
    }

    /**
     * The body of a resource as text: a base64 body is decoded in the given charset, any other
     * encoding (default text/plain) is taken as it stands.
     */
    static String textToResourceAsString(StringBuilder buffer, String encoding, String charset) {
        // The MIME decoder accepts line breaks inside the body, and trim drops the surrounding
        // whitespace. For example, "aGk=" with charset UTF8 becomes "hi".
        if ("base64".equalsIgnoreCase(encoding)) {
            return new String(Base64.getMimeDecoder().decode(buffer.toString().trim()), Charset.forName(charset));
        }
        return buffer.toString();
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    @Override
    public String toString() {
        return super.toString()+"["+ getInformationString() +"]";
    }

    @Override
    public String getInformationString() {
        // countFiles gives 0 while the directory is null, for example before loading or after a
        // failed load.
        return "count "+countFiles(this.directory)+", version "+this.version+", dir "+this.directory+", url "+this.updateUrl;
    }

}
