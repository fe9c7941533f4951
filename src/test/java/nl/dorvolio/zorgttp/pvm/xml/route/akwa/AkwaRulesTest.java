/*
 * Checks the rules the AKWA routes rest on. PeriodIsSingleQuarterVerifier is called with start and
 * end dates directly. For the Zorgtraject computations, zorgtraject builds a JDOM Zorgtraject in
 * an AKWA document whose delivered period starts on 2026-07-01. compute hands a computation that
 * document's DocumentContentsInfo and a two-row prestatie table, runs it, and reads back one
 * attribute in the pvm namespace, which is null when nothing was set. Herkomst is derived from the
 * parents' birth countries through three country lists. PostcodeData is loaded from small CSV
 * tables wrapped in XML.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.services.serverresource.ResourceInitialisationFailureException;
import nl.dorvolio.zorgttp.pvm.services.serverresource.UnsupportedFormatException;
import nl.dorvolio.zorgttp.pvm.xml.route.akwa.prestaties.IndividualConsultPrestatie;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.Test;

/**
 * The rules the AKWA routes rest on: the period check, the Zorgtraject computations, the herkomst
 * category and the postcode lookup.
 */
class AkwaRulesTest {

    @Test
    void periodMustBeOneQuarter() throws Exception {
        PeriodIsSingleQuarterVerifier v = new PeriodIsSingleQuarterVerifier();
        // The fourth quarter, from its first to its last day.
        v.verify(LocalDate.parse("2026-10-01"), LocalDate.parse("2026-12-31"));
        // Lenient: the day after the quarter passes as its end.
        v.verify(LocalDate.parse("2026-01-01"), LocalDate.parse("2026-04-01"));

        // A start one day into July is rejected, and the start date appears in the message.
        assertEquals("Illegal start of quarter 2026-07-02", assertThrows(DocumentHeaderPeriodException.class,
                () -> v.verify(LocalDate.parse("2026-07-02"), LocalDate.parse("2026-09-30"))).getMessage());
        // The first of August is a first of the month, but not of a quarter.
        assertEquals("Illegal start of quarter 2026-08-01", assertThrows(DocumentHeaderPeriodException.class,
                () -> v.verify(LocalDate.parse("2026-08-01"), LocalDate.parse("2026-10-31"))).getMessage());
        // An end one day short of the quarter's last day is rejected on the end.
        assertEquals("Illegal end of quarter 2026-09-29", assertThrows(DocumentHeaderPeriodException.class,
                () -> v.verify(LocalDate.parse("2026-07-01"), LocalDate.parse("2026-09-29"))).getMessage());
        // Without leniency, the day after the quarter no longer passes as its end.
        v.setLenient(false);
        assertThrows(DocumentHeaderPeriodException.class, () -> v.verify(LocalDate.parse("2026-01-01"), LocalDate.parse("2026-04-01")));
    }

    /** A Zorgtraject in a delivery of the third quarter of 2026, with prestaties "code@date". */
    private static Element zorgtraject(String begin, String end, String... prestaties) {
        // begindatum is always set, einddatum only when given.
        Element zt = new Element("Zorgtraject").setAttribute("begindatum", begin);
        if (end != null) {
            zt.setAttribute("einddatum", end);
        }
        for (String p : prestaties) {
            // "BEH45@2026-08-03" becomes prestatie_code BEH45 and datum 2026-08-03.
            zt.addContent(new Element("Prestatie").setAttribute("prestatie_code", p.split("@")[0]).setAttribute("datum", p.split("@")[1]));
        }
        // The Document itself is not kept. Building it hangs the Zorgtraject under AKWA and
        // Zorgaanbieder, so that getDocument later finds the root with the period start.
        new Document(new Element("AKWA").setAttribute("begindatum_aangeleverde_periode", "2026-07-01")
                .addContent(new Element("Zorgaanbieder").addContent(zt)));
        return zt;
    }

    /** Runs the computation on the Zorgtraject as the annotator does; the pvm attribute it then has. */
    private static String compute(ZorgtrajectAttributeComputation c, Element zt, String attribute) {
        PrestatieData table = new PrestatieData();
        // DIA30 is a Diagnostiek and BEH45 a Behandeling; these two codes are all the computations
        // can look up.
        table.setData(List.of(new IndividualConsultPrestatie(new String[] {"DIA30", "Diagnostiek", "30", "", ""}),
                new IndividualConsultPrestatie(new String[] {"BEH45", "Behandeling", "45", "", ""})));
        DocumentContentsInfo info = new DocumentContentsInfo(zt.getDocument());
        // Info and table are set before computeWhenApplicable, which may decide not to run and
        // leave the attribute unset.
        c.setInfo(info);
        c.setPrestatieTabel(table);
        c.computeWhenApplicable(zt);
        // The attribute is read in the pvm namespace that info reports.
        return zt.getAttributeValue(attribute, info.pvmNamespace);
    }

    @Test
    void waitingTimesOfAZorgtraject() {
        // A behandeling with no diagnostiek before it marks the Zorgtraject as waiting for
        // diagnostiek.
        assertEquals("true", compute(new ModelAWaitingForDiagnose(), zorgtraject("2026-08-01", null, "BEH45@2026-08-03"), "wachtOpDiagnostiek"));
        // With a diagnostiek in the quarter, no attribute is written.
        assertNull(compute(new ModelAWaitingForDiagnose(), zorgtraject("2026-08-01", null, "DIA30@2026-09-30"), "wachtOpDiagnostiek"));
        // A treatment before the diagnosis does not count; one on the same day does.
        assertEquals("true", compute(new ModelAWaitingForBehandeling(),
                zorgtraject("2026-07-01", null, "BEH45@2026-07-05", "DIA30@2026-07-10"), "wachtOpBehandeling"));
        // A treatment on the same day as the diagnosis ends the wait, so nothing is written.
        assertNull(compute(new ModelAWaitingForBehandeling(),
                zorgtraject("2026-07-01", null, "BEH45@2026-07-10", "DIA30@2026-07-10"), "wachtOpBehandeling"));
    }

