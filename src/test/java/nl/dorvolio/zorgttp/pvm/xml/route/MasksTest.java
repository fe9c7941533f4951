/*
 * Checks four field masks. ClassicMask trims, then keeps one end. DenylistMask replaces listed
 * values. YearWithMaxAgeLimit reduces a date to its year and caps how old it may look.
 * ConditionMask applies its inner mask only when the value matches.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.conversion.BlankDirection;
import nl.dorvolio.zorgttp.pvm.xml.conversion.ClassicMask;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader.PassThroughMask;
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
        mask.setTrim(true);
        mask.setBlankDirection(BlankDirection.KEEP_RIGHTMOST);
        // " ABCDEF  " trims to "ABCDEF", of which the rightmost three are "DEF".
        assertEquals("DEF", mask.apply(" ABCDEF  "));
        // A value shorter than the count is kept whole.
        assertEquals("AB", mask.apply("AB"));
    }

    @Test
    void denylistMasksOnlyListedValues() {
        DenylistMask deny = new DenylistMask();
        deny.setList(List.of("GEHEIM"));
        deny.setMasked("*");
        assertEquals("*", deny.apply("GEHEIM"));
        // A value not on the list passes unchanged.
        assertEquals("OPEN", deny.apply("OPEN"));
    }

    @Test
    void yearWithMaxAgeLimitGroupsTheOldestYears() {
        YearWithMaxAgeLimit mask = new YearWithMaxAgeLimit();
        mask.setReferenceDate(new Date(1814400000000L)); // 1 July 2027
        mask.setMaximumAgeInYears(75);
        // 1948-12-30 is older than 75 on the reference date, so it becomes 2027 minus 75, which is
        // 1952.
        assertEquals("1952", mask.apply("1948-12-30"));
        // A younger date keeps its own year.
        assertEquals("1970", mask.apply("1970-02-01"));
    }

    @Test
    void conditionMaskChoosesByValue() {
        ConditionMask mask = new ConditionMask();
        mask.setWhen(new PassThroughMask());
        mask.setCompareValue("utrecht");
        // Compared case-sensitively, "UTRECHT" does not match "utrecht" and comes out as seven
        // spaces, one per character.
        assertEquals("       ", mask.apply("UTRECHT"));
        mask.setIgnoreCase(true);
        // With case ignored it matches, and the pass-through mask returns it unchanged.
        assertEquals("UTRECHT", mask.apply("UTRECHT"));
    }
}
