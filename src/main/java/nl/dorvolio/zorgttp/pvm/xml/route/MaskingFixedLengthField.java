/*
 * A fixed-length field definition that also carries a mask for
 * FieldMaskingFixedPositionXMLEventReader; until setMask is called it holds a PassThroughMask.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;

public class MaskingFixedLengthField extends FixedLengthField {

	private FieldMaskingFixedPositionXMLEventReader.Mask mask=new FieldMaskingFixedPositionXMLEventReader.PassThroughMask();
	
	public void setMask(FieldMaskingFixedPositionXMLEventReader.Mask mask) {
		this.mask = mask;
	}
	
	public FieldMaskingFixedPositionXMLEventReader.Mask getMask() {
		return mask;
	}
}
