/*
 * Collects destinations from header properties with HeaderAttributeDestinationsProvider. Each
 * handled value of the watched property is trimmed, has its match pattern removed and is split
 * when a separator is set. newHeader clears what was gathered, and findDestinations returns the
 * current list.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import nl.dorvolio.zorgttp.pvm.Destination;

import org.junit.jupiter.api.Test;

/**
 * Destinations found in a header: joined, split, found and replaced, and reset per header.
 */
class HeaderDestinationsTest {

    /**
     * Reduces the found Destination objects to their names, in the order they were found.
     */
    private static List<String> names(HeaderAttributeDestinationsProvider provider) {
        return provider.findDestinations().stream().map(Destination::getName).toList();
    }

    @Test
    void eachHeaderValueBecomesADestination() {
        // With no property path set, values of Header.destination are taken and the Header.Bron
        // value is not. pvg-noord becomes noord, and " zuid " is kept as zuid even though it has
        // no pvg- prefix.
        HeaderAttributeDestinationsProvider provider = new HeaderAttributeDestinationsProvider();
        provider.setSplit(",");
        provider.setMatch("^pvg-");
        provider.newHeader(null);
        provider.handleHeaderProperty("Header.destination", "pvg-noord", null);
        provider.handleHeaderProperty("Header.Bron", "ziekenhuis", null);
        provider.handleHeaderProperty("Header.destination", " zuid ", null);
        assertEquals(List.of("noord", "zuid"), names(provider));

        // A new header starts with an empty list.
        provider.newHeader(null);
        assertEquals(List.of(), names(provider));
    }

    @Test
    void withoutSplitTheLastValueCounts() {
        HeaderAttributeDestinationsProvider provider = new HeaderAttributeDestinationsProvider();
        // No split is set: the second value replaces the first, and its comma stays in the single
        // name.
        provider.setPropertyPath("Header.Aanlevering.ontvanger");
        provider.handleHeaderProperty("Header.Aanlevering.ontvanger", "noord", null);
        provider.handleHeaderProperty("Header.Aanlevering.ontvanger", "zuid,west", null);
        assertEquals(List.of("zuid,west"), names(provider));
    }
}
