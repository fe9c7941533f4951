package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTextField;

import nl.dorvolio.zorgttp.pvm.services.tres.TresCredentialsBean;
import nl.dorvolio.zorgttp.pvm.services.tres.TresEncryptionService;
import nl.dorvolio.zorgttp.stubs.TresServer;

import org.junit.jupiter.api.Test;

/**
 * What the TRES tab does with a text, without a display.
 */
class TresTextTest {

    @Test
    void decryptsEveryTokenAndPointsAtTheFirstFailure() throws IOException {
        TresServer tres = TresServer.start(0, "pvm", "PVM_DEMO", "demo");
        try {
            TresCredentialsBean credentials = new TresCredentialsBean();
            credentials.setServerUrl("http://localhost:" + tres.getPort() + "/");
            credentials.setServer("localhost");
            credentials.setProject("PVM_DEMO");
            credentials.setUsername("pvm");
            credentials.setPassword("demo");
            TresEncryptionService service = new TresEncryptionService();
            service.setCredentials(credentials);
            Map<String, String> plain = new LinkedHashMap<>();
            for (int i = 0; i < 1200; i++) {
                plain.put(String.valueOf(i), "patiënt " + i);
            }
            Map<String, String> tokens = service.encrypt(plain);
            // More than 999 values take more than one builder; a changed token cannot be opened.
            String token = tokens.get("5");
            String broken = "3::" + (token.charAt(3) == '0' ? '1' : '0') + token.substring(4);
            tokens.put("5", broken);
            String expected = String.join("\n", plain.values()).replace("patiënt 5\n", broken + "\n");

            TresText text = new TresText("<Lijst>\n" + String.join("\n", tokens.values()) + "\n</Lijst>");
            assertFalse(text.decrypt(credentials, null, 65536));

            assertEquals("<Lijst>\n" + expected + "\n</Lijst>", text.toString());
            assertTrue(text.getFirstError().startsWith("[TRES-ERROR:202]_"), text.getFirstError());
            assertEquals(text.toString().indexOf(broken), text.getErrorOffset());
        } finally {
            tres.stop();
        }
    }

    @Test
    void invalidInputIsShownWithoutTranslator() {
        assertEquals("username.invalid", new InvalidFormInput(new JTextField(), "username.invalid").asToolTipText());
    }
}
