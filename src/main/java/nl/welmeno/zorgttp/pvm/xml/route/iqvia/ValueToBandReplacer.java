package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.xml.route.AbstractAttributeReplacer;

/**
 * Replaces the value attribute (default {@code value}) of the selected elements by its band, as
 * the {@link BandDefinition} gives it: {@code <BMI value="27.3"/>} becomes
 * {@code <BMI value="25.0-30.0"/>}. The element's {@code pattern} and {@code unit} attributes, when
 * present, go to the band definition with the value. A value that the definition cannot band is
 * left out, so the raw value never passes.
 */
public class ValueToBandReplacer extends AbstractAttributeReplacer {

	/**
	 * Converts a value to the band it falls in; null when the value cannot be read.
	 */
	public interface BandDefinition {
		/**
		 * pattern and unit are null when the element does not have them.
		 */
		String convertValueToBand(String value, String pattern, String unit);
	}

	private static final QName PATTERN = new QName("pattern");
	private static final QName UNIT = new QName("unit");

	private BandDefinition bandDefinition;
	private final QName valueAttribute = new QName("value");

	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {
		// Read before the loop, so they count wherever they stand among the attributes; only the
		// first attribute of each name is used.
		String pattern = attributeValue(input, PATTERN);
		String unit = attributeValue(input, UNIT);
		// The output keeps the input order, with the band in the place of the value.
		List<Attribute> out = new ArrayList<>(input.size());
		for (Attribute a : input) {
			// QName equality includes the namespace, so a value attribute in another namespace
			// passes unchanged.
			if (!a.getName().equals(valueAttribute)) {
				out.add(a);
			} else {
				String band = bandDefinition.convertValueToBand(a.getValue(), pattern, unit);
				// Without a band the attribute is dropped, not kept.
				if (band != null) {
					out.add(createAttribute(valueAttribute, band));
				}
			}
		}
		return out;
	}

	private static String attributeValue(Collection<Attribute> attributes, QName name) {
		for (Attribute a : attributes) {
			if (a.getName().equals(name)) {
				return a.getValue();
			}
		}
		return null;
	}

	public void setBandDefinition(BandDefinition bandDefinition) {
		this.bandDefinition = bandDefinition;
	}
}
