/*
 * Base for validators that check one labeled value of a record. validate passes a series of gates
 * in order: the optional fieldCompare, the inherited apply on the record type, whether the label
 * is provided, and validationNeeded. Only then does it call the subclass's validateValue. A
 * non-null result marks the label invalid through the inherited invalidateValue, and subclasses
 * usually build that result with createError.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.validation.compare.FieldCompare;

/**
 *
 * SingleValueValidator validates a single labeled value of a record and
 * invalidates that value when validation fails.
 */
public abstract class SingleValueValidator extends AbstractConditionalValidator {
	
	/**
	 * The constructor reference receives the same seven arguments that createError passes.
	 */
	private static final ValidationDescriptionFactory DEFAULT_FACTORY = ValidationDescription::new;

	protected String label;
	protected int code;
	protected String fieldName;
	protected String errorMessage;
	protected boolean fatal;
	/**
	 * When true, the value is checked even if an earlier validator already invalidated it.
	 */
	protected boolean validateAlways = true;
	protected FieldCompare fieldCompare;
	protected ValidationDescriptionFactory factory = DEFAULT_FACTORY;

	/**
	 * Returns null when the value passes and a description when it fails; the value can be null if
	 * the label was stored with null.
	 */
	protected abstract ValidationDescription validateValue( String value, String sourceRef, String additionalSourceRef );

	/**
	 * Returns null both when a gate skips the record and when the value passes, so callers cannot
	 * tell the two apart.
	 */
	@Override
	public ValidationDescription validate( PseudonimizationRecordContext pc ) {
		if ( fieldCompare != null ) {
			if ( !fieldCompare.compare( pc ) ) {
				return null;
			}
		}
		if( !apply( pc.getType() ) ) {
			return null;
		}
		if ( !(pc.isValueProvided( label ))) {
			return null;
		}
		
		if( !validationNeeded( pc ) ) {
			return null;
		}

		ValidationDescription result = validateValue( pc.getValue( label ), pc.getSourceRef(), pc.getAdditionalSourceRef() );
		if ( result != null ) {
			// Invalidating here makes later validators with validateAlways set to false skip this
			// label.
			invalidateValue( pc, label );
		}
		return result;
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}

	public void setLabel( String label ) {
		this.label = label;
	}

	/**
	 * Returns true for null, empty and whitespace-only strings.
	 */
	protected boolean isValueBlank( String value ) {
		if ( value == null ) {
			return true;
		} else {
			return value.trim().isEmpty();
		}
	}

	/**
	 * A null inherited scope means the default-scope check. Example: with validateAlways false and
	 * the label already invalidated, this returns false and validation is skipped.
	 */
	protected boolean validationNeeded( PseudonimizationRecordContext pc ) {
		if ( scope == null ) {
			return this.validateAlways || pc.isValueValid( label );
		} else {
			return this.validateAlways || pc.isValueValid( label, scope );
		}
	}

	/**
	 * Builds the error from the configured fields and echoes the offending value.
	 */
	protected ValidationDescription createError( String value, String sourceRef, String additionalSourceRef ) {
		return factory.create( code, fieldName, errorMessage, value,sourceRef, fatal, additionalSourceRef );
	}

	public void setCode( int code ) {
		this.code = code;
	}

	public void setFieldName( String fieldName ) {
		this.fieldName = fieldName;
	}

	public void setErrorMessage( String errorMessage ) {
		this.errorMessage = errorMessage;
	}

	public void setFatal( boolean fatal ) {
		this.fatal = fatal;
	}

	@Override
	public String toString() {
		// A subclass named X with label L and code 3 prints as "X: L, 3".
		return this.getClass().getSimpleName() + ": " + label +", "+ code;
	}

	@Override
	public void setValidationDescriptionFactory( ValidationDescriptionFactory factory ) {
		this.factory = factory;		
	}

	public void setValidateAlways( boolean validateAlways ) {
		this.validateAlways = validateAlways;
	}

	public void setFieldCompare( FieldCompare fieldCompare ) {
		this.fieldCompare = fieldCompare;
	}

}
