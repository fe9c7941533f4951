/*
 * A LineLengthSafety that accepts every line without checking its length against the format, and
 * warns about this once.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UncheckedLineLength implements LineLengthSafety {
    private static final Logger LOGGER = LoggerFactory.getLogger(UncheckedLineLength.class);
    /**
     * An instance field, so each instance logs the warning once.
     */
    private boolean logged = false;
    @Override
    public boolean isSafeToParse(LineFormatSpecifier format, String data) {
        if (!logged) {
            LOGGER.warn("FixedPosition format line length requirements are not checked, expect StringIndexOutOfBoundsExceptions ahead!");
            logged = true;
        }
        return true;
    }
}
