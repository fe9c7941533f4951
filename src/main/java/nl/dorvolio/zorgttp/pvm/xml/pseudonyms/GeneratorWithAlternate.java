package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

/**
 * Combines a main <i>and</i> alternate pseudonymGenerator. If the main implementation
 * "fails" (or is "missing" , "bad values") then the "alternate" value is assigned
 * instead.
 * When the main object returns null, or output ending with a blank or the sequence "---", then use the alternative, otherwise its output is taken
 */
public class GeneratorWithAlternate implements PseudonymGenerator {
    private PseudonymGenerator primary;
    private PseudonymGenerator alternate;

    @Override
    public String generate(PseudonimizationRecordContext pc) {
        String pseudonym = primary.generate(pc);
        // A blank ending matches the empty pseudonyms, which end in spaces; the alternate result
        // is returned even when it is null.
        if (pseudonym == null || pseudonym.endsWith(" ") || pseudonym.endsWith("---")) {
            pseudonym = alternate.generate(pc);
        }
        return pseudonym;
    }

    // Setters

    public void setPrimary(PseudonymGenerator primary) {
        this.primary = primary;
    }

    public void setAlternate(PseudonymGenerator alternate) {
        this.alternate = alternate;
    }
}
