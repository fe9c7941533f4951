package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.io.IOException;

/**
 * Fixed position reader that takes all of its behaviour from
 * <code>FieldMaskingFixedPositionXMLEventReader</code>.
 */

public class FixedPositionXMLEventReader extends
		FieldMaskingFixedPositionXMLEventReader {
	
	/**
	 * Behaviour is all inherited; this type only gives the reader a shorter name.
	 */
	public FixedPositionXMLEventReader(File inputFile) throws IOException {
		super(inputFile);

	}
	

	public FixedPositionXMLEventReader(File inputFile, String inputCharSet) throws IOException {
		super(inputFile, inputCharSet);
	}
	
}
