/*
 * Keeps a set number of characters at the left or right end of a value and pads the rest with the
 * blanks string, so the result has the same length as the input.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.ddd;

import nl.dorvolio.zorgttp.pvm.xml.conversion.BlankDirection;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;

import org.apache.commons.lang3.StringUtils;

/**
 * Mask used for blanking all but a few characters. Masked positions
 * are filled by placing masking symbols. Placement is done on the right or left side.
 *
 */
public class BlankingMask implements FieldMaskingFixedPositionXMLEventReader.Mask {

    private String blanks = "#";
    private BlankDirection keepDirection = BlankDirection.KEEP_LEFTMOST;
    private int charactersToKeep = 0;

    @Override
    public String apply(String value) {
        if (BlankDirection.KEEP_LEFTMOST.equals(keepDirection)) {
            // Math.min covers values shorter than charactersToKeep: with 4 kept, "12" stays "12".
            String left = value.substring(0, Math.min(charactersToKeep, value.length()));
            return StringUtils.rightPad(left, value.length(), blanks);
        } else {
            // Any direction other than KEEP_LEFTMOST keeps the right end: with 2 kept, "12345"
            // gives "45", padded to "###45".
            String right = value.substring(Math.max(value.length() - charactersToKeep, 0), value.length());
            return StringUtils.leftPad(right, value.length(), blanks);
        }
    }

    public void setBlanks(String blanks) {
        this.blanks = blanks;
    }

    public void setCharactersToKeep(int charactersToKeep) {
        this.charactersToKeep = charactersToKeep;
    }

    public void setKeepDirection(BlankDirection keepDirection) {
        this.keepDirection = keepDirection;
    }
}
