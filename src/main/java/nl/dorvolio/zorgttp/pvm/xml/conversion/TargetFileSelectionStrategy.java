package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;

/**
 * Chooses the single file within a directory that a conversion step works on.
 */
public interface TargetFileSelectionStrategy {

    /**
     * Find the file to apply the XSLT to.
     * @param directory the directory to search.
     * @return the matched file; may return a non-existent File.
     */
    File findTargetFile(File directory) throws MultipleMatchesException;
}
