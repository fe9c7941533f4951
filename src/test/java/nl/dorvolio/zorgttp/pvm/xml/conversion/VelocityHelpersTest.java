/*
 * Checks the date helpers that a CSV template uses. AgeComputer counts whole years, or whole
 * months once its resolution is 12. Leeftijdscategorieen parses a birth date and places the age in
 * its intervals. The between, format and week-number calculators give their fallback value on
 * input they cannot use. Every Date is built by the date helper at the start of the day in the
 * system zone.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import nl.welmeno.zorgttp.pvm.xml.conversion.DateToDaysAndMonthsCalculator;
import nl.welmeno.zorgttp.pvm.xml.conversion.SafeDateCalculator;
import nl.welmeno.zorgttp.pvm.xml.conversion.WeekNumberCalculator;

import org.junit.jupiter.api.Test;

/**
 * The helpers that the CSV template computes ages, dates and week numbers with.
 */
class VelocityHelpersTest {

    /**
     * The month is 1-based here, as in LocalDate.
     */
    private static Date date(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void ageInYearsAndMonths() {
        AgeComputer age = new AgeComputer();
        assertEquals(1, age.forDate(date(2000, 3, 1), date(2001, 3, 1)));
        // One day before the anniversary no full year has passed, so the age is 0. A reference
        // date before the birth date gives -1.
        assertEquals(0, age.forDate(date(2000, 3, 1), date(2001, 2, 28)));
        assertEquals(-1, age.forDate(date(2010, 1, 1), date(2000, 1, 1)));

        age.setResolution(12);
        // Counting in months, 2000-03-15 to 2009-12-15 is 117 months, and the 17 days left to
        // 2010-01-01 do not make another.
        assertEquals(117, age.forDate(date(2000, 3, 15), date(2010, 1, 1)));
        // 2000-01-20 to 2010-02-20 is 121 months, and 2010-03-10 falls before the 20th, so there
        // is no 122nd.
        assertEquals(121, age.forDate(date(2000, 1, 20), date(2010, 3, 10)));
    }

    @Test
    void ageCategories() {
        Leeftijdscategorieen categories = new Leeftijdscategorieen();
        categories.setIntervals(new int[] {18, 65});
        // Born 02-03-2008, the person is one day short of 18 on 01-03-2026, so the category is 0,
        // below the first boundary.
        assertEquals(0, categories.getCategory("dd-MM-yyyy", "02-03-2008", "01-03-2026"));
        // 31 February is not a real date and gives -1 rather than rolling over into March.
        assertEquals(-1, categories.getCategory("dd-MM-yyyy", "31-02-2008", "01-03-2026"));
    }

    @Test
    void datesAndWeekNumbers() {
        DateToDaysAndMonthsCalculator between = new DateToDaysAndMonthsCalculator();
        // A start after the end gives the fallback, here the empty string.
        assertEquals("", between.daysBetweenSafe("dd-MM-yyyy", "07-11-2026", "03-11-2026", ""));
        // 31 January to 28 February counts as no full month.
        assertEquals(0, between.monthsBetween("dd-MM-yyyy", "31-01-2026", "dd-MM-yyyy", "28-02-2026"));

        SafeDateCalculator dates = new SafeDateCalculator();
        // An input that does not fit the pattern gives the fallback "?".
        assertEquals("?", dates.format("3 november", "dd-MM-yyyy", "yyyy-MM-dd", "?"));

        WeekNumberCalculator weeks = new WeekNumberCalculator();
        // 1 January 2021 falls in ISO week 53 of 2020.
        assertEquals("53", weeks.weekNumberAsString("1-1-2021"));
        // Year-first input is not read and gives the empty string.
        assertEquals("", weeks.weekNumberAsString("2026-11-03"));
    }
}
