/*
 * Stand-in for the ZorgTTP pseudonym library's left-pad justifier, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.pseudonym.hash.justifiers;

import org.apache.commons.lang3.StringUtils;

/**
 * Pads a value on the left to {@code size} characters with {@code padStr}: size 9 and "0" give
 * "012345678" for "12345678". A longer value is left as it is, and null stays null.
 */
public class LeftPadJustifier implements Justifier {
    private int size;
    private String padStr = " ";

    @Override
    public String justify(String value) {
        return StringUtils.leftPad(value, this.size, this.padStr);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setPadStr(String padStr) {
        this.padStr = padStr;
    }
}
