package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Uses a simple substitution to always give the same constant. Will always have the following format
 * <p/>
 * [DRM-label]xxysccccccccccccccccccccccccccc
 * <ul>
 * <li>[DRM-label] is defined by {@link #setDrmlabel(String)}</li>
 * <li> "xx" carries the value {@link #setPrefix(String)}</li>
 * <li> "y" is the generation, always 1</li>
 * <li> "s" represents the type with value specified by {@link #setType(String)} </li>
 * <li> "cccccccccccccccccccccccccccc": constant value string of 28 characters, see {@link #setOutput(String)}</li>
 * </ul>
 */
public class GeneratorConstant implements PseudonymGenerator, InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorConstant.class);
    protected static final int LENGTH_OUTPUT = 28;

    private String prefix;
    /**
     * Always "1", which matches the documented format.
     */
    private final String generation = String.valueOf(1); // Old style generation value
    private String type;
    private String output;
    protected String drmlabel;
    private String constantPseudonym = null;

    @Override
    public String generate(PseudonimizationRecordContext pc) {
        if (!pc.isPseudonymTypeEnabled(PseudonymType.ZORGTTP)) {
            return null;
        }
        // Computed once on first use; later configuration changes are not picked up after that.
        if (constantPseudonym == null) {
            constantPseudonym = createConstantPseudonym();
        }
        return constantPseudonym;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        validateConfiguration();
        // Also fills the cache, because createConstantPseudonym assigns the field it returns.
        LOGGER.debug("pseudonymConstant output will be: " + createConstantPseudonym());
    }

    private String createConstantPseudonym() {
        return constantPseudonym = GeneratorFormat.wrap(drmlabel, prefix, generation, type, output);
    }

    private void validateConfiguration() {
        try{
        // A failed assertion is logged and rethrown, which makes bean initialisation fail.
        Assert.state(prefix != null && prefix.length() == LENGTH_PREFIX,
                "prefix should not be null and should be of length " + LENGTH_PREFIX);
        Assert.state(type != null && type.length() == LENGTH_TYPE, "type should not be null and should be of length " + LENGTH_TYPE);
        Assert.state(output != null && output.length() == LENGTH_OUTPUT, "output should not be null and should be of length " + LENGTH_OUTPUT);
        } catch(IllegalStateException e) {
            LOGGER.error("configuration: non valid values found: " + e.getMessage());
            throw e;
        }
    }

    // Setters

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public void setDrmlabel(String drmlabel) {
        GeneratorFormat.validateDrmLabel(drmlabel);
        this.drmlabel = drmlabel;
    }

}
