package nl.dorvolio.zorgttp.pvm.service.preprocessor;

import java.io.File;
import java.io.IOException;

import nl.dorvolio.zorgttp.pvm.TechErrorException;

/**
 * Checks the files of a delivery zip once they are unpacked, before the target file is chosen.
 */
public interface UnpackedFileValidator {
    /**
     * @return null when the unpacked delivery is fit, else the reason it is not.
     */
    String validate(File zipFile, File unpackDir) throws IOException, TechErrorException;
}
