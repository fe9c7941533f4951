/*
 * Holds one record's fields during pseudonymisation as strings keyed by label, with built-in
 * fields stored under "built-in:" labels, plus per-scope validity flags. Validity is opt-out: a
 * value counts as valid unless invalidateValue has stored FALSE for its label in that scope.
 * "Provided" means only that the label is present as a key. The date getters parse the stored
 * strings with a pattern chosen from a per-value pattern, a fixed pattern or birthDatePattern,
 * strictly unless lenient parsing is switched on. The disabled pseudonym types are kept in a
 * concurrent set.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.PseudonymType;

public class DefaultPseudonimizationRecordContext implements PseudonimizationRecordContext {

	/**
	 * Used for birthDatePattern until setBirthDatePattern replaces it, and as the last fallback in
	 * getValueAsDate.
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyyMMdd";

	private String sourceRef;
	private String lineID;
	private String birthDatePattern = DEFAULT_DATE_FORMAT;
	private boolean lenientDateParsing = false;
	private String type;

	private String additionalSourceRefLabel;

	/**
	 * A label mapped to null still counts as provided, because isValueProvided checks keys, not
	 * values.
	 */
	protected Map<String,String> labeledValues = new HashMap<>();
	/**
	 * Maps scope to label to flag; only FALSE is ever written, and a missing label means valid.
	 */
	protected Map<PseudonimizationScope, Map<String,Boolean>> valid = new HashMap<>();

	/**
	 * A skip-list set orders its elements by natural ordering, so PseudonymType values must be
	 * mutually comparable.
	 */
	private final Set<PseudonymType> disabledTypes = new ConcurrentSkipListSet<>();

	public DefaultPseudonimizationRecordContext() {
		// Creates the default scope map up front, so single-argument invalidations always find a
		// map.
		valid.put( PseudonimizationScope.DEFAULT_SCOPE, new HashMap<>() );
	}

	@Override
	public String getValue( String label) {
		return labeledValues.get(label);
	}

	@Override
	public void setValue( String label, String value ) {
		labeledValues.put( label, value );
	}

	/**
	 * Traced: a scope with no map gives true, a label never invalidated in that scope gives true,
	 * and a label invalidated there gives false.
	 */
	@Override
	public boolean isValueValid( String label, PseudonimizationScope scope ) {
		return valid.get(scope)==null
				|| valid.get(scope).get(label)==null
				|| valid.get(scope).get(label);
	}

	@Override
	public boolean isValueValid( String label ) {
		return isValueValid( label, PseudonimizationScope.DEFAULT_SCOPE );
	}

	@Override
	public boolean isValueProvided( String label ) {
		return labeledValues.containsKey(label);
	}

	/**
	 * The second containsKey inside the lock stops two callers from both installing a fresh map
	 * for the same scope. No method here sets a label back to valid once it is invalidated.
	 */
	@Override
	public void invalidateValue( String label, PseudonimizationScope scope ) {
		if( ! valid.containsKey( scope ) ) 
		    synchronized (valid) {
		        if( ! valid.containsKey( scope ) )
                    valid.put( scope, new HashMap<>() );
			}

		valid.get( scope ).put( label, Boolean.FALSE );
	}

	@Override
	public boolean isBSNValid(PseudonimizationScope scope) {
		return isValueValid( "built-in:BSN", scope );
	}

	@Override
	public boolean isBSNProvided() {
		return isValueProvided( "built-in:BSN" );
	}

	@Override
	public String getBSN() {
		return getValue ("built-in:BSN" );
	}

	@Override
	public void setBSN( String bsn ) {
		setValue("built-in:BSN", bsn );
	}

	@Override
	public String getSourceRef() {
		return sourceRef;
	}

	@Override
	public void setSourceRef( String ref ) {
		this.sourceRef = ref;
	}

	@Override
	public void setPseudonymLineID( String id ) {
		this.lineID = id;
	}

	@Override
	public String getPseudonymLineID() {
		return lineID;
	}

	@Override
	public String getBirthdate() {
		return getValue( "built-in:dateOfBirth" );
	}

	@Override
	public LocalDate getBirthdateAsDate() throws DateTimeParseException {
		// No per-value label is passed, so the pattern is birthDatePattern.
		return getValueAsDate(this.birthDatePattern, null, "built-in:dateOfBirth");
	}

	@Override
	public LocalDate getValueAsDate( String optionalFixedPattern, String label, String dateFieldLabel ) throws DateTimeParseException {
		String pattern = null;
		if ( label != null ) {
			pattern = getValue( dateFieldLabel + "/@" + label );
		}
		if ( pattern == null ) {
			pattern = optionalFixedPattern;
		}
		if( pattern == null ) {
			pattern = birthDatePattern;
		}
		// With STRICT resolving, "yyyy" is year-of-era and cannot produce a date without an era,
		// so defaulting ERA to 1 lets strict parsing succeed. STRICT rejects day 31 in a 30-day
		// month; LENIENT rolls it into the next month.
		DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder()
				.appendPattern( pattern )
				.parseDefaulting( ChronoField.ERA, 1 )
				.toFormatter()
				.withResolverStyle( lenientDateParsing ? ResolverStyle.LENIENT : ResolverStyle.STRICT );
		// If nothing is stored under dateFieldLabel, LocalDate.parse receives null and throws
		// NullPointerException, not DateTimeParseException.
		return LocalDate.parse( getValue( dateFieldLabel ), dateTimeFormatter );
	}

	/**
	 * Uses only birthDatePattern and ignores any per-value pattern. A new SimpleDateFormat is
	 * built on each call, and the lenient flag is applied the same way as in getValueAsDate.
	 */
	@Override
	public Date getBirthdateAsUtilDate() throws ParseException {
		SimpleDateFormat fmt = new SimpleDateFormat( birthDatePattern );
		fmt.setLenient(lenientDateParsing);
		return fmt.parse( getBirthdate() );
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public void invalidateBirthdate( PseudonimizationScope scope ) {
		invalidateValue( "built-in:dateOfBirth", scope );
	}

	@Override
	public void invalidateBSN( PseudonimizationScope scope ) {
		invalidateValue( "built-in:BSN", scope );
	}

	@Override
	public boolean isBirthdateValid( PseudonimizationScope scope ) {
		return isValueValid( "built-in:dateOfBirth", scope );
	}

	@Override
	public boolean isBirthdateProvided() {
		return isValueProvided( "built-in:dateOfBirth" );
	}

	@Override
	public void setBirthdate( String birthDate ) {
		setValue( "built-in:dateOfBirth", birthDate );
	}

	@Override
	public void setType( String type ) {
		this.type = type;
	}

	@Override
	public void setBirthDatePattern( String birthDatePattern ) {
		this.birthDatePattern = birthDatePattern;
	}

	@Override
	public String getGender() {
		return getValue( "built-in:gender" );
	}

	@Override
	public String getInitials() {
		return getValue( "built-in:initials" );
	}

	@Override
	public void invalidateGender( PseudonimizationScope scope ) {
		invalidateValue( "built-in:gender", scope );
	}

	@Override
	public void invalidateInitials( PseudonimizationScope scope ) {
		invalidateValue( "built-in:initials", scope );
	}

	@Override
	public boolean isGenderProvided() {
		return isValueProvided( "built-in:gender" );
	}

	@Override
	public boolean isGenderValid( PseudonimizationScope scope ) {
		return isValueValid( "built-in:gender", scope );
	}

	@Override
	public boolean isInitialsProvided() {
		return isValueProvided( "built-in:initials" );
	}

	@Override
	public boolean isInitialsValid( PseudonimizationScope scope ) {
		return isValueValid( "built-in:initials", scope );
	}

	@Override
	public void setGender( String gender ) {
		setValue( "built-in:gender", gender );
	}

	@Override
	public void setInitials( String initials ) {
		setValue( "built-in:initials", initials );
	}

	@Override
	public String getFirstname() {
		return getValue( "built-in:firstName" );
	}

	@Override
	public void invalidateFirstname( PseudonimizationScope scope ) {
		invalidateValue( "built-in:firstName", scope );
	}

	@Override
	public boolean isFirstnameProvided() {
		return isValueProvided( "built-in:firstName" );
	}

	@Override
	public boolean isFirstnameValid( PseudonimizationScope scope ) {
		return isValueValid( "built-in:firstName", scope );
	}

	@Override
	public void setFirstname( String firstname ) {
		setValue( "built-in:firstName", firstname );
	}

	@Override
	public void invalidateName( PseudonimizationScope scope ) {
		invalidateValue( "built-in:name", scope );
	}

	@Override
	public boolean isNameProvided() {
		return isValueProvided( "built-in:name" );
	}

	@Override
	public boolean isNameValid( PseudonimizationScope scope ) {
		return isValueValid( "built-in:name", scope );
	}

	@Override
	public void setName( String name ) {
		setValue( "built-in:name", name );
	}

	@Override
	public String getName() {
		return getValue( "built-in:name" );
	}


	@Override
	public void invalidateValue( String label ) {
		invalidateValue( label, PseudonimizationScope.DEFAULT_SCOPE );
	}

	public void setLenientDateParsing( boolean lenientDateParsing ) {
		this.lenientDateParsing = lenientDateParsing;
	}

	public boolean isLenientDateParsing() {
		return lenientDateParsing;
	}

	/**
	 * Returns the live map, so changes made through it change this record.
	 */
	@Override
	public Map<String, String> getLabeledValues() {
		return labeledValues;
	}

	@Override
	public void setAdditionalSourceRefLabel( String additionalSourceRefLabel ) {
		this.additionalSourceRefLabel = additionalSourceRefLabel;
	}

	/**
	 * With no label set, the lookup uses a null key and returns null unless a null key was stored.
	 */
	@Override
	public String getAdditionalSourceRef() {
		return getValue( additionalSourceRefLabel );
	}

	/**
	 * Writes the same label as setBirthdate.
	 */
	public void setDate( String value ) {
		setValue( "built-in:dateOfBirth", value );
	}

	@Override
	public void disablePseudonymType(PseudonymType type) {
		disabledTypes.add( type );
	}

	/**
	 * Every type is enabled until disabled, and nothing here enables a type again.
	 */
	@Override
	public boolean isPseudonymTypeEnabled(PseudonymType type) {
		return ! disabledTypes.contains( type );
	}
}
