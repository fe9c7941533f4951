package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.dis;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.PseudonymType;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.AbstractStandardGenerator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.xml.validation.compare.FieldCompare;

/** <b>built-in:BSN</b> generator produces a pseudonym when the BSN field is provided.
 * The BSN is right justified to 9 characters and spaces are replaced with the configured value (0 by default).
 * 
 * <p>Note, the pseudonym is only generated when the #fieldCompare tells us to do so.
 *
 */
public class DisGeneratorOS1B extends AbstractStandardGenerator implements PseudonymGenerator {

	private FieldCompare fieldCompare=null;
	
	private String spaceReplaceValue = "0";
	protected String label=null;
		
		
	public DisGeneratorOS1B() {
		// Class-level defaults; label is the field read as the BSN.
		type="B";
		label="built-in:BSN";
	}

	@Override
	public String generate(PseudonimizationRecordContext pc) {
		if (!pc.isPseudonymTypeEnabled(PseudonymType.ZORGTTP)) {
			return null;
		}
		String result = null;
		// Without a fieldCompare every record is hashed; when the compare fails, null is returned
		// rather than a blank pseudonym.
		if (fieldCompare==null || ((fieldCompare!=null&&fieldCompare.compare(pc)))) {
			String cbasis = formulas.rJust(pc.getValue(label),9);
			// Right-justified to 9, then spaces become spaceReplaceValue, e.g. "12345678" becomes
			// "012345678" with the default "0".
			cbasis = cbasis.replaceAll(" ",spaceReplaceValue);
			String cextra = formulas.space(10);
			result = wrap(formulas.left( formulas.md5( cbasis + cextra ), 28));
		}
		return result;
	}

	public void setSpaceReplaceValue(String spaceReplaceValue) {
		this.spaceReplaceValue = spaceReplaceValue;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setFieldCompare(FieldCompare fieldCompare) {
		this.fieldCompare = fieldCompare;
	}
}
