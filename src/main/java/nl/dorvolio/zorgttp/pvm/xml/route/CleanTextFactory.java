package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import nl.zorgttp.core.util.DaemonThreadFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * NOT THREAD-SAFE !!
 * <p>
 * The regexes must cover only lower- or upper-case, not both.
 *
 */
public class CleanTextFactory {
    /**
     * This pool is shared by every CleanText it creates, and the 12 daemon threads do not keep the
     * JVM alive at exit.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(12, new DaemonThreadFactory());
    private String placeholder = "NAAM";
    /**
     * Index 0 holds family names and index 1 holds first names. Entries are lower-case and padded
     * with spaces so that only whole words match.
     */
    private final String[][] search = new String[][]{
        {" anna ", },
        {" zoe ", }
    };
    private final String[][] replacements = new String[][]{
            {" NAAM ",},
            {" NAAM ",}
    };
    private int minLength = 3;
    private Pattern punctuation = Pattern.compile("([-,.?)(:;!/\"\n'])");
    private final Pattern aposT = Pattern.compile("( )'(t )");
    private final Pattern syntheticTrailingSpace = Pattern.compile(" %%<SP");
    private final Pattern syntheticLeadingSpace = Pattern.compile("%%>SP ");

    private final Pattern syntheticAposT = Pattern.compile("%%>A");
    private boolean useMultiSplitters = false;

    private long cleanCalls = 0;
    private long maxLines = 0;
    private final AtomicLong calls = new AtomicLong();
    private final AtomicLong tooShort = new AtomicLong();

    /**
     *
     * @param regex the regex to study, build upon and test
     */
    public void setPunctuationPattern(String regex) {
        Pattern p = Pattern.compile(regex);
        String test = " a.,;:b ";
        // A valid pattern must capture the punctuation as group 1, so that marking and then
        // removing the markers gives back exactly " a.,;:b ".
        if (!p.matcher(test).replaceAll(" %%<SP$1").replaceAll(" %%<SP", "").equals(test)) {
            throw new IllegalArgumentException("That violates my internal validation: " + test);
        }
        punctuation = p;
    }

    public void setSplitters(String splitters) {
        useMultiSplitters = splitters != null && splitters.length() > 1;
        // The splitters list is static, so this changes splitting for every factory instance. A
        // single-character value turns multi-splitting off and leaves the list empty.
        MultiSeparatorSplit.splitters.clear();
        if (useMultiSplitters) {
            for (int i = 0; i < splitters.length(); i++) {
                MultiSeparatorSplit.splitters.add(splitters.substring(i, i + 1));
            }
        }
    }

    public void setReplacement(String placeholderText) {
        placeholder = placeholderText;
        // Rebuilds both arrays from the current search texts, which contain surrounding spaces, so
        // that they get the new placeholder.
        initializeArrays(List.of(search[0]), List.of(search[1]));
    }

    public void setSearchTexts(List<List<String>> lists) {
        initializeArrays(lists.get(0), lists.get(1));
    }

    public void setSearchTexts(List<String> family, List<String> first) {
        initializeArrays(family, first);
    }

    private void initializeArrays(List<String> family, List<String> first) {
        // When the placeholder is null, the search arrays and minLength are left as they were.
        if (placeholder == null) {
            return;
        }
        // This is reset high so that the shortest new search text sets it. Texts that are shorter
        // than minLength, even with the space that cleanse puts on each side, are returned unchanged.
        minLength = 100;
        List<String> deduped = new ArrayList<>(family);
        for (String n : first) {
            // Names that appear in both lists are kept only in the first-name list, so they are
            // replaced once.
            deduped.remove(n);
        }

        initializeArrayAtIndex(0, deduped);
        initializeArrayAtIndex(1, first);
        reset();
    }

    private void computeShortestSearchText(int index) {
        // Because the list is sorted longest first, the last element is the shortest. An empty
        // list has none, and leaves minLength as it is.
        if (search[index].length == 0) {
            return;
        }
        int length = search[index][search[index].length -1].length();
        if (length < minLength) {
            minLength = length;
        }
    }

