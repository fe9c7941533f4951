/*
 * Checks how the validator cuts the user name for the plan out of the first line of pakbon.txt,
 * using the user property, position and length it was given; each helper call rewrites the file
 * and reads the plan back.
 */
package nl.dorvolio.zorgttp.pvm.services.dis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user name that the delivery plan is asked for: from the first line of pakbon.txt, else the
 * user property.
 */
class PakbonUserNameTest {
    @TempDir
    Path dir;

    private final AanleverplanningValidator plan = new AanleverplanningValidator();
    private final AanleverplanningAsRecordValidator validator = new AanleverplanningAsRecordValidator();

    /**
     * Writes the given first line and a second line, CRLF-separated and in ISO-8859-1, lets the
     * validator set the plan's name, and returns that name.
     */
    private String userName(String firstLine) throws IOException {
        Files.writeString(dir.resolve("pakbon.txt"), firstLine + "\r\ndis_2026-12.txt\r\n", StandardCharsets.ISO_8859_1);
        validator.configureUsernameFromPakbonFile(plan, dir.toFile());
        return plan.getUserName();
    }

    @Test
    void userNameFromTheFirstLineOfPakbon() throws IOException {
        Properties user = new Properties();
        user.setProperty(AanleverplanningValidator.USER_NAME_PROPERTY, "standaard");
        validator.notifyNewProperties(user);
        validator.setAanleverplanningValidator(plan);
        // Position 3 and length 8 cut characters 3 to 10, counted from 1, so "01zkh-oost2026-12"
        // gives "zkh-oost".
        validator.setUsernamePosition(3);
        validator.setUsernameLength(8);

        assertEquals("zkh-oost", userName("01zkh-oost2026-12"));
        assertEquals("zkh", userName("01zkh     2026-12"));
        // Eight blanks give "standaard", and so does a 5-character line that ends before position
        // 10.
        assertEquals("standaard", userName("01        2026-12"));
        assertEquals("standaard", userName("01zkh"));
        Files.delete(dir.resolve("pakbon.txt"));
        assertThrows(IOException.class, () -> validator.configureUsernameFromPakbonFile(plan, dir.toFile()));
    }
}
