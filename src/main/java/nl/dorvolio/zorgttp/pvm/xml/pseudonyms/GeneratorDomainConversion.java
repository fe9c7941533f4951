package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Generates a pseudonym using a converted domain (domain-conversion). This pseudonym can be used
 * for back-tracing to the original or to join some set of records for the same patient.
 * <p>
 * Ak conversion table 6 contains domain conversions. You can ask for a bridget if you do not
 * have ak conversion table
 * <table border="1">
 * <tr>
 * <th>domain</th>
 * <th>transformed domain</th>
 * </tr>
 * <tr>
 * <td>source</td>
 * <td>sector conversion target</td>
 * <td>commutative conversion</td>
 * <td>sector conversion source</td>
 * </tr>
 * <tr>
 * <td>&nbsp;</td>
 * <td>(bridget)</td>
 * <td>(y/n)</td>
 * <td>(x/k)</td>
 * <td>&nbsp;</td>
 * </tr>
 * <tr>
 * <td>AGB or UZI</td>
 * <td>x</td>
 * <td>(n)</td>
 * <td>k</td>
 * <td>WK3</td>
 * </tr>
 * <tr>
 * <td>AGB or UZI</td>
 * <td>k</td>
 * <td>(n)</td>
 * <td>k</td>
 * <td>ZP</td>
 * </tr>
 * <tr>
 * <td>AGB or UZI</td>
 * <td>x</td>
 * <td>(n)</td>
 * <td>x</td>
 * <td>ZH, Z2, ZP, RZ, ISO</td>
 * </tr>
 * <tr>
 * <td>AGB or UZI</td>
 * <td>k</td>
 * <td>(n)</td>
 * <td>x</td>
 * <td>&nbsp;</td>
 * </tr>
 * <tr>
 * <td>BSN</td>
 * <td>x</td>
 * <td>(n)</td>
 * <td>x</td>
 * <td>ZH, Z2, ZP, RZ, ISO</td>
 * </tr>
 * <tr>
 * <td>&nbsp;</td>
 * <td>&nbsp;</td>
 * <td>&nbsp;</td>
 * <td>&nbsp;</td>
 * <td>&nbsp;</td>
 * </tr>
 *
 * </table>
 */
public class GeneratorDomainConversion extends BaseGeneratorDomainConversion implements InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorDomainConversion.class);
    private static final int GENERATION = 2;

    protected Formulas formulas = new Formulas();

    private Pattern validPattern;

    /** Check for valid sequences for this case */
    @Override
    protected boolean isValidValue(String value) {
        // validPattern is built only in afterPropertiesSet, so calling this before then throws
        // NullPointerException.
        return validPattern.matcher(value).matches();
    }

    @Override
    protected String generateEmptyPseudonym() {
        // Twenty-eight blanks, the same width as a real pseudonym value, so this output also
        // matches the blank branch of validPattern.
        return wrap("                            ");
    }

    private String wrap(String converted) {
        return GeneratorFormat.wrap(drmlabel, prefix, String.valueOf(GENERATION), type, converted);
    }

    /** Validate attributes */
    @Override
    public void afterPropertiesSet() throws Exception {
        validateProperties();
        createValidPattern();
    }

    private void validateProperties() {
        try {
            Assert.state(prefix != null && prefix.length() == LENGTH_PREFIX,
                    "prefix should not be null and should be of length " + LENGTH_PREFIX);
            Assert.state(type != null && type.length() == LENGTH_TYPE,
                    "type should not be null and should be of length " + LENGTH_TYPE);
            Assert.state(!StringUtils.isBlank(label), "label should not be null nor empty");
        } catch (IllegalStateException e) {
            LOGGER.error("configuration: non valid values found: " + e.getMessage());
            throw e;
        }
    }

    /**
     * used for checking valid pseudonyms. The valid pseudonym starts with 2 wildcards for the prefix, followed by the
     * generation and the type, and ends with 28 arbitrary characters; alternatively it consists of 28 blanks.
     */
    private void createValidPattern() {
        // The alternation binds loosely: the pattern is "^.{2}2T.{28}" or "[ ]{28}$". Because
        // matches() needs a full match, the effect is 32 characters with generation 2 and type T,
        // or exactly 28 blanks. The type is inserted unquoted, so regex metacharacters in it
        // change the pattern.
        final String regex = "^.{2}" + GENERATION + type + ".{28}" + "|[ ]{28}" + "$";
        validPattern = Pattern.compile(regex);
        LOGGER.info("valid pattern 2nd generation pseudonyms: " + validPattern);
    }

    @Override
    protected PseudonymType generatedType() {
        return PseudonymType.ZORGTTP;
    }
}
