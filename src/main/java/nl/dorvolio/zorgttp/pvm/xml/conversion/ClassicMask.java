/*
 * Shortens a field value for masking: an optional trim, then keeping only charactersToKeep
 * characters from either the left or the right end. Settings come from a FixedLengthField
 * definition or from the setters, and apply reads them on every call.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

public class ClassicMask implements FieldMaskingFixedPositionXMLEventReader.Mask {

    // Attributes

    boolean blank = true;
    boolean trim = false;
    int charactersToKeep = -1;
    BlankDirection blankDirection = BlankDirection.KEEP_LEFTMOST;

    public ClassicMask() {
    }

    public ClassicMask(FixedLengthField def) {
        this.trim = def.isTrim();
        this.blank = def.isBlank();
        this.charactersToKeep = def.getCharactersToKeep();
        this.blankDirection = def.getKeepDirection();
    }

    /**
     * payloadTrim can only switch trimming off; when it is true, the definition's own trim setting
     * is kept.
     */
    public ClassicMask(FixedLengthField def, boolean payloadTrim) {
        this(def);
        if (!payloadTrim) {
            setTrim(false);
        }
    }

    @Override
    public String apply(String value) {
        if (value == null) {
            return null;
        }
        String result = value;
        // Trimming runs before blanking, so surrounding spaces don't use up kept characters: '
        // abcdef' trimmed, keeping 3 leftmost, gives 'abc'.
        if (trim) {
            result = result.trim();
        }
        if (blank) {
            result = blank(result);
        }
        return result;
    }

    protected String blank(String result) {
        if (blankDirection == BlankDirection.KEEP_LEFTMOST) {
            result = result.substring(0, Math.min(charactersToKeep, result.length()));
        } else {
            // Keeping the rightmost: for 'abcdef' with 3 to keep, start is 3 and end 6, giving
            // 'def'; for 'ab', start clamps to 0 and end to 2, returning 'ab' whole.
            int start = result.length() - charactersToKeep;
            if (start < 0) {
                start = 0;
            }

            int end = start+charactersToKeep;
            if (end >= result.length()) {
                end = result.length();
            }
            result = result.substring(start, end);
        }
        return result;
    }

    public void setBlank(boolean blank) {
        this.blank = blank;
    }

    public void setBlankDirection(BlankDirection blankDirection) {
        this.blankDirection = blankDirection;
    }

    public void setCharactersToKeep(int charactersToKeep) {
        this.charactersToKeep = charactersToKeep;
    }

    public void setTrim(boolean trim) {
        this.trim = trim;
    }
}
