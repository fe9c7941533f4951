/*
 * Checks which record blocks each ShuffleControl may reorder. Each block is a Record start element
 * with a type attribute, followed by text holding the block's input index. Reading that text back
 * after reorderBlocks shows the new order, so each test can see which positions kept their block.
 */
package nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.XMLEvent;

import org.junit.jupiter.api.Test;

/**
 * Which records the shuffle controls may move.
 */
class ShuffleControlTest {
    /**
     * Events are built directly with the factory, so no XML parsing is involved.
     */
    private static final XMLEventFactory EVENTS = XMLEventFactory.newInstance();

    /** One block a type, each a record start with that type and its index as text. */
    private static List<List<XMLEvent>> blocks(String... types) {
        // Block i is [start Record type=types[i], characters "i"]; order reads element 1 of each
        // block to recover the index.
        List<List<XMLEvent>> blocks = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            blocks.add(List.of(EVENTS.createStartElement(new QName("Record"),
                    List.of(EVENTS.createAttribute("type", types[i])).iterator(), null), EVENTS.createCharacters("" + i)));
        }
        return blocks;
    }

    private static List<String> order(ShuffleControl control, String... types) {
        return control.reorderBlocks(blocks(types)).stream().map(b -> b.get(1).asCharacters().getData()).toList();
    }

    @Test
    void basicShufflesEveryRecord() {
        // Thirty blocks of one type. The test relies on a full shuffle almost never giving back
        // the input order, while the set of indexes must be unchanged.
        String[] types = new String[30];
        Arrays.fill(types, "a");
        List<String> inOrder = IntStream.range(0, 30).mapToObj(i -> "" + i).toList();
        List<String> order = order(new BasicShuffleControl(), types);
        assertEquals(Set.copyOf(inOrder), Set.copyOf(order));
        assertNotEquals(inOrder, order);
    }

    @Test
    void typeAwareShufflesWithinRunsOfOneType() {
        TypeAwareShuffleControl control = new TypeAwareShuffleControl();
        // For a, a, b, a, a the lone b divides the a's into two runs. Indexes 0 and 1 may swap and
        // 3 and 4 may swap, but b stays at 2.
        List<String> order = order(control, "a", "a", "b", "a", "a");
        assertEquals(Set.of("0", "1"), Set.copyOf(order.subList(0, 2)));
        assertEquals("2", order.get(2));
        assertEquals(Set.of("3", "4"), Set.copyOf(order.subList(3, 5)));

        // Listing a as don't-touch leaves every run of a in place, and the single b has nothing to
        // swap with, so the order is unchanged.
        control.setDontTouch(List.of("a"));
        assertEquals(List.of("0", "1", "2", "3", "4"), order(control, "a", "a", "b", "a", "a"));
    }

    @Test
    void exemptTypesAloneKeepTheirPlaceUnlessOtherTypesDiffer() {
        // For a, b, b, x, b the exempt x at index 3 and the a at 0 and b at 4 stay in place; only
        // the two b's at 1 and 2 may swap.
        ExemptFromShufflingControl control = new ExemptFromShufflingControl();
        control.setExemptedTypes(List.of("x"));
        control.setOtherTypesAllEqual(false);
        List<String> order = order(control, "a", "b", "b", "x", "b");
        assertEquals(List.of("0", "3", "4"), List.of(order.get(0), order.get(3), order.get(4)));
        assertEquals(Set.of("1", "2"), Set.copyOf(order.subList(1, 3)));
    }
}
