/*
 * Manages a temporary folder for each session below a base directory, and unpacks delivery zips
 * into it. getWorkingDir creates the folder lazily, and again whenever it has disappeared.
 * unpackZipFile builds on that folder and records where it unpacked. clean deletes the folder and
 * forgets both paths. cleanAbandonedWorkingDirs removes other session- folders beside the current
 * one, and the shared prefix is what lets it find them.
 */
package nl.dorvolio.zorgttp.pvm.service.workingdir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.dorvolio.zorgttp.pvm.TechErrorException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The working directory of one session: a fresh folder below the base directory that holds the
 * session's temporary files, and the folder a delivery zip is unpacked into.
 */
public class WorkingDirService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkingDirService.class);
    private static final String PREFIX = "session-";

    private File baseDir = new File(System.getProperty("java.io.tmpdir"), "pvm-work");
    private File workingDir;
    private File unpackDir;

    public synchronized File getWorkingDir() throws TechErrorException {
        // The isDirectory check means a folder deleted from outside is replaced rather than
        // returned.
        if (workingDir == null || !workingDir.isDirectory()) {
            try {
                Files.createDirectories(baseDir.toPath());
                // createTempDirectory adds a unique suffix after the prefix, so sessions sharing
                // one base directory get separate folders.
                workingDir = Files.createTempDirectory(baseDir.toPath(), PREFIX).toFile();
            } catch (IOException e) {
                throw new TechErrorException("Kan geen werkmap maken in " + baseDir, e);
            }
            LOGGER.debug("Working directory {}", workingDir);
        }
        return workingDir;
    }

    /**
     * @return the folder the last zip was unpacked into, or null when none was unpacked.
     */
    public File getUnpackDir() {
        return unpackDir;
    }

    public void unpackZipFile(File zip) throws IOException {
        File target;
        try {
            target = new File(getWorkingDir(), "unpacked");
        } catch (TechErrorException e) {
            throw new IOException(e.getMessage(), e);
        }
        Files.createDirectories(target.toPath());
        // Normalizing the absolute root makes the startsWith test below compare paths in the same
        // form.
        Path root = target.toPath().toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                Path p = root.resolve(e.getName()).normalize();
                // An entry named like ../x normalizes outside the root and is refused. Unpacking
                // then stops and unpackDir keeps its earlier value.
                if (!p.startsWith(root)) {
                    throw new IOException("Zip-item valt buiten de uitpakmap: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    // Parent folders are created for file entries too, since a zip need not list
                    // directory entries before their files.
                    Files.createDirectories(p.getParent());
                    // An entry repeated in the zip, or left from an earlier unpack, is overwritten
                    // with the current entry's bytes.
                    Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Set only after every entry succeeded.
        unpackDir = target;
    }

    /**
     * Removes the working directory; the next call of getWorkingDir makes a new one.
     */
    public synchronized void clean() throws TechErrorException {
        if (workingDir != null) {
            try {
                FileUtils.deleteDirectory(workingDir);
            } catch (IOException e) {
                throw new TechErrorException("Kan de werkmap niet opruimen: " + workingDir, e);
            }
        }
        workingDir = null;
        unpackDir = null;
    }

    /**
     * Removes the working directories that earlier sessions left behind.
     */
    public synchronized void cleanAbandonedWorkingDirs() throws TechErrorException {
        // The current working folder is excluded, so this can run during a live session. It stops
        // at the first folder that cannot be deleted.
        File[] dirs = baseDir.listFiles(f -> f.isDirectory() && f.getName().startsWith(PREFIX) && !f.equals(workingDir));
        // listFiles returns null when the base directory does not exist or cannot be read.
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            try {
                FileUtils.deleteDirectory(dir);
            } catch (IOException e) {
                throw new TechErrorException("Kan oude werkmap niet opruimen: " + dir, e);
            }
        }
    }

    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }
}
