/*
 * Shared base for standard generators, holding the output format fields and a Formulas instance.
 * The constructor wires that instance with MD5, name normalization rules capped at 25 iterations,
 * and a character normalizer. Subclasses use wrap to put the label, prefix, generation and type in
 * front of their computed output.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.security.NoSuchAlgorithmException;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.DefaultCharacterNormalizerImpl;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.ISO_8859_1NameNormalizationRulesImpl;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.MD5Impl;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStandardGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractStandardGenerator.class);

    protected String prefix = "OS"; // Old style prefix or static string value
    protected int generation = 1; // Old style generation value
    protected String type = null;
    protected String drmlabel;
    protected boolean onlyIfProvided = true;
    protected Formulas formulas = new Formulas();
    protected PseudonimizationScope scope = PseudonimizationScope.DEFAULT_SCOPE;
    /**
     * Ten spaces stand for a sector salt that was never configured.
     */
    protected String sectorSalt = "          "; // Assume not specified

    public AbstractStandardGenerator() {
        try {
            // If MD5 is unavailable, the error is only logged; construction continues with no MD5
            // set on formulas.
            formulas.setMd5(MD5Impl.getInstance());
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Unexpected, MD5 is supposed to be around", e);
        }
        ISO_8859_1NameNormalizationRulesImpl rules = new ISO_8859_1NameNormalizationRulesImpl();
        rules.setMaxIterationCount(25);
        // The rules and formulas refer to each other, so both links are set before the rules are
        // handed to formulas.
        rules.setFormulas(formulas);
        formulas.setNameNormalisationRules(rules);

        formulas.setCharacterNormalizer(new DefaultCharacterNormalizerImpl());
    }

    /** Used by many of the generators */
    protected String wrap(String output) {
        // With no drmlabel, prefix "OS", generation 1, type "P" and output "abc", the result is
        // "OS1Pabc".
        return GeneratorFormat.wrap(drmlabel, prefix, String.valueOf(generation), type, output);
    }

    // Setters
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDrmlabel(String drmlabel) {
        // An invalid label throws before the assignment, so the field keeps its previous value.
        GeneratorFormat.validateDrmLabel(drmlabel);
        this.drmlabel = drmlabel;
    }

    public void setOnlyIfProvided(boolean onlyIfProvided) {
        this.onlyIfProvided = onlyIfProvided;
    }

    public void setScope(PseudonimizationScope scope) {
        this.scope = scope;
    }

    public void setSectorSalt(String sectorSalt) {
        this.sectorSalt = sectorSalt;
    }
}
