package nl.dorvolio.zorgttp.pvm.xml.route;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.conversion.BlankDirection;
import nl.dorvolio.zorgttp.pvm.xml.conversion.ClassicMask;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader.PassThroughMask;
import nl.dorvolio.zorgttp.pvm.xml.route.ddd.AllowlistPostcodeMask;
import nl.dorvolio.zorgttp.pvm.xml.route.ddd.DenylistMask;
import nl.dorvolio.zorgttp.pvm.xml.route.ddd.YearWithMaxAgeLimit;

import org.junit.jupiter.api.Test;

/**
 * The masks of the fixed-position reader's fields.
 */
class MasksTest {

    @Test
    void classicMaskTrimsThenKeepsOneEnd() {
        ClassicMask mask = new ClassicMask();
        mask.setCharactersToKeep(3);
        assertEquals("ABC", mask.apply("ABCDEF"));

        mask.setTrim(true);
        mask.setBlankDirection(BlankDirection.KEEP_RIGHTMOST);
        assertEquals("DEF", mask.apply(" ABCDEF  "));
        assertEquals("AB", mask.apply("AB"));
    }

    @Test
    void listMasksPassOrMaskByTheList() {
        // The shipped allowlist holds 1011 and 3511, not 9999.
        AllowlistPostcodeMask postcode = new AllowlistPostcodeMask();
        assertEquals("1011##", postcode.apply("1011AB"));
        assertEquals("3511###", postcode.apply("3511 CD"));
        assertEquals("######", postcode.apply("9999ZZ"));

        DenylistMask deny = new DenylistMask();
        deny.setList(List.of("GEHEIM"));
        deny.setMasked("*");
        assertEquals("*", deny.apply("GEHEIM"));
        assertEquals("OPEN", deny.apply("OPEN"));
    }

    @Test
    void yearWithMaxAgeLimitGroupsTheOldestYears() {
        YearWithMaxAgeLimit mask = new YearWithMaxAgeLimit();
        mask.setReferenceDate(new Date(1814400000000L)); // 1 July 2027
        mask.setMaximumAgeInYears(75);
        assertEquals("1952", mask.apply("1948-12-30"));
        assertEquals("1970", mask.apply("1970-02-01"));

        mask.setKeepDirection(BlankDirection.KEEP_RIGHTMOST);
        assertEquals("1985", mask.apply("15081985"));
    }

    @Test
    void conditionMaskChoosesByRegexOrValue() {
        ConditionMask mask = new ConditionMask();
        mask.setWhen(new PassThroughMask());
        mask.setRegex("AMS.*");
        assertEquals("AMSTERDAM", mask.apply("AMSTERDAM"));
        assertEquals("      ", mask.apply("ZWOLLE"));

        mask.setRegex(null);
        mask.setCompareValue("utrecht");
        assertEquals("       ", mask.apply("UTRECHT"));
        mask.setIgnoreCase(true);
        assertEquals("UTRECHT", mask.apply("UTRECHT"));
    }
}
