package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

public class GeneratorOS1B extends AbstractStandardGenerator implements PseudonymGenerator {

	protected String label = null;

	public GeneratorOS1B() {
		super();
		type = "B";
		label = "built-in:BSN";
	}

	@Override
	public String generate(PseudonimizationRecordContext pc) {
		// Only to be generated if PseudonymType is ZORGTTP
		if (!pc.isPseudonymTypeEnabled(PseudonymType.ZORGTTP)) {
			return null;
		}
		String cbasis;
		// Only a value that is both valid and provided is hashed.
		if (pc.isValueValid(label, scope) && pc.isValueProvided(label)) {
			// For example, "12345678" becomes " 12345678" after justifying to width 9.
			cbasis = formulas.rJust(pc.getValue(label), 9);
			// An 8-digit BSN gets its leading "0" back instead of the padding space
			cbasis = cbasis.replaceAll("^ (\\d{8})","0$1");
			// A blank or all-zero value, such as "000000000", yields the empty pseudonym instead
			// of a hash.
			if (cbasis.trim().length() > 0 && !cbasis.matches("0+")) {
				return wrap(formulas.left(formulas.md5(cbasis + sectorSalt), 28));
			} else {
				return wrap("                            ");
			}
		}
		// With onlyIfProvided set, a missing value gives null. A value that is present but invalid
		// still gives the empty pseudonym.
		if (onlyIfProvided && !pc.isValueProvided(label)) {
			return null;
		}

		// Otherwise pseudonym is empty.
		return wrap("                            ");
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
