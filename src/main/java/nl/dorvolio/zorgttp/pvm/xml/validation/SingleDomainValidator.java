/*
 * Checks that every value shares one domain prefix, taken as group 1 of either of two value
 * patterns. The domain comes from setExpectedDomain or, failing that, from the first value that
 * matches a pattern. Later values are compared with it in validateValue. Values that match neither
 * pattern never cause an error.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests whether or not all unit-id values in the extracts are from the same pseudonym domain
 */
//interface=xml, doc-item=validatevalue, abstract=false
public class SingleDomainValidator extends SingleValueValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(SingleDomainValidator.class);
    /**
     * Becomes true once validateValue has run without a domain and stays true, so from then on
     * every beforeFirstRecord clears expectedDomain, including one given through
     * setExpectedDomain.
     */
    private boolean resetBeforeFirst = false;
    private String expectedDomain = null;

    /**
     * For both patterns group 1 is the domain, e.g. "XY-P-k1-QUJD" matches the second pattern with
     * domain "XY".
     */
    private final Pattern pseudonymPattern = Pattern.compile("(..)2..{28}");
    private final Pattern shaPseudonymPattern = Pattern.compile("(.+)-P-[^-]+-([/a-zA-Z\\d+]+={0,3}|\\d+-+)");

    public SingleDomainValidator() {
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        if (resetBeforeFirst) {
            expectedDomain = null;
        }
        return super.beforeFirstRecord();
    }

    @Override
    protected ValidationDescription validateValue(final String value, final String sourceRef, final String additionalSourceRef) {
        if (expectedDomain != null) {
            return matchesExpectedDomain(value, sourceRef, additionalSourceRef);
        } else { //Domain taken from the value, so it is cleared again before the next run
            // This is set even when the value matches no pattern; expectedDomain then stays null
            // and the next value is tried.
            resetBeforeFirst = true;
            harvestDomain(value);
            return null;
        }
    }

    private ValidationDescription matchesExpectedDomain(final String value, final String sourceRef, final String additionalSourceRef) {
        // A value matching both patterns must yield the expected domain from each; a mismatch on
        // either reports an error.
        for (final Pattern p: List.of(pseudonymPattern, shaPseudonymPattern)) {
            Matcher m = p.matcher(value);
            if (m.matches()) {
                String domain = extractDomain(m);
                if (!expectedDomain.equals(domain)) {
                    LOGGER.debug("Domain is '{}', expecting '{}'", domain, expectedDomain);
                    return createError(value, sourceRef, additionalSourceRef);
                }
            }
        }
        return null;
    }

    private String extractDomain(Matcher m) {
        return m.group(1);
    }

    private void harvestDomain(String value) {
        Matcher m = pseudonymPattern.matcher(value);
        if (m.matches()) {
            expectedDomain = extractDomain(m);
            LOGGER.debug("Domain now set to '{}'", expectedDomain);
        } else {
            m = shaPseudonymPattern.matcher(value);
            if (m.matches()) {
                expectedDomain = extractDomain(m);
                LOGGER.debug("Domain now set to '{}'", expectedDomain);
            }
        }
    }

    /**
     * The domain that is expected. To be set externally, for example from the
     * metadata file.
     * 
     * @param expectedDomain
     */
    public void setExpectedDomain(String expectedDomain) {
        this.expectedDomain = expectedDomain;
    }
}
