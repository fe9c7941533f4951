/*
 * Tests route dis with a local delivery-plan server that answers from a copy of the example
 * planning file. Each test gets its own copy and its own server on a free port, wired in through
 * two system properties, and both are undone after the test. One test checks the sent payload
 * lines and pseudonyms, one rewrites or deletes the planning copy to get the stopping codes, and
 * one stops the server and overrides a bean so that the unreachable plan is not fatal.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import nl.dorvolio.zorgttp.stubs.AanleverplanningServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs route dis on its example against the delivery-plan stand-in, and the outcomes of the
 * delivery plan that stop the delivery.
 */
class DisRouteTest extends RouteTestSupport {
    private static final File EXAMPLE = new File("examples/dis/levering-dis-2026-12.zip");
    private static final String ZIP = "levering-dis-2026-12.zip";

    private Path planning;
    private AanleverplanningServer plan;

    @BeforeEach
    void startPlan() throws IOException {
        planning = dir.resolve("planning.txt");
        // A copy, so the tests may overwrite or delete it without touching the example.
        Files.copy(Path.of("examples/dis/planning.txt"), planning);
        plan = AanleverplanningServer.start(0, planning.toFile());
        System.setProperty("dis.aanleverplanning.url", "http://localhost:" + plan.getPort() + "/dis/pvm");
        System.setProperty("dis.cmt.url", "http://localhost:" + plan.getPort() + "/cmt");
    }

    @AfterEach
    void stopPlan() {
        plan.stop();
        System.clearProperty("dis.aanleverplanning.url");
        System.clearProperty("dis.cmt.url");
    }

    private static String payload(String year, String gender, String postcode, String rest) {
        // Builds one fixed-width line: 9 spaces, year, 4 spaces, gender, postcode, 32 spaces, the
        // rest and CRLF. For year 1970, M and 1234, the rest starts at offset 9+4+4+1+4+32 = 54.
        return " ".repeat(9) + year + "    " + gender + postcode + " ".repeat(32) + rest + "\r\n";
    }

    @Test
    void expectedDeliveryIsSentAsPayloadLines() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/dis.xml", EXAMPLE));

        // The lookbehind split keeps each CRLF on its line so the pieces equal payload's lines,
        // and as sets the order of lines does not matter.
        assertEquals(Set.of(payload("1970", "M", "1234", "202611DBC00123"), payload("1985", "V", "5678", "202610DBC00456"),
                payload("1952", "M", "3512", "202612DBC00321")),
                Set.of(sent(ZIP).get("data.xml").split("(?<=\r\n)")));
        assertEquals(Set.of(";OS1BC4A93CD8D7309DC0B8C2EF37F8F7;OS1CF57870751EE9EB14DD26E5F0A6F3;OS1NBF1FDCA0FF699A3AAFC857BE2E7C;",
                ";OS1BFF359CE6A9D8B5841D22BCC801FF;OS1C48575381F6F47E893980D8FD5229;OS1N966CC03397DA5E9BDEBFFE15166B;",
                ";OS1BFD4426B55BE8185BA2BCDAA7CAB6;OS1C63EA45E44B4FB30E40C028DB9AA1;OS1N6935A14A6A21E461BCA5F5DB1C3C;"),
                pseudonymLines(ZIP));
        // Line 3 is too short: skipped, so three records.
        assertTrue(report(ZIP).contains("<Statistics records=\"3\" fatalLines=\"0\" warningLines=\"0\">"), report(ZIP));
    }

    @Test
    void deliveryPlanThatStopsTheDelivery() throws IOException {
        // The planning now names this zip with status GEANNULEERD, which must stop the run with
        // fatal code 2050.
        Files.writeString(planning, "zkh-oost;levering-dis-2026-12.zip;GEANNULEERD\n");
        assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR, run("classpath:routes/dis.xml", EXAMPLE));
        assertTrue(report(ZIP).contains("<Code code=\"2050\" occurrences=\"1\" fatal=\"true\">"), report(ZIP));
        assertTrue(report(ZIP).contains("heeft de status GEANNULEERD"), report(ZIP));

        // With no planning file left the same run stops with 2051, and neither run sends anything.
        Files.delete(planning);
        assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR, run("classpath:routes/dis.xml", EXAMPLE));
        assertTrue(report(ZIP).contains("<Code code=\"2051\" occurrences=\"1\" fatal=\"true\">"), report(ZIP));
        assertFalse(inbox.exists());
    }

    @Test
    void offlineSwitchesSendingOff() throws IOException {
        plan.stop();
        // Offline made not fatal, so that the run gets as far as sending.
        Path route = dir.resolve("dis-niet-fataal.xml");
        // The bean defined after the import with the same id replaces the imported
        // aanleverplanning bean, keeping its references but setting aanleverplanningErrorFatal to
        // false.
        Files.writeString(route, """
                <beans xmlns="http://www.springframework.org/schema/beans"
                       xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                       xsi:schemaLocation="http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd">
                    <import resource="classpath:routes/dis.xml"/>
                    <bean id="aanleverplanning" class="nl.dorvolio.zorgttp.pvm.services.dis.AanleverplanningAsRecordValidator">
                        <property name="propertiesUtil" ref="propertiesUtil"/>
                        <property name="aanleverplanningValidator" ref="aanleverplanningValidator"/>
                        <property name="aanleverplanningErrorFatal" value="false"/>
                    </bean>
                </beans>
                """);

        // The route comes from the written file, hence the file: prefix; the run ends in an upload
        // error with nothing in the inbox.
        assertEquals(AppExitCode.EXIT_CODE_UPLOADING_ERR, run("file:" + route, EXAMPLE));
        assertTrue(report(ZIP).contains("<Code code=\"2052\" occurrences=\"1\" fatal=\"false\">"), report(ZIP));
        assertFalse(inbox.exists());
    }
}
