package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.io.FileFilter;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleMatchingTargetFileSelectionStrategy implements TargetFileSelectionStrategy {
    private static final Logger LOGGER = LoggerFactory.getLogger(SingleMatchingTargetFileSelectionStrategy.class);

    /**
     * Also used as the fallback file name when nothing matches, so the fallback may not exist.
     */
    private String pattern  = ".*";
    private FileFilter filter = new RegexFileFilter();

    /**
     * Find the file to apply the XSLT to.
     * @param directory the directory to search.
     * @return the matched file; may return a non-existent File.
     */
    @Override
    public File findTargetFile(File directory) throws MultipleMatchesException {
        // listFiles returns null for a directory that is not readable or does not exist, which
        // selectTargetFile does not handle.
        File[] targets = directory.listFiles(filter);
        return selectTargetFile(targets).orElse(new File(directory, pattern));
    }

    /**
     * Check for unique matches.
     * @param targets the files that match the expression.
     * @return the single matched file; or empty if there are no matches.
     */
    protected Optional<File> selectTargetFile(File[] targets) throws MultipleMatchesException {
        if (targets.length == 1) {
            return Optional.of(targets[0]);
        } else if (targets.length > 1) {
            logMatches(targets);
            throw new MultipleMatchesException("The expression has more than one match");
        }
        return Optional.empty();
    }

    private void logMatches(File[] targets){
        LOGGER.error("The expression matches multiple files in the zipfile");
        for(File target : targets) {
            LOGGER.error(target.getAbsolutePath());
        }
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    private class RegexFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Matched against the full path, not just the name, so the pattern must account for
            // directory parts, as ".*" does.
            return pathname.isFile() && pathname.getPath().matches(pattern);
        }
    }
}
