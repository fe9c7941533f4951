package nl.dorvolio.zorgttp.pvm.xml.route;

/**
 * Used per input file: each reader asks for its own LineLengthSafety.
 */
public interface LineLengthSafetyFactory {

	/**
	 * Each line that will be parsed shall call isSafeToParse()
	 * This method must return a fresh object that is used only by a single
	 * reader. Consequently, it is fine to cache metadata in this object
	 * that will be shared for all lines within a single import of a single
	 * input file.
	 */
	public LineLengthSafety newInstance();
	
}
