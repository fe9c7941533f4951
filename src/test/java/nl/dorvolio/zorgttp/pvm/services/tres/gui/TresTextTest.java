/*
 * Runs TresText against a local TresServer stub to decrypt, and on its own to find values. 1200
 * values are encrypted through TresEncryptionService and one token is spoiled. The text built from
 * the tokens must decrypt back to the plain values, except for that token, which stays as it was
 * and is reported as the first error with its offset.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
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
        // Port 0 gives a free port, and the user, project and password are the same strings as the
        // credentials below.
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
            // The prefix becomes 3:: and the fourth character flips, 0 to 1 and anything else to
            // 0, so the token always differs in one place.
            String broken = "3::" + (token.charAt(3) == '0' ? '1' : '0') + token.substring(4);
            tokens.put("5", broken);
            // The spoiled token is expected to stay in the text as it is.
            String expected = String.join("\n", plain.values()).replace("patiënt 5\n", broken + "\n");

            TresText text = new TresText("<Lijst>\n" + String.join("\n", tokens.values()) + "\n</Lijst>");
            // false means at least one token could not be decrypted.
            assertFalse(text.decrypt(credentials, null, 65536));

            assertEquals("<Lijst>\n" + expected + "\n</Lijst>", text.toString());
            assertTrue(text.getFirstError().startsWith("[TRES-ERROR:202]_"), text.getFirstError());
            // The offset is the char index of the spoiled token in the finished text.
            assertEquals(text.toString().indexOf(broken), text.getErrorOffset());
        } finally {
            tres.stop();
        }
    }

    @Test
    void findsTwoType4ValuesInOneText() {
        String first = "4::dbb24c48-6c86-4a5a-a3ec-53d7633bf43b::a42a7936d4836ee2e99bed8ef5878a6ca0a5fa26a585c50a4cde7e844fb51fb9"
                + "::0705bc59d056257645c63a6764b52f742ef9b73155b6811faea7fad341a3ed70::ypeBEsobvcr6wjGzmiPcTaeG7/gUfE5yuYB3ha/uSLs=";
        String second = "4::fed4ccf5-5038-41e7-8208-446b90715844::2e7d2c03a9507ae265ecf5b5356885a53393a2029d241394997265a1a25aefc6"
                + "::18ac3e7343f016890c510e93f935261169d9e3f565436429830faf0934f4f8e4::PiPoFgA5WUoziU9lZOGxNIu9egCI1CxKy3PurtWcAJ0=";

        TresText text = new TresText("<Lijst>\n" + first + "\n" + second + "\n</Lijst>");

        // Both values are pending, in the order they appear.
        assertEquals(List.of(first, second), List.copyOf(text.pendingValues.values()));
    }

    @Test
    void invalidInputIsShownWithoutTranslator() {
        // Without a translator the tooltip is the message key itself.
        assertEquals("username.invalid", new InvalidFormInput(new JTextField(), "username.invalid").asToolTipText());
    }
}
