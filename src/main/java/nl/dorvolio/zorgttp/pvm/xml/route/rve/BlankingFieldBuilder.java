/*
 * Reuses the splitting of the parent builder but makes the carved-out field a blanked CDATA
 * masking field, so the configured span is emptied instead of being moved into a vault.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.zorgttp.pvm.xml.route.MaskingFixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.route.ddd.BlankingMask;

public class BlankingFieldBuilder extends FieldRestrictionBuilder {

	public BlankingFieldBuilder(LineFormatSpecifier baseFormat, String newTag, int startPositionBase1, int length) {
		super(baseFormat, newTag, startPositionBase1, length);
	}
	
	@Override
	protected FixedLengthField createRestrictedField(String tag) {
		MaskingFixedLengthField field = new MaskingFixedLengthField();
		field.setTag(tag);
		field.setBlank(true);
		field.setCdata(true);
		
		BlankingMask mask = new BlankingMask();
		mask.setBlanks(" ");
		// Keeping zero characters and filling with a single space blanks the whole span.
		mask.setCharactersToKeep(0);
		field.setMask(mask );

		return field ;
	}
}
