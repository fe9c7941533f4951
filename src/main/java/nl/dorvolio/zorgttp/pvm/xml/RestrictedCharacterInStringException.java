package nl.dorvolio.zorgttp.pvm.xml;

/**
 * Specialized Exception for signaling illegal characters in a string.
 *
 */
public class RestrictedCharacterInStringException extends Exception {

	/**
	 * Used when the offending position cannot be determined.
	 */
	RestrictedCharacterInStringException() {
		super("Restricted character in this text, could not find index");
	}

	/**
	 * Reports the code point at index in hex, so index must be a valid position in s.
	 */
	RestrictedCharacterInStringException(int index, String s) {
		super("Restricted character at index " + index + " in this text: 0x"
				+ Integer.toString(s.codePointAt(index), 16));
	}
}
