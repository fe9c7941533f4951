/*
 * Sets up the inherited generator for type "N" with eight name characters plus initials.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

public class GeneratorOS1N extends BaseGeneratorNGGV {

	public GeneratorOS1N() {
		type = "N";
		relevantNameCharacters = 8;
		includeInitials = true;
	}

}
