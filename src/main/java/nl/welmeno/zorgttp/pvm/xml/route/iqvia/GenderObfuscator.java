/*
 * Sets up the parent's lookup with replacement code lists for male, female and four spellings of
 * unknown, which share one list. Blank or unmatched values draw from the separate unknown list.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GenderObfuscator extends Obfuscator {

	public GenderObfuscator() {

		super();
		mapping = new HashMap<>();
		List<String> unknownMapping = Arrays.asList("38", "11");
		mapping.put("male", Arrays.asList("27", "51", "72"));
		mapping.put("female", Arrays.asList("33", "19", "47", "71"));
		mapping.put("inconnu", unknownMapping);
		mapping.put("9", unknownMapping);
		mapping.put("unknown", unknownMapping);
		mapping.put("UNDIFFERENTIATED", unknownMapping);

		unknown = Arrays.asList("40", "13");

	}

}
