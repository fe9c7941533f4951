/*
 * Exercises the TRES client classes against a TresServer that is started on a free port before
 * each test and stopped after it. Each test builds its encryption service, bulk decryptor,
 * on-behalf control or connection check from TresCredentialsBean values that point at that server.
 * Several tests stop the server partway to see how the failure is reported.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.i18n.Translator;
import nl.dorvolio.zorgttp.pvm.preexecution.ProcessResult;
import nl.dorvolio.zorgttp.stubs.TresServer;
import nl.zorgttp.core.util.http.HttpProxyClient;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The bulk decryptor, the on-behalf header and the connection check, against the TRES stand-in.
 */
class TresServicesTest {
    private TresServer tres;
    private TresCredentialsBean credentials;

    @BeforeEach
    void startTres() throws IOException {
        // Port 0 lets the server pick a free port, which credentials then reads back through
        // getPort; the user, project and password given here match what the credentials send.
        tres = TresServer.start(0, "pvm", "PVM_DEMO", "demo");
        credentials = credentials("demo");
    }

    @AfterEach
    void stopTres() {
        tres.stop();
    }

    /**
     * Builds credentials for the running server with only the password varied, so a test can cause
     * a failed login or an empty password.
     */
    private TresCredentialsBean credentials(String password) {
        TresCredentialsBean c = new TresCredentialsBean();
        c.setServerUrl("http://localhost:" + tres.getPort() + "/");
        c.setServer("localhost");
        c.setProject("PVM_DEMO");
        c.setUsername("pvm");
        c.setPassword(password);
        return c;
    }

    private TresEncryptionService service(TresCredentialsBean c) {
        TresEncryptionService service = new TresEncryptionService();
        service.setCredentials(c);
        return service;
    }

    @Test
    @Timeout(60)
    void bulkDecryptorHandsEachJobItsFailure() throws Exception {
        TresBulkDecryptor bulk = new TresBulkDecryptor();

        // Credentials that cannot make a request fail the callers, and the worker goes on.
        assertThrows(IllegalStateException.class, () -> bulk.submit(Map.of("tres:a", "3::00"), credentials("")));
        // Encrypting first gives a token that the bulk decryptor can turn back into x.
        Map<String, String> token = service(credentials).encrypt(Map.of("tres:a", "x"));
        assertEquals("x", bulk.submit(token, credentials).getResult().get("tres:a"));

        // A failed call leaves the values out and keeps its exception.
        tres.stop();
        // With the server stopped, submit still returns a TresDecryption, with an empty result and
        // the exception kept in its field rather than thrown.
        TresDecryption failed = bulk.submit(token, credentials);
        assertTrue(failed.getResult().isEmpty());
        assertNotNull(failed.exception);
    }

    @Test
    void encryptionReusesItsClient() {
        AtomicInteger clientsMade = new AtomicInteger();
        TresEncryptionService service = service(credentials);
        // The factory counts how many HTTP clients the service asks for.
        service.setHttpClientFactory(new HttpProxyClient() {
            @Override
            public CloseableHttpClient createHttpClient() {
                clientsMade.incrementAndGet();
                return super.createHttpClient();
            }
        });
        assertTrue(service.encrypt(Map.of("a", "x")).get("a").startsWith("3::"));
        assertTrue(service.encrypt(Map.of("a", "y")).get("a").startsWith("3::"));
        // Two encrypt calls on one service create only a single client.
        assertEquals(1, clientsMade.get());
    }

    @Test
    void onBehalfUserFollowsEachHeader() {
        TresOnBehalfControl control = new TresOnBehalfControl();
        control.setCredentials(credentials);

        // A header property other than DEFAULT_PROPERTY_PATH leaves the post data without oboun.
        control.handleHeaderProperty("Header.Bron", "Elders", null);
        assertFalse(credentials.asRequestPostData().contains("oboun"));
        control.handleHeaderProperty(TresOnBehalfControl.DEFAULT_PROPERTY_PATH, " Voorbeeld Ziekenhuis ", null);
        // The spaces are stripped from the value, so " Voorbeeld Ziekenhuis " becomes
        // VoorbeeldZiekenhuis and is added as the last post parameter; the control changes the
        // shared credentials object itself.
        assertTrue(credentials.asRequestPostData().endsWith("&oboun=VoorbeeldZiekenhuis"), credentials.asRequestPostData());
        // Starting a new header removes the on-behalf user again.
        control.newHeader(null);
        assertFalse(credentials.asRequestPostData().contains("oboun"));
    }

    @Test
    void connectionCheckNamesWhatFailed() throws Exception {
        TresConnectionCheck check = new TresConnectionCheck();
        check.setTres(service(credentials));
        check.setTranslator(new Translator());
        // A working connection gives null from both execute and afterLastRecord.
        assertNull(check.execute());
        assertNull(check.afterLastRecord());

        check.setTres(service(credentials("fout")));
        // A wrong password makes validate return TRES_ERROR_KEY_PREFIX followed by 201.
        assertEquals(TresConnectionCheck.TRES_ERROR_KEY_PREFIX + "201", check.validate((File) null));

        tres.stop();
        check.setTres(service(credentials));
        // With the server stopped, execute returns a result with this Dutch title and message, and
        // afterLastRecord then gives a fatal error with code 1003.
        ProcessResult result = check.execute();
        assertEquals("Verbinding met TRES", result.getTitle());
        assertEquals("De verbinding met TRES is mislukt", result.getMessage());
        ValidationDescription error = check.afterLastRecord();
        assertEquals(1003, error.getCode());
        assertTrue(error.isFatal());
    }
}
