package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

/**
 * Name-based variant using 2 name characters, no initials and an empty sector salt.
 */
public class GeneratorLA1L extends BaseGeneratorNGGV {

	public GeneratorLA1L() {
		type = "L";
		relevantNameCharacters = 2;
		includeInitials = false;
		sectorSalt = "";
	}	
	
	@Override
	public String normalizeGender(String gender) {
		String g = super.normalizeGender(gender);
		if ("1".equals(g)) {
			return "M";
		} else if ("2".equals(g)) {
			return "V";
		}
		return "X";
	}


	
	public String generate(PseudonimizationRecordContext pc) {
		String cbasis = getBasis(pc);
		if (cbasis != null) {
			return wrap(calculateLADIS(cbasis));
		}
		// Without a basis the payload is 28 spaces, the same width as a computed pseudonym.
		return wrap("                            ");
	}

	/**
	 * Each step depends on the one before it, so changing any length or the key text changes every
	 * pseudonym.
	 */
	protected String calculateLADIS(String cbasis) {
		// (1) MD5 over de basis
		String lds1 = formulas.md5(cbasis);
		// (2) De eerste 24 tekens van het resultaat uit (1)
		String tussenresultaat1 = formulas.left(lds1, 24);
		// (3) notUpperMD5 over het resultaat uit (2)
		String tussenresultaat2 = formulas.notUpperMD5(tussenresultaat1);
		// (4) De laatste 24 tekens van het resultaat uit (3)
		String tussenresultaat3 = formulas.right(tussenresultaat2, 24);
		// (5) Zet de 8 tekens "IVV_KEY:" voor het resultaat uit (4)
		String lds2 = "IVV_KEY:" + tussenresultaat3;
		// (6) Voer andermaal de MD5 hashfunctie uit op (5) in hoofdletters
		// (7) De eerste 28 tekens (volgnummer 1t/m 28) van het resultaat uit (6)
		return formulas.left(formulas.md5(formulas.upper(lds2)), 28); // Pseudoniem
	}
}
