package nl.dorvolio.zorgttp.pvm.service.preprocessor.impl.dis;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.service.preprocessor.UnpackedFileValidator;

/**
 * Checks that an unpacked DIS delivery holds its packing slip, {@code pakbon.txt}, and keeps the
 * validation error that a check of the delivery found.
 */
public class DisPakbonValidator implements UnpackedFileValidator {

    public static final String PAKBON_FILE_NAME = "pakbon.txt";

    /**
     * validate neither sets nor reads this.
     */
    private ValidationDescription validationError;

    @Override
    public String validate(File packedFile, File unpackedDir) throws IOException {
        // Opening the reader is the whole check, and the content is not read. A missing or
        // unreadable pakbon.txt throws IOException instead of returning a reason.
        try (BufferedReader reader = createPakbonReader(unpackedDir)) {
            return null;
        }
    }

    /**
     * @param unpackedDir the folder the delivery was unpacked into.
     * @return a reader on pakbon.txt in that folder, in the DIS files' character set (ISO-8859-1).
     * @throws IOException when pakbon.txt is not there or cannot be read.
     */
    protected BufferedReader createPakbonReader(File unpackedDir) throws IOException {
        return Files.newBufferedReader(new File(unpackedDir, PAKBON_FILE_NAME).toPath(), StandardCharsets.ISO_8859_1);
    }

    public ValidationDescription getValidationError() {
        return validationError;
    }

    public void setValidationError(ValidationDescription validationError) {
        this.validationError = validationError;
    }
}
