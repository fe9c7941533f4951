package nl.dorvolio.zorgttp.pvm.service.preprocessor;

import java.io.File;
import java.io.IOException;

import nl.dorvolio.zorgttp.pvm.TechErrorException;

/**
 * Checks the selected file before it is processed.
 */
public interface FileValidator {
    /**
     * @return null when the file is fit, else the reason it is not.
     */
    String validate(File file) throws IOException, TechErrorException;
}