    @Test
    void durationsAndEndedZorgtrajecten() {
        // One behandeling on 07-20 gives a duration of 1.
        assertEquals("1", compute(new DurationBehandeling(), zorgtraject("2026-07-01", "2026-08-01", "BEH45@2026-07-20"), "behandelduurDagen"));
        // The prestaties are listed out of date order, and the result is 3 all the same.
        assertEquals("3", compute(new DurationBehandeling(),
                zorgtraject("2026-07-01", "2026-08-01", "BEH45@2026-07-23", "DIA30@2026-07-10", "BEH45@2026-07-20"), "behandelduurDagen"));
        // Only the earliest diagnostiek counts, and it lies before the quarter.
        assertNull(compute(new DurationDiagnostiek(),
                zorgtraject("2026-06-01", null, "DIA30@2026-06-10", "DIA30@2026-07-10"), "wachttijdTotDiagnostiekDagen"));
        // A Zorgtraject that ended before the quarter is left alone, except by the computations that always run.
        assertEquals("true", compute(new ModelAPeriodeOmgekeerd(), zorgtraject("2026-05-01", "2026-04-01"), "periodeOmgekeerd"));
        // This Zorgtraject ended on 2026-06-30, a day before the delivered period starts.
        Element ended = zorgtraject("2026-04-01", "2026-06-30", "BEH45@2026-05-01");
        compute(new ModelAPrestatieTelling(), ended, "prestatieklasse");
        // The Prestatie keeps only its prestatie_code and datum, so the count wrote nothing.
        assertEquals(2, ended.getChild("Prestatie").getAttributes().size());
    }

    private static String herkomst(String moeder, String vader) {
        // Builds the parent attributes, leaving out the father's when it is null. It runs the
        // replacer with three country lists and returns the value of the herkomst attribute it
        // adds.
        XMLEventFactory f = XMLEventFactory.newInstance();
        Collection<Attribute> attributes = new ArrayList<>();
        attributes.add(f.createAttribute("geboortelandMoeder", moeder));
        if (vader != null) {
            attributes.add(f.createAttribute("geboortelandVader", vader));
        }
        HerkomstcategorieAttributeReplacer r = new HerkomstcategorieAttributeReplacer();
        r.setAutochtoneLanden(List.of("NL"));
        r.setWesterseAllochtoneLanden(List.of("DE", "BE"));
        r.setNietWesterseLanden(List.of("MA", "TR"));
        return r.computeNewAttributes(attributes).stream()
                .filter(a -> a.getName().equals(new QName("herkomst"))).findFirst().orElseThrow().getValue();
    }

    @Test
    void herkomstFromTheParentsBirthCountries() {
        // Both allochtoon: the mother decides.
        assertEquals("2", herkomst("DE", "MA"));
        // Mother MA, from the non-western list, gives 3 even though the father is western.
        assertEquals("3", herkomst("MA", "DE"));
        // An autochtoon mother with a non-western father gives 3 as well.
        assertEquals("3", herkomst("NL", "TR"));
        // Case and spaces do not count; an autochtoon parent goes before one not given.
        assertEquals("1", herkomst(" nl ", null));
        // An unknown mother and an autochtoon father give 1.
        assertEquals("1", herkomst("XX", "NL"));
        // A country in no list is ongeldig, which goes before not given.
        assertEquals("-1", herkomst("XX", null));
        // An empty country counts as not given, which is -2.
        assertEquals("-2", herkomst("", null));
    }

    /**
     * Wraps the CSV text in a postcode_data document with the given format and version 1.
     */
    private static InputStream table(String format, String csv) {
        return new ByteArrayInputStream(("<postcode_data format=\"" + format + "\" version=\"1\"><Postcodes>" + csv
                + "</Postcodes></postcode_data>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void postcodeLookup() throws Exception {
        PostcodeData postcodes = new PostcodeData();
        // The header row is not counted, so two rows load; the second argument is null.
        assertEquals(2, postcodes.loadData(table("1.0", "postcode;ses\n1011 ab;0.3\n9711;-0.1\n"), null));

        // Lookup ignores spaces and case on both sides: "1011 ab" was stored, and "1011AB" finds
        // it.
        assertEquals("0.3", postcodes.find("1011AB", "?"));
        assertEquals("0.3", postcodes.find("1011 ab", "?"));
        // A four-digit postcode is a key of its own.
        assertEquals("-0.1", postcodes.find("9711", "?"));
        // A postcode that is not in the table, or null, gives the fallback.
        assertEquals("?", postcodes.find("9712", "?"));
        assertEquals("?", postcodes.find(null, "?"));
    }

    @Test
    void postcodeTableThatCannotBeUsed() {
        // A table with only its header has no contents.
        assertEquals("managed.resource.no.contents", assertThrows(ResourceInitialisationFailureException.class,
                () -> new PostcodeData().loadData(table("1.0", "postcode;ses\n"), null)).getMessage());
        // A row without its ses value stops the load as incomplete.
        assertEquals("managed.resource.incomplete.initialisation", assertThrows(ResourceInitialisationFailureException.class,
                () -> new PostcodeData().loadData(table("1.0", "postcode;ses\n1011;0.3\n9711\n"), null)).getMessage());
        // Format 2.0 is not supported.
        assertThrows(UnsupportedFormatException.class, () -> new PostcodeData().loadData(table("2.0", "postcode;ses\n1011;0.3\n"), null));
    }
}
