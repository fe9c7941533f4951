/*
 * Variant of FileBasedBucket that puts its spill file in the working directory of a
 * WorkingDirService and writes and reads it through SessionCipherStreams, passing the file path,
 * instead of through gzip. create gives each split half the same service, so every bucket
 * descended from one keeps the same storage.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation.uniq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.service.workingdir.encrypt.SessionCipherStreams;

public class WorkingDirFileBucket extends FileBasedBucket {

    private WorkingDirService workingDirService;

    protected FileBasedBucket create() {
        WorkingDirFileBucket b = new WorkingDirFileBucket();
        b.setWorkingDirService(workingDirService);
        return b;
    }

    protected File createFile() throws IOException {
        try {
            // workingDirService must be set before minimize runs. A TechErrorException is wrapped
            // as an IOException so minimize treats it like any failed file creation and keeps the
            // values in memory.
            return File.createTempFile("bucket-", ".tgz.wdf", workingDirService.getWorkingDir());
        } catch (TechErrorException e) {
            throw new IOException(e);
        }
    }

    protected PrintWriter createWriter(File f) throws IOException  {
        return new PrintWriter( new OutputStreamWriter(SessionCipherStreams.cipherEncryptOutputStream( f.getPath(), new FileOutputStream(f))));
    }

    protected BufferedReader createReader(File f) throws IOException {
        return new BufferedReader( new InputStreamReader( SessionCipherStreams.cipherDecryptInputStream(f.getPath(), new FileInputStream(f))));
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

}