    private void initializeArrayAtIndex(int index, List<String> list) {
        // Longest first, so that a longer name is replaced before a shorter name contained in it.
        List<String> s = list.stream().map(String::toLowerCase).sorted((s1, s2) -> s2.length() - s1.length()).toList();
        search[index] = s.toArray(new String[list.size()]);
        replacements[index] = new String[search[index].length];
        for (int i = 0; i < search[index].length; i++) {
            replacements[index][i] = " " + placeholder + " ";
        }
        computeShortestSearchText(index);
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public void reset() {
        maxLines = 0;
        calls.set(0);
        tooShort.set(0);
        cleanCalls = 0;
    }

    public CleanText clean(String text) {
        // These counters are plain fields that are not synchronised, which is one reason the class
        // is marked not thread-safe.
        cleanCalls++;
        if (executorService == null) {
            return new SingleShotCleanText(text);
        } else if (useMultiSplitters) {
            return new MultiSeparatorSplit(text);
        } else {
            return new CleanTextPerLine(text);
        }
    }

    @Override
    public String toString() {
        return "CleanTextFactory{" +
                "threading=" + (executorService != null) +
                ", placeholder='" + placeholder + '\'' +
                ", search.size=" + (search[0].length + search[1].length)  +
                ", minLength=" + minLength +
                ", multiSplit=" + useMultiSplitters +
                ", calls=" + cleanCalls +
                ", subCalls=" + calls.get() +
                ", tooShort=" + tooShort.get() +
                ", maxLines=" + maxLines +
                '}';
    }

    /**
     * Clean the provided input for later publication as part of commentary.
     *
     * @param text the input to clean.
     * @return the cleaned result
     */
    private String cleanse(String text) {
        if (text == null || text.length() + 2 < minLength) {
            tooShort.incrementAndGet();
            return text;
        }

        this.calls.incrementAndGet();
        // Protects "'t" from the punctuation step by hiding its apostrophe behind a marker. The
        // text is padded with a space on each side, so its first and last word can match too.
        String result = aposT.matcher(" " + text.toLowerCase() + " ").replaceAll("$1%%>A$2");
        // Surrounding each punctuation mark with spaces lets a name that touches punctuation, as
        // in "anna,", still match " anna ".
        result = punctuation.matcher(result).replaceAll(" %%<SP$1%%>SP ");
        // do not reverse the next two!!!
        result = syntheticAposT.matcher(result).replaceAll("'");
        for (int index = 0; index < search.length; index++) {
            result = StringUtils.replaceEachRepeatedly(result, search[index], replacements[index]);
        }

        result = syntheticTrailingSpace.matcher(result).replaceAll("");
        result = syntheticLeadingSpace.matcher(result).replaceAll("");
        return result.substring(1, result.length() - 1);
    }

    /**
     * Handle to the result of a cleaning operation, which may still be in progress.
     */
    public interface CleanText {
        /**
         *
         * @return the cleansing operation's result
         */
        public String getResult();
    }

    public class SingleShotCleanText implements CleanText {
        String result;
        public SingleShotCleanText(final String text) {
            result = cleanse(text);
        }

        @Override
        public String getResult() {
            return result;
        }
    }

    public class CleanTextPerLine implements CleanText {
        protected final List<Future<String[]>> jobs = new LinkedList<>();
        private final FutureTask<String> result;
        protected final CountDownLatch latch = new CountDownLatch(1);
        public CleanTextPerLine(final String text) {
            // The composing job runs on the thread that asks for the result, so no pool thread waits
            // on jobs queued behind it. It waits on the latch, which the splitting job releases.
            result = new FutureTask<>(this::composeResult);
            executorService.submit(() -> {
                split(text);
            });
        }

        protected void split(final String text) {
            try {
                String[] lines = text.split("\n");
                for (String t : lines) {
                    // Each line becomes its own job, and composeResult keeps the results in the
                    // same order as the lines.
                    jobs.add(executorService.submit(() -> cleanWithSep(t, "\n")));
                }
                updateMaxLineCount(lines.length);
            } finally {
                // The latch is released even if splitting fails, so composeResult never waits
                // forever and only sees the jobs added up to that point.
                latch.countDown();
            }
        }

        protected void updateMaxLineCount(int count) {
            if (count > maxLines) {
                maxLines = count;
            }
        }

        protected String[] cleanWithSep(String text, String suffix) {
            return new String[] {
                    cleanse(text), suffix
            };
        }

        private String composeResult() {
            StringBuilder builder = new StringBuilder();
            try {
                latch.await();
                String lastSuffix = "";
                for (Future<String[]> job : jobs) {
                    // The separator is written only when output already exists, so after a line
                    // that cleans to an empty string its separator is lost.
                    if (!builder.isEmpty()) {
                        // at the first line, there is nothing to follow
                        builder.append(lastSuffix);
                    }
                    String[] pair = job.get();
                    // take the result
                    builder.append(pair[0]);
                    lastSuffix = pair[1];
                }
                return builder.toString();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e.getCause());
            }
        }

        @Override
        public String getResult() {
            try {
                this.result.run();
                return this.result.get();
            } catch (ExecutionException e) {
                throw new RuntimeException(e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }

    class MultiSeparatorSplit extends CleanTextPerLine {
        private static final List<String> splitters = new ArrayList<>(List.of("\n", ",", ":", ";"));

        MultiSeparatorSplit(String text) {
                super(text);
        }

        @Override
        protected void split(final String text) {
            try {
                List<String[]> parts = decompose(text, 0);
                for (String[] t : parts) {
                    jobs.add(executorService.submit(() -> cleanWithSep(t[0], t[1])));
                }
                updateMaxLineCount(parts.size());
            } finally {
                latch.countDown();
            }
        }

        private List<String[]> decompose(String text, int index) {
            String separator = splitters.get(index);
            // The separator is quoted, so characters like "." or "|" are split on literally. As
            // with String.split, empty trailing parts are dropped.
            String[] lines = text.split(Pattern.quote(separator));
            List<String[]> result = new LinkedList<>();
            for (String l : lines) {
                if (index + 1 == splitters.size()) {
                    result.add(new String[]{l, separator});
                } else {
                    List<String[]> parts = decompose(l, index + 1);
                    for (String[] part : parts) {
                        result.add(part);
                    }
                    // the last part of this line ends with this level's separator
                    result.get(result.size() - 1)[1] = separator;
                }
            }
            return result;
        }
    }
}
