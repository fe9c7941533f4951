/*
 * Checks how SelectByFilenameFragmentStrategy maps a file name to an input factory. The name,
 * without its directory and without the part the regex matches, is lowercased by default and
 * looked up among the configured factories. Otherwise the default factory is returned, which is
 * null until one is set.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.conversion.SingleFileXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.std.FileZorgTTPXMLInputFactory;

import org.junit.jupiter.api.Test;

class SelectByFilenameFragmentStrategyTest {
    /**
     * Two different factory instances, so assertSame shows which one was chosen.
     */
    private final ZorgTTPXMLInputFactory lab = new FileZorgTTPXMLInputFactory();
    private final ZorgTTPXMLInputFactory other = new SingleFileXMLEventReader();

    private SelectByFilenameFragmentStrategy strategy() {
        SelectByFilenameFragmentStrategy s = new SelectByFilenameFragmentStrategy();
        s.setRegex("_\\d+\\.xml$");
        s.setInputFactories(Map.of("lab", lab));
        return s;
    }

    @Test
    void selectsByLowerCasedFragmentElseDefault() {
        SelectByFilenameFragmentStrategy s = strategy();
        // The directory is ignored, and lowercasing is what lets ".XML" match the lower-case regex
        // at all.
        assertSame(lab, s.selectInputFactory(new File("map/LAB_12.XML")));
        // "lab.xml" has no underscore and digits, so the regex does not match and no factory is
        // found.
        assertNull(s.selectInputFactory(new File("lab.xml")));
        s.setDefaultInputFactory(other);
        assertSame(other, s.selectInputFactory(new File("lab.xml")));
    }

    @Test
    void keepsCaseWhenAsked() {
        SelectByFilenameFragmentStrategy s = strategy();
        s.setToLowerCase(false);
        // Without lowercasing, "LAB" finds no key, even though the regex matches.
        assertNull(s.selectInputFactory(new File("LAB_12.xml")));
        assertSame(lab, s.selectInputFactory(new File("lab_3.xml")));
    }
}
