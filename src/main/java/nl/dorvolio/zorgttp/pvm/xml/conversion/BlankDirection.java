package nl.dorvolio.zorgttp.pvm.xml.conversion;

/**
 * Lists two directions, KEEP_LEFTMOST and KEEP_RIGHTMOST.
 */
public enum BlankDirection {
	KEEP_LEFTMOST, KEEP_RIGHTMOST
}
