package nl.dorvolio.zorgttp.pvm.xml.route;

import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;

/**
 * Reflects logic to determine whether it is safe to parse a line
 */
public interface LineLengthSafety{
	
	/**
	 * @param format the typically regular linelength specifier
	 * @param data the actual data
	 * @return if true it's safe to parse, if false, it isn't
	 */
	public boolean isSafeToParse(LineFormatSpecifier format, String data);
	
}
