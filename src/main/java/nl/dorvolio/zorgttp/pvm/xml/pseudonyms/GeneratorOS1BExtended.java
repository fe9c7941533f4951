package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

/**
 * Adds additional checks to OS1B: invalid values are replaced by a fixed value,
 * and a list of exceptions on a valid but wrong value that are accepted (BSN: some national sectorale nummeren), 
 * together with the number these nummers have to be pseudonymized as.
 */

public class GeneratorOS1BExtended extends AbstractStandardGenerator implements PseudonymGenerator {

	private String invalidValue = "999999999";
	private List<String> exceptions = new ArrayList<>();
	private String exceptionReplaceValue = "000000000";

	protected String label;

	public GeneratorOS1BExtended() {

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

		// The exception check uses the raw value, before any trimming or padding, so list entries
		// must match it exactly.
		String cbasis = pc.getValue(label);

		if (isException(cbasis)) { 
			cbasis = exceptionReplaceValue;
		} else {
			// All invalid values hash the same invalidValue, so they share one pseudonym.
			if (!pc.isValueValid(label, scope)) {
				cbasis = invalidValue;
			} else {
				cbasis = formulas.rJust(pc.getValue(label), 9);
			}
		}
		
		// Padding spaces become zeros, so "12345678" hashes as "012345678". Any inner spaces also
		// become zeros.
		return wrap(formulas.left(formulas.md5(cbasis.replace(" ", "0") + sectorSalt), 28));
	}

	private boolean isException(String value) {
		return (exceptions.contains(value));
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setInvalidValue(String invalidValue) {
		this.invalidValue = invalidValue;
	}

	public void setExceptions(List<String> exceptions) {
		// The list is copied, so later changes to the caller's list have no effect. Passing null
		// leaves no exceptions.
		this.exceptions = new ArrayList<>();
		if (exceptions != null) {
			this.exceptions.addAll (exceptions);
		} 
	}

	public void setExceptionReplaceValue(String exceptionReplaceValue) {
		this.exceptionReplaceValue = exceptionReplaceValue;
	}
}
