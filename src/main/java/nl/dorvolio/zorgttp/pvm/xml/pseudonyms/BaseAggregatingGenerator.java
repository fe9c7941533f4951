package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.MD5Impl;
import nl.zorgttp.pseudonym.hash.impl.DirectFieldLabelSelector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the values picked by the field selectors, in list order, appends the sector salt, hashes
 * with MD5 and keeps the left 28 characters. The result is wrapped with the DRM label, prefix,
 * generation and type.
 */
public class BaseAggregatingGenerator implements PseudonymGenerator {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseAggregatingGenerator.class);
	
	protected String prefix = "ZZ";
	protected int generation = 1;
	protected String type = "X";
	protected List<FieldSelector> fieldSelectorsList = null;
	protected boolean onlyIfAllProvided = false;
	protected PseudonimizationScope scope = PseudonimizationScope.DEFAULT_SCOPE;
	protected String drmlabel;
	protected String sectorSalt = "          ";
	protected Formulas formulas = new Formulas();

	public BaseAggregatingGenerator() {
		try {
			this.formulas.setMd5(MD5Impl.getInstance());
		}
		catch (NoSuchAlgorithmException e) {
			// A missing MD5 fails construction, so no instance ever exists without a hash
			// function.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Based on a record context it generates the pseudonym for a specific
	 * combinations of element values.
	 * <ul>
	 * <li>If one value is invalid an empty (blank) pseudonym is generated.</li>
	 * </ul>
	 * @param pc the record context
	 * @return the pseudonym wrapped.
	 */
	@Override
	public final String generate(PseudonimizationRecordContext pc) {
		// Null means no pseudonym at all for a disabled type. It is different from the blank
		// pseudonym returned further down.
		if (!pc.isPseudonymTypeEnabled(generatedType())) {
			return null;
		}

		// This is null or empty when no selectors are configured. Generation then logs an error
		// and yields no pseudonym.
		List<String> labels = fillLabelsList(pc);
		if (labels == null || labels.isEmpty()) {
			LOGGER.error("No labels found.");
			return null;
		}

		// A missing value (only when onlyIfAllProvided is set) or an invalid value gives the blank
		// pseudonym of 28 spaces. That is the same width as a hashed one.
		if (allValid(pc, labels)) {
			String cBasis = computeBasis(pc);
			// computeBasis returns null as soon as any selected value is null, so that case also
			// ends up blank here.
			if (isValueBlank(cBasis)) {
				return wrap("                            ");
			}
			// The salt goes after the joined values, and the default salt is ten spaces.
			return wrap(formulas.left(formulas.md5(cBasis + this.sectorSalt), 28));
		}
		return wrap("                            ");
	}

	protected PseudonymType generatedType() {
		return PseudonymType.ZORGTTP;
	}

	/**
	 * Values count as provided only when onlyIfAllProvided is set, but every label is always
	 * checked for validity against the scope. Once one check fails, the && skips the remaining
	 * calls.
	 */
	protected boolean allValid(PseudonimizationRecordContext pc, List<String> labels) {
		boolean value = true;
		if( this.onlyIfAllProvided ) {
			for( String label : labels ) value = value && pc.isValueProvided(label);
		}
		for( String label : labels ) value = value && pc.isValueValid(label, this.scope);
		return value;
	}

	protected String computeBasis(PseudonimizationRecordContext pc) {
		StringBuilder cBasis = new StringBuilder();
		// Values are joined with no separator, so "AB" followed by "C" gives "ABC". The selector
		// order alone fixes the basis.
		for (int i=0; i<this.fieldSelectorsList.size() ; i++) {
			String value = getValue(pc, i);
			if (value == null) {
				return null;
			}
			cBasis.append( value );
		}
		return cBasis.toString();
	}

	protected String getValue(PseudonimizationRecordContext pseudonimizationContext, int index) {
		FieldSelector labelSelector = this.fieldSelectorsList.get(index);
		// The label is resolved per record, so a selector may pick a different field depending on
		// the context.
		final String label = labelSelector.getField(pseudonimizationContext);
		return pseudonimizationContext.getValue(label);
	}

	protected boolean isValueBlank(String value) {
		if (value == null) {
			return true;
		}
		return (value.trim().length() == 0);
	}

	protected String wrap(String value) {
		return GeneratorFormat.wrap(this.drmlabel, this.prefix, String.valueOf(this.generation), this.type, value);
	}

	/**
	 * Fill the labels from the context.
	 * @param pc the record context
	 * @return the list of labels from the context
	 */
	private List<String> fillLabelsList(PseudonimizationRecordContext pc) {
		// An unset selector list yields an empty list, never null.
		List<String> labels = new ArrayList<>();
		if (this.fieldSelectorsList == null) {
			LOGGER.error("Both label and labelSelector have not been specified.");
		}
		else {
			labels = new ArrayList<>();
			for (FieldSelector fieldSelector : this.fieldSelectorsList) {
				String label = fieldSelector.getField(pc);
				labels.add(label);
			}
		}
		return labels;
	}

	/**
	 * Sets the prefix for a generated pseudonym.
	 * @param prefix the pseudonym prefix.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setLabels(List<String> labels) {
		// Replaces any selectors set before; each label becomes a direct selector.
		this.fieldSelectorsList = new ArrayList<>(labels.size());
		for (String label : labels) {
			DirectFieldLabelSelector selector = new DirectFieldLabelSelector(label);
			this.fieldSelectorsList.add(selector);
		}
	}

	/**
	 * Reads keys "0" up to size-1 as strings, in that order. A missing key adds a null selector,
	 * and keys outside that range are ignored.
	 */
	public void setFieldSelectors(Map<String, FieldSelector> fieldSelectors) {
		this.fieldSelectorsList = new ArrayList<>(fieldSelectors.size());
		for (int i = 0; i < fieldSelectors.size(); i++) {
			String key = Integer.toString(i);
			FieldSelector fieldSelector = fieldSelectors.get(key);
			this.fieldSelectorsList.add(fieldSelector);
		}
	}

	/**
	 * Sets the list of field selectors. The current implementation of the aggregating generator
	 * combines the field values retrieved by the field selectors in the order they are supplied
	 * by the list of field selectors.
	 * @param fieldSelectors the list of field selectors.
	 */
	public void setFieldSelectors(List<FieldSelector> fieldSelectors) {
		// Stored as given, so later changes to the caller's list change what is generated.
		this.fieldSelectorsList = fieldSelectors;
	}

	/**
	 * Sets the type of a generated pseudonym.
	 * @param type for example 'E' (BSN) or 'G' (GG).
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Sets the scope used to validate the field values.
	 * @param scope the invocation scope (driver specific).
	 */
	public void setScope(PseudonimizationScope scope) {
		this.scope = scope;
	}

	/**
	 * The pseudonym will be empty unless all fields are provided.
	 * @param onlyIfAllProvided 'true' or 'false'.
	 */
	public void setOnlyIfAllProvided(boolean onlyIfAllProvided) {
		this.onlyIfAllProvided = onlyIfAllProvided;
	}

	public void setSectorSalt(String sectorSalt) {
		this.sectorSalt = sectorSalt;
	}

	/**
	 * Sets the label for the generated DRM pseudonym
	 * @param drmlabel a DRM label.
	 */
	public void setDrmlabel(String drmlabel) {
		// The label is validated before it is stored.
		GeneratorFormat.validateDrmLabel(drmlabel);
		this.drmlabel = drmlabel;
	}

}
