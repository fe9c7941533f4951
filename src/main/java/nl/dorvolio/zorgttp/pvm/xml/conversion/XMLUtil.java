package nl.dorvolio.zorgttp.pvm.xml.conversion;

public class XMLUtil {

    /**
     * Encodes a String for use as an XML CDATA attribute value.
     * NOTE: does not encode CRs.
     * @param value the String to be encoded
     * @return the encoded String
     */
    public static String toXMLCDATAAttributeValue(String value) {
        // The ampersand goes first, so the entities written after it stay as they are.
        return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;").replaceAll("\n", "&#xA;");
    }

    /*
     * Encodes quotes and trims surrounding whitespace for use as an NMTOKENS attribute value.
     */
    public static String toXMLNMTOKENSAttributeValue(String value) {
        return value.replaceAll("\"", "&quot;").trim();
    }

    public static boolean containsInvalidCharacters(String value) {
        if(value == null) return false;
        return value.codePoints().anyMatch(XMLUtil::isInvalidCharacter);
    }

    /**
     * Flags C0 controls other than tab, LF, VT, FF and CR; 0x0B and 0x0C are still accepted here.
     */
    static boolean isInvalidCharacter(int codePoint) {
        return
                ( //https://www.w3.org/TR/2008/REC-xml-20081126/#charsets
                        (0x00 <= codePoint && codePoint < 0x09) //NUL, etc
                ) ||
                        (
                                (0x0e <= codePoint && codePoint < 0x20)) //other control characters
                ;
    }
}
