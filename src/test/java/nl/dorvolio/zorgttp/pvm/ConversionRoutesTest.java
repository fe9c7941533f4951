/*
 * Runs each input conversion route on an example file through RouteTestSupport's run and checks
 * what it sends; it also checks the remark cleaner on its own, and a route whose template is
 * missing. The delivery helper holds the checks shared by every route run: the exit code, the
 * pseudonym lines against an expected set, a data.xml entry free of the identifying values, and a
 * report entry holding the expected record error. It returns the zip entries so each test can add
 * its own checks on the converted output. The dir and inbox fields it uses are inherited from
 * RouteTestSupport.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import nl.dorvolio.zorgttp.pvm.xml.route.CleanTextFactory;
import nl.zorgttp.core.util.DaemonThreadFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs the input conversion routes on their examples, as the program does. The people of the
 * examples are those of the pvm-xml example and get its pseudonyms.
 */
class ConversionRoutesTest extends RouteTestSupport {
    /**
     * Twenty-eight spaces fill a pseudonym field left blank: DE_VRIES has them after OS1B, and the
     * fixed-position test puts them after OS1N.
     */
    private static final String BLANK = " ".repeat(28);
    private static final String JANSEN = ";OS1BC4A93CD8D7309DC0B8C2EF37F8F7;OS1NBF1FDCA0FF699A3AAFC857BE2E7C;";
    private static final String VAN_DEN_BERG = ";OS1B62D3C66EE2564CBC7995B5CB3F16;OS1N7BCDDF4CD2D5B2788801DCEBE25F;";
    private static final String DE_VRIES = ";OS1B" + BLANK + ";OS1NC46442E0CA7EEB847B29B22A1C3B;";
    private static final String OZTURK = ";OS1BFF359CE6A9D8B5841D22BCC801FF;OS1N0B0501937E1EA9E17B911D0F28E1;";
    /**
     * The CSV example gives these five lines, and they are compared against a Set, so their order
     * in the output does not count.
     */
    private static final Set<String> CSV_LINES = Set.of(JANSEN, VAN_DEN_BERG, DE_VRIES, OZTURK,
            ";OS1B18A94030F928977E7D6FF51D445D;OS1N04F7B5DD9EF3A6A7F4905E51B073;");
    /**
     * Both example paths are relative, so they resolve against the working directory and the tests
     * expect to run from the project root.
     */
    private static final File CSV = new File("examples/csv-velocity/opnames-2026-11.csv");
    private static final File XSLT_CSV = new File("examples/xslt/diagnoses-2026-11.csv");

    /** Runs the route, checks what every delivery holds and gives the sent zip's entries. */
    private Map<String, String> delivery(String route, File input, Set<String> lines, String error) throws IOException {
        // A route is named as a Spring resource location, here classpath:routes/<route>.xml, and
        // the later checks are reached only if the run ends with EXIT_CODE_OK.
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/" + route + ".xml", input));
        // The last extension is swapped for .zip, so opnames-2026-11.csv gives
        // opnames-2026-11.zip, the name under which both the pseudonym lines and the sent archive
        // are looked up.
        String zipName = input.getName().replaceFirst("\\.[^.]+$", ".zip");
        assertEquals(lines, pseudonymLines(zipName));
        Map<String, String> zip = sent(zipName);
        String output = zip.get("data.xml");
        // None of the example's identifying values may reach data.xml: the number, the family
        // name, or the birth date in either of its written forms; the output is passed as the
        // failure message.
        assertFalse(output.contains("123456782") || output.contains("Jansen")
                || output.contains("01-02-1970") || output.contains("01021970"), output);
        // The report entry is named after the input plus .pvm.txt, for example
        // opnames-2026-11.csv.pvm.txt, and it must hold the expected error, whose record number
        // differs per input.
        assertTrue(zip.get(input.getName() + ".pvm.txt").contains(error), zip.get(input.getName() + ".pvm.txt"));
        return zip;
    }

    @Test
    void csvThroughVelocityTemplate() throws IOException {
        String output = delivery("csv-velocity", CSV, CSV_LINES, "record 4: 101 BSN").get("data.xml");

        assertTrue(output.contains("<Praktijk>01012345</Praktijk>"), output);
        assertTrue(output.contains("<Afdeling>Kind &amp; Jeugd</Afdeling>"), output);
        // The template keeps its eight-space indentation between fields, and the names in the
        // remark come out as NAAM.
        assertTrue(output.contains("<Opnamedatum>2026-11-03</Opnamedatum>\n        <Opnameweek>45</Opnameweek>\n"
                + "        <Ligduur>4</Ligduur>\n        <Opmerking>NAAM belt terug, zegt dokter NAAM</Opmerking>"), output);
        // A line break inside a CSV field survives into the remark, and the name after the break
        // is replaced too.
        assertTrue(output.contains("<Opmerking>opname via seh\nzoon NAAM is contactpersoon</Opmerking>"), output);
        // Bakker is 18 on the day of admission; the gender is missing, so unknown.
        assertTrue(output.matches("(?s).*<Leeftijdscategorie>1</Leeftijdscategorie>\\s*<Geslacht>(38|11)</Geslacht>"
                + "\\s*<Afdeling>Kind &amp; Jeugd</Afdeling>\\s*<Opnamedatum>2026-03-01</Opnamedatum>.*"), output);
    }

