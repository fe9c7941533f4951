package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.validation.FilenameFragmentAsReferenceValidator;
import nl.zorgttp.pseudonym.hash.justifiers.ToUpperJustifier;
import nl.zorgttp.pseudonym.hash.justifiers.TrimJustifier;

/**
 * {@link AGBValidator} is a {@link FilenameFragmentAsReferenceValidator} variant
 * that checks whether the AGB in the filename matches the AGB in the tag {@code <praktijkAGB>}.
 *
 * <h3>For example:</h3>
 *  <ul>
 *      <li>The filename {@code xxx_fysio_90000000_xxx.xml} must contain the value {@code 90000000} in {@code <praktijkAGB>}
 *      </li>
 *  </ul>
 *
 * <p>To be used in the {@link FieldValidationXMLEventReader} something like this
 * <blockquote>
 * <pre class="code">
 *     &lt;bean id="AGBValidator" class="nl.dorvolio.zorgttp.pvm.xml.route.AGBValidator"/&gt;
 *
 *     &lt;bean id="validateXMLAgainstFilename" class="nl.dorvolio.zorgttp.pvm.xml.validation.FieldValidationXMLEventReader"&gt;
 *          &lt;property name="delegate" ref="transactionParsingEventReader"/&gt;
 *          &lt;property name="validator" ref="AGBValidator"/&gt;
 *     &lt;/bean&gt;
 * </pre>
 * </blockquote>
 */
public class AGBValidator extends FilenameFragmentAsReferenceValidator {

    public AGBValidator() {
        // The valid pattern only requires digits after "fysio_", while the extraction pattern also
        // requires one non-digit after them, so "fysio_123.xml" passes here because "." follows.
        setValidFilenamePattern("(?i).*fysio_\\d+.*\\.xml");
        // Group 1 takes the whole digit run: in "xxx_fysio_90000000_xxx.xml" it yields "90000000",
        // since [^\d] stops the greedy \d+ at the underscore.
        setExtractionPattern("(?i).*fysio_(\\d+)[^\\d].*");
        // Both sides are trimmed and upper-cased the same way so that case and surrounding
        // whitespace never cause a mismatch.
        setJustifiers(List.of(new TrimJustifier(), new ToUpperJustifier()));
        setExtractionJustifiers(List.of(new TrimJustifier(), new ToUpperJustifier()));
        setPraktijkAGBLabel("praktijkAGB");
    }

    public void setPraktijkAGBLabel(String praktijkAGBLabel) {
        setLabel(praktijkAGBLabel);
    }
}
