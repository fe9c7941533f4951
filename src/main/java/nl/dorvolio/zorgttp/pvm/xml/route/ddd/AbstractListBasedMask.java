/*
 * Lets a value pass unchanged or replaces it with a mask string, based on whether its normalized
 * form is in a configured list. On the first lookup the list is copied into a HashSet and then
 * dropped, so later lookups use only the set; setList starts this over. Subclasses override
 * normalize and mask to change how values are matched and what is returned.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.ddd;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mask used to define behaviour for a list to mask or not mask specific values.
 * Depending on the allow setting, values found in the list pass or are masked.
 *
 */
abstract class AbstractListBasedMask implements FieldMaskingFixedPositionXMLEventReader.Mask {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractListBasedMask.class);

	private String masked = "####";
	private List<String> list = new LinkedList<String>();
	private Set<String> values;
	private boolean allow = true;

	@Override
	public String apply(String value) {
		boolean found = find(normalize(value));
		// A value passes when its membership equals allow: with allow true a listed value passes,
		// and with allow false a listed value is masked.
		return mask(value, allow == found, masked);
	}

	protected String normalize(String value) {
		return value;
	}

	protected String mask(String value, boolean pass, String mask) {
		return pass == true ? value : mask;
	}

	protected boolean find(String v) {
		return getValueSet().contains(v);
	}

	private Set<String> getValueSet() {
		if (values == null) {
			List<String> l = list;
			int size = l.size();
			HashSet<String> s = new HashSet<String>(size);
			s.addAll(l);
			values = s;
			list = null; // the set replaces the list
			LOGGER.info(toString());
		}
		return values;
	}

	@Override
	public String toString() {
		// Before the first lookup the count includes duplicate list entries; afterwards it counts
		// only the unique entries in the set.
		return super.toString() + ": " + (values == null ? getSize() + " " : getSize() + " unique ") +
				"values in list, masking with '" + masked + "'.";
	}

	public int getSize() {
		if (values != null) {
			return values.size();
		}
		if (list != null) {
			return list.size();
		}
		return 0;
	}

	public void setList(List<String> list) {
		this.list = list;
		values = null;
	}


	public void setMasked(String masked) {
		this.masked = masked;
	}

	public void setAllow(boolean allow) {
		this.allow = allow;
	}
}