    @Test
    @Timeout(30)
    void everyNameInTheRemarksIsReplaced() {
        CleanTextFactory cleaner = new CleanTextFactory();
        // On one thread, and with every family name also a first name.
        cleaner.setExecutorService(Executors.newSingleThreadExecutor(new DaemonThreadFactory()));
        // The search texts are lower case with a space on each side, yet capitalised names in the
        // input are replaced, and so is a name at the start or end of a line.
        cleaner.setSearchTexts(List.of(List.of(" anna "), List.of(" anna ", " piet ")));
        assertEquals("NAAM belt terug\nzoon NAAM", cleaner.clean("Anna belt terug\nzoon Piet").getResult());
        // A line that is only a name.
        assertEquals("bel\nNAAM", cleaner.clean("bel\nPiet").getResult());
    }

    @Test
    void csvThroughVelocityTemplateInMemory() throws IOException {
        // The in-memory variant of the route must give the same pseudonym lines and report error
        // as the file-based one.
        delivery("csv-velocity-memory", CSV, CSV_LINES, "record 4: 101 BSN");
    }

    @Test
    void missingTemplateSendsNothing() throws IOException {
        // The route file is written into the test's dir and imports csv-velocity.xml, overriding
        // only inputFactory to point it at a template that does not exist.
        Path route = dir.resolve("zonder-sjabloon.xml");
        Files.writeString(route, """
                <beans xmlns="http://www.springframework.org/schema/beans"
                       xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                       xsi:schemaLocation="http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd">
                    <import resource="classpath:routes/csv-velocity.xml"/>
                    <bean id="inputFactory" parent="csvVelocitySettings"
                          class="nl.dorvolio.zorgttp.pvm.xml.conversion.CSVFileVelocityApplier">
                        <property name="templateFile" value="velocity/bestaat-niet.vm"/>
                    </bean>
                </beans>
                """);

        // The route is loaded with a file: location; the missing template ends the run with
        // EXIT_CODE_TECH_ERR, and no inbox is created, so nothing is sent.
        assertEquals(AppExitCode.EXIT_CODE_TECH_ERR, run("file:" + route, CSV));
        assertFalse(inbox.exists());
        // The route loaded and the processing began: it names the report files first.
        assertTrue(dir.resolve("appdata/reports").toFile().isDirectory());
    }

    @Test
    void fixedPositionLinesWithMasks() throws IOException {
        // Seven lines are expected: the four shared ones plus three in which replaceFirst swaps
        // the OS1N pseudonym for 28 spaces, keeping the OS1B value with a blank name pseudonym.
        String output = delivery("fixed", new File("examples/fixed/opnames-2026-11.txt"),
                Set.of(JANSEN, VAN_DEN_BERG, DE_VRIES, OZTURK,
                        JANSEN.replaceFirst("OS1N\\w+", "OS1N" + BLANK),
                        VAN_DEN_BERG.replaceFirst("OS1N\\w+", "OS1N" + BLANK),
                        OZTURK.replaceFirst("OS1N\\w+", "OS1N" + BLANK)),
                "record 6: 101 BSN").get("data.xml");

        // The 1985 birth date is cut down to its year, and the last two postcode characters are
        // masked with #.
        assertTrue(output.contains("<dateOfBirth>1985</dateOfBirth>\n<Postcode>3511##</Postcode>\n<Woonplaats>UTRECHT</Woonplaats>"), output);
        // Born in 1948: the birth year becomes the year 75 years back.
        assertTrue(output.contains("<dateOfBirth>" + (Year.now().getValue() - 75) + "</dateOfBirth>\n<Postcode>######</Postcode>\n<Woonplaats>" + " ".repeat(15)), output);
        assertTrue(output.contains("<Opnamedatum>07112026</Opnamedatum>\n<Zorgverlenersoort>01</Zorgverlenersoort>\n<Diagnose>E11 </Diagnose>"), output);
        // The header line is kept as a numbered Line element, while the EINDE and OPMERKING lines
        // checked next are left out of the output.
        assertTrue(output.contains("<Header><Line nr=\"1\">VOORBEELDZIEKENHUIS  202611</Line>\n</Header>"), output);
        assertFalse(output.contains("EINDE") || output.contains("OPMERKING"), output);
    }

    @Test
    void csvThroughXslt() throws IOException {
        // The XSLT example gives only the four shared pseudonym lines.
        String output = delivery("xslt", XSLT_CSV, Set.of(JANSEN, VAN_DEN_BERG, DE_VRIES, OZTURK), "record 4: 101 BSN")
                .get("data.xml");

        // Characters special to XML in the CSV are escaped in data.xml, < as &lt; and & as &amp;.
        assertTrue(output.contains("<Diagnose>HbA1c &lt;53 mmol/mol</Diagnose>"), output);
        assertTrue(output.contains("<Diagnose>Astma &amp; COPD</Diagnose>"), output);
    }

    @Test
    void csvThroughStreamingXslt() throws IOException {
        // The streaming XSLT route is checked only through delivery, with the same lines and error
        // as csvThroughXslt.
        delivery("xslt-stream", XSLT_CSV, Set.of(JANSEN, VAN_DEN_BERG, DE_VRIES, OZTURK), "record 4: 101 BSN");
    }
}
