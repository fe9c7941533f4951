/*
 * Checks the band converters at their edges, the date converter in lenient and strict modes, and
 * the seeded date offset mask.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The band definitions at their boundaries, the date converter strict and lenient, and the date
 * offset mask.
 */
class BandsAndMaskingTest {

    @Test
    void bandsAtTheirBoundaries() {
        // Lower bounds are inclusive: 10.9 falls below 11, while 11 starts 11-18 and 80 starts
        // >=80.
        AgeBandDefinition age = new AgeBandDefinition();
        assertEquals("<11", age.convertValueToBand("10.9", null, null));
        assertEquals("11-18", age.convertValueToBand("11", null, null));
        assertEquals(">=80", age.convertValueToBand("80", null, null));
        // The classes are given as 65, 18 and still give the band 18-65 for 64, so their input
        // order does not decide the bands.
        age.setAgeClasses(new int[] { 65, 18 });
        assertEquals("18-65", age.convertValueToBand("64", null, null));

        BMIBandDefinition bmi = new BMIBandDefinition();
        // 18.5 starts its band, and 40 is shown to one decimal as >=40.0.
        assertEquals("18.5-25.0", bmi.convertValueToBand("18.5", null, null));
        assertEquals(">=40.0", bmi.convertValueToBand("40", null, null));
    }

    @Test
    void datesToIsoWeeks() {
        StringDateConverter converter = new StringDateConverter();
        // Leniently, 30 February 2020 rolls to Sunday 1 March 2020, the last day of ISO week 9.
        assertEquals("2020W09", converter.convertValueToBand("2020-02-30", null, null));
        converter.setLenient(false);
        converter.setInCaseOfError("fout");
        converter.setInCaseOfBlank("leeg");
        // Strictly, the same date is an error and gives the inCaseOfError text.
        assertEquals("fout", converter.convertValueToBand("2020-02-30", null, null));
        // With the pattern given, Thursday 5 March 2020 lies in ISO week 10.
        assertEquals("2020W10", converter.convertValueToBand("05-03-2020", "dd-MM-yyyy", null));
        assertEquals("leeg", converter.convertValueToBand(" ", null, null));
        // 3 January 2021 lies in the last week of 2020.
        assertEquals("2020W53", StringDateConverter.convertDate("2021-01-03", "uuuu-MM-dd", StringDateConverter.FORMAT_YYYY_W_ISO_WEEK));
    }

    @Test
    void dateOffsetIsFixedPerSeedAndWithinRange() {
        // Masking 28-02-2026 across 40 seeds gives only 3, 4 or 5 days later: 03-03, 04-03 or
        // 05-03. Each seed gives the same date every time.
        MaskDateTime.DateOffset offset = new MaskDateTime.DateOffset(3, 6);
        Set<String> masked = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            String date = offset.mask("28-02-2026", "dd-MM-yyyy", null, "seed" + i).getDate();
            assertEquals(date, offset.mask("28-02-2026", "dd-MM-yyyy", null, "seed" + i).getDate());
            masked.add(date);
        }
        assertEquals(Set.of("03-03-2026", "04-03-2026", "05-03-2026"), masked);
        // 31-02-2026 is not a real date and masks to an empty string.
        assertEquals("", offset.mask("31-02-2026", "dd-MM-yyyy", null, "seed").getDate());
    }
}
