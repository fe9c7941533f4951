/*
 * Sets up the justifying aggregating generator for type "E" with prefix "OS". The basis takes date
 * of birth and then BSN, and onlyIfAllProvided is set.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nl.zorgttp.pseudonym.hash.justifiers.Justifier;
import nl.zorgttp.pseudonym.hash.justifiers.LeftPadJustifier;
import nl.zorgttp.pseudonym.hash.justifiers.MultiJustifier;
import nl.zorgttp.pseudonym.hash.justifiers.TrimJustifier;

/**
 * Implements the Parelsnoer pseudonym routine.
 */
public class GeneratorParelsnoer extends JustifyingAggregatingGenerator {

	/**
	 * Constructor.
	 */
	public GeneratorParelsnoer() {
		
		type = "E";
		prefix = "OS";
		onlyIfAllProvided = true;
		// List order gives date of birth index 0 and BSN index 1, and this fixes their order in
		// the basis.
		this.setLabels(Arrays.asList(new String[] {
				"built-in:dateOfBirth",
				"built-in:BSN"
				}
							));

		// Keyed by label, not index, so lookupJustifier finds the BSN entry through its label
		// fallback. Date of birth has no entry and falls back to the default justifier, which
		// returns the value unchanged.
		Map<String, Justifier> tempJustiesMap = new HashMap<>();

		// The BSN is left-padded with '0's to 9 characters and then trimmed.
		final MultiJustifier mj = new MultiJustifier();
		final LeftPadJustifier lpj = new LeftPadJustifier();
		lpj.setSize(9);
		lpj.setPadStr("0");
		mj.setJusties(Arrays.asList(new Justifier[] {lpj, new TrimJustifier()}));
		tempJustiesMap.put("built-in:BSN", mj);

		// Installed only after the map is fully built. The setter stores this map as it is.
		setJustifiers(tempJustiesMap); 
	}
}
