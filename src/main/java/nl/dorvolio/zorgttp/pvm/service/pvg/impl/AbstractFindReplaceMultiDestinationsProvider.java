package nl.dorvolio.zorgttp.pvm.service.pvg.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.Destination;
import nl.dorvolio.zorgttp.pvm.service.pvg.DestinationsProvider;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns a route element, such as a header value, into destinations: the element is split on
 * {@code split} (when set) into one part a destination, and from each trimmed part every match of
 * the regular expression {@code match} is removed. With split "," and match "^pvg-", the element
 * "pvg-a, b" gives the destinations "a" and "b". Parts that end up empty give no destination.
 */
public abstract class AbstractFindReplaceMultiDestinationsProvider implements DestinationsProvider {

    /**
     * The match is applied as a regular expression and must not be null, because it goes to
     * replaceAll.
     */
    private String match = "";
    private String split;

    /**
     * @return the text the destinations are made from, or null when there is none yet
     */
    protected abstract String extractRouteElement();

    @Override
    public Collection<Destination> findDestinations() {
        List<Destination> found = new ArrayList<>();
        String element = extractRouteElement();
        // A null or blank element gives an empty list, never null.
        if (StringUtils.isBlank(element)) {
            return found;
        }
        // Pattern.quote makes split literal, so "." or "|" split on that character. String.split
        // drops trailing empty parts.
        String[] parts = StringUtils.isBlank(split) ? new String[] { element } : element.split(Pattern.quote(split));
        for (String part : parts) {
            String name = part.trim().replaceAll(match, "");
            // Parts that are blank, or that the match removes entirely, give no destination.
            if (!name.isEmpty()) {
                Destination destination = new Destination();
                destination.setName(name);
                found.add(destination);
            }
        }
        return found;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    public String getSplit() {
        return split;
    }

    public void setSplit(String split) {
        this.split = split;
    }
}
