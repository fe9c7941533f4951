package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Obfuscator {

    /* list of possible values that can replace a blank or unmapped
     * value in the input xml file.
     */
    Collection<String> unknown;

    /**
     * Must be set before a non-blank value is looked up, since it is dereferenced directly.
     */
    Map<String, Collection<String>> mapping;
    boolean mapUnmappedToUnknown = true;

    public String obfuscate(String value) {

        Collection<String> m;
        m = selectMapping(value);

        if (m == null) {
            return value;
        }
        List<String> l = new ArrayList<String>(m);
        // Shuffling a copy leaves the configured list intact, and each call may give a different
        // code, e.g. "male" yields 27, 51 or 72. An empty list makes get(0) throw.
        Collections.shuffle(l);
        return l.get(0);
    }

    Collection<String> selectMapping(String value) {

        Collection<String> m = null;
        // Blank input takes the unknown list even when mapUnmappedToUnknown is false; if unknown
        // was never set, the result is null and the value passes through unchanged.
        if (StringUtils.isBlank(value)) {
            m = unknown;
        } else {
            m = mapping.get(value);
            if (m == null) {
                for (Map.Entry<String, Collection<String>> e : mapping.entrySet()) {
                    // " Female " finds the key female through the trimmed comparison; when several
                    // keys match, the first in the map's iteration order wins.
                    if (e.getKey().equalsIgnoreCase(value) || e.getKey().trim().equalsIgnoreCase(value.trim())) {
                        m = e.getValue();
                        break;
                    }
                }
            }
            if (m == null && mapUnmappedToUnknown) {
                m = unknown;
            }
        }
        return m;
    }

    public void setUnknown(final List<String> unknown) {
        this.unknown = unknown;
    }

    public void setMapping(final Map<String, Collection<String>> mapping) {
        this.mapping = mapping;
    }

    public void setMapUnmappedToUnknown(boolean mapUnmappedToUnknown) {
        this.mapUnmappedToUnknown = mapUnmappedToUnknown;
    }

}
