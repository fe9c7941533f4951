/*
 * Checks which file FirstMatchingTargetFileSelectionStrategy returns for a regex over a folder
 * with two .xml files, a .txt file and a directory named map.csv.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirstMatchingTargetFileSelectionStrategyTest {
    @TempDir
    Path dir;

    /**
     * A fresh strategy per call, with the pattern set before the search.
     */
    private File find(String pattern) throws MultipleMatchesException {
        FirstMatchingTargetFileSelectionStrategy strategy = new FirstMatchingTargetFileSelectionStrategy();
        strategy.setPattern(pattern);
        return strategy.findTargetFile(dir.toFile());
    }

    @Test
    void takesAMatchOrNamesTheMissingFile() throws Exception {
        Files.writeString(dir.resolve("a.xml"), "a");
        Files.writeString(dir.resolve("b.xml"), "b");
        Files.writeString(dir.resolve("c.txt"), "c");
        Files.createDirectory(dir.resolve("map.csv"));

        // Two matches: one of them, without an error.
        File two = find(".*\\.xml");
        assertTrue(two.isFile() && two.getName().endsWith(".xml"), two.toString());
        // The pattern is matched against the whole path, and only files count.
        assertEquals(new File(dir.toFile(), "c\\.txt"), find("c\\.txt"));
        // map.csv matches but is a directory, so the returned File does not exist.
        assertFalse(find(".*\\.csv").exists());
    }
}
