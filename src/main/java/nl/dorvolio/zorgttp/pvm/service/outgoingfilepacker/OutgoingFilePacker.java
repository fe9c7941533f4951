/*
 * Builds the zip that leaves the working directory. pack creates the zip under the caller's name
 * and adds the two session-encrypted working files, output and pseudonyms, in decrypted form under
 * fixed entry names. It then adds the optional report file unchanged. The working directory
 * service must be set before pack is called. Any IOException becomes a TechErrorException that
 * names the zip.
 */
package nl.dorvolio.zorgttp.pvm.service.outgoingfilepacker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.service.workingdir.encrypt.SessionCipherStreams;

/**
 * Packs the output of a run into the zip that is sent: the output XML and the pseudonym lines,
 * decrypted from the working directory, and the report header when there is one.
 */
public class OutgoingFilePacker {
    /**
     * These are the logical names of the working files. On disk each carries the extension that
     * SessionCipherStreams adds, and the same logical name is passed in again when the file is
     * decrypted.
     */
    static final String OUTPUT = "temp.txt";
    static final String PSEUDONYMS = "pseudonyms.pvg";
    static final String OUTPUT_ENTRY = "data.xml";

    private WorkingDirService workingDirService;

    /**
     * @return the path of the zip, in the working directory.
     */
    public String pack(File reportFileOrNull, String zipName) throws TechErrorException {
        File dir = workingDirService.getWorkingDir();
        File zip = new File(dir, zipName);
        // Files.newOutputStream truncates an existing file, so an older zip with the same name is
        // overwritten.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            addDecrypted(out, new File(dir, SessionCipherStreams.addEncryptedExtension(OUTPUT)), OUTPUT, OUTPUT_ENTRY);
            addDecrypted(out, new File(dir, SessionCipherStreams.addEncryptedExtension(PSEUDONYMS)), PSEUDONYMS, PSEUDONYMS);
            if (reportFileOrNull != null) {
                // The report is not decrypted: it keeps its own file name as its entry name and is
                // copied byte for byte.
                out.putNextEntry(new ZipEntry(reportFileOrNull.getName()));
                Files.copy(reportFileOrNull.toPath(), out);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new TechErrorException("Kan " + zipName + " niet inpakken", e);
        }
        return zip.getAbsolutePath();
    }

    private static void addDecrypted(ZipOutputStream out, File encrypted, String logicalName, String entryName) throws IOException {
        // A missing encrypted file is skipped without an error, so the zip can hold fewer entries,
        // or nothing but the report.
        if (!encrypted.isFile()) {
            return;
        }
        out.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = SessionCipherStreams.cipherDecryptInputStream(logicalName, Files.newInputStream(encrypted.toPath()))) {
            in.transferTo(out);
        }
        out.closeEntry();
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }
}
