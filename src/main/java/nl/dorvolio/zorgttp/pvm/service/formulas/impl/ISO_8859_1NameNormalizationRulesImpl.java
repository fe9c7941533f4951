package nl.dorvolio.zorgttp.pvm.service.formulas.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules that reduce a surname, already in upper case and mapped to plain ISO-8859-1 letters, to
 * the letters that identify it, so that spelling variants of one name give one pseudonym:
 * "van den Berg", "V.D. BERG" and "Berg, van den" all give "BERG".
 * <p>
 * One pass applies these rules in order:
 * <ol>
 * <li>Everything from the first comma on is dropped ("BERG, VAN DEN" gives "BERG").</li>
 * <li>For gender "2" the partner's name is dropped: everything from " E/V " (echtgenote van) or
 * " WED. ", " WED " or " WEDUWE " (weduwe van) on ("JANSEN E/V DE VRIES" gives "JANSEN").</li>
 * <li>A hyphen separates the parts of a double name; within a part, blanks, dots, apostrophes and
 * slashes separate words. A part that starts with a prefix ("VAN", "DE", "'T", ...) followed by
 * another word loses that prefix.</li>
 * </ol>
 * The passes are repeated until the name no longer changes, at most {@code maxIterationCount}
 * times, so "VAN DEN BERG" loses "VAN" in the first pass and "DEN" in the second. Finally every
 * character other than A-Z is dropped: "JANSSEN-DE VRIES" gives "JANSSENVRIES".
 */
public class ISO_8859_1NameNormalizationRulesImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(ISO_8859_1NameNormalizationRulesImpl.class);

    /**
     * Dutch name prefixes (tussenvoegsels) and their abbreviations, such as "V" and "D" in
     * "V.D.", "T" in "'T" and "VD".
     */
    private static final Set<String> PREFIXES = Set.of("AAN", "BIJ", "D", "DE", "DEN", "DER", "DES", "DU",
            "HET", "IN", "L", "LA", "LE", "OP", "T", "TE", "TEN", "TER", "UIT", "V", "VAN", "VD", "VON");

    /**
     * With a count of zero or less no pass runs, and only the A-Z filter is applied.
     */
    private int maxIterationCount = 25;
    /**
     * Must be set before normalize is called; allTrim is taken from it.
     */
    private Formulas formulas;

    /**
     * @param upperTrimmedName the name, in upper case, trimmed and with its characters normalized.
     * @param genderCode the gender: "1", "2" or "9".
     * @return the letters A-Z that remain after the rules.
     */
    public String normalize(String upperTrimmedName, String genderCode) {
        String name = upperTrimmedName;
        for (int iteration = 0; iteration < this.maxIterationCount; iteration++) {
            String next = applyRules(name, genderCode);
            // A pass that changes nothing means further passes would not either.
            if (next.equals(name)) {
                return lettersOnly(name);
            }
            name = next;
        }
        // Reached only when every pass changed the name; the last result is still used.
        LOGGER.debug("Name rules still changed the name after {} passes", this.maxIterationCount);
        return lettersOnly(name);
    }

    private static String lettersOnly(String name) {
        // Runs only after the rules, which need blanks, hyphens, dots and slashes as separators.
        return name.replaceAll("[^A-Z]", "");
    }

    /** One pass of the rules. */
    private String applyRules(String name, String genderCode) {
        String result = name;
        int comma = result.indexOf(',');
        if (comma >= 0) {
            result = result.substring(0, comma);
        }
        if ("2".equals(genderCode)) {
            // The marker needs a blank on both sides, so a marker at the very end of the name,
            // with nothing after it, is kept.
            result = result.replaceFirst(" (E/V|WED\\.?|WEDUWE) .*$", "");
        }
        List<String> parts = new ArrayList<>();
        for (String part : result.split("-")) {
            List<String> words = new ArrayList<>(Arrays.asList(this.formulas.allTrim(part).split("[ .'/]+")));
            // A leading separator, as in "'T HOOFT", gives an empty first word. Removing it lets
            // the prefix T be seen as first.
            words.removeIf(String::isEmpty);
            // A lone prefix is kept as the name, and only one prefix per part is dropped in each
            // pass. For example, "V.D. BERG" gives "D BERG", then "BERG".
            if (words.size() > 1 && PREFIXES.contains(words.getFirst())) {
                words.removeFirst();
            }
            // A part left empty, as from a doubled hyphen, is dropped together with its hyphen.
            if (!words.isEmpty()) {
                parts.add(String.join(" ", words));
            }
        }
        return this.formulas.allTrim(String.join("-", parts));
    }

    public void setMaxIterationCount(int maxIterationCount) {
        this.maxIterationCount = maxIterationCount;
    }

    public void setFormulas(Formulas formulas) {
        this.formulas = formulas;
    }
}
