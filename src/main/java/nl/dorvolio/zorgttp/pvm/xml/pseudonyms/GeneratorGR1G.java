/*
 * Builds a type "G" pseudonym with prefix "GR" from a postal code and a name, each read from the
 * record under a label that can be configured. getBasis passes the record to the inherited basis
 * builder through RedirectedContext. RedirectedContext serves the name from the nameLabel value
 * and reports gender as absent. It also makes the birthdate look provided and valid, while its
 * date getters return null or throw instead of giving a date. The normalized postal code is then
 * put in front of the inherited name part. The mandatory and validity checks extend the parent's
 * checks with the postal-code label.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

public class GeneratorGR1G extends BaseGeneratorNGGV implements PseudonymGenerator {

	/**
	 * Only RedirectedContext reads this field, and it reads it at call time, so a later
	 * setNameLabel call changes which record value acts as the name in the basis.
	 */
	private String nameLabel = "built-in:name";
	/**
	 * Shared by getZipCodeNormalized, areMandatoryFieldsProvided and areRequiredFieldsValid, so
	 * changing it moves all three together.
	 */
	private String postalCodeLabel = "built-in:postalCode";

	public GeneratorGR1G() {
		// Calls the superclass setter directly, because this class overrides setIncludeInitials to
		// throw, so an unqualified call here would fail construction.
		super.setIncludeInitials(false);
		setType("G");
		setPrefix("GR");
	}

	/**
	 * Returns null when either part is missing, so no basis is produced without both a postal code
	 * and a name part.
	 */
	protected String getBasis(PseudonimizationRecordContext pc) {
		// The wrapper makes the inherited logic take the name from nameLabel and use the fixed
		// birthdate handling instead of the record's own fields.
		String nameBasis = super.getBasis(new RedirectedContext(pc));
		String zipCode = getZipCodeNormalized(pc);
		if (nameBasis != null && zipCode != null) {
			return zipCode + nameBasis;
		}
		return null;
	}

	/**
	 * Trims the code, removes all inner whitespace and upper-cases it, then right-justifies it to
	 * 8 positions; "1234 ab" becomes "1234AB" and then gets two leading spaces. Returns null when
	 * the label has no value.
	 */
	protected String getZipCodeNormalized(PseudonimizationRecordContext pc) {
		String postalCode = pc.getValue(postalCodeLabel);
		return postalCode == null ? null : formulas.rJust(postalCode.trim().replaceAll("\\s+", "").toUpperCase(),8);
	}

	@Override
	public boolean areMandatoryFieldsProvided(PseudonimizationRecordContext pc) {
		// The parent check gets pc itself, not RedirectedContext, so it judges the record's own
		// fields; the postal code under postalCodeLabel must also be present.
		return super.areMandatoryFieldsProvided(pc) 
				&& pc.isValueProvided(postalCodeLabel);
	}

	@Override
	public boolean areRequiredFieldsValid(PseudonimizationRecordContext pc, PseudonimizationScope currentScope) {
		// As with the mandatory check, the parent check sees the unwrapped record, and the postal
		// code must also be valid in the given scope.
		return super.areRequiredFieldsValid(pc, currentScope)
				&& pc.isValueValid(postalCodeLabel, currentScope);
	}

	@Override
	public String alternateBirthdateHandling(PseudonimizationRecordContext pc) {
		// Eight characters, the same width as the postal-code part, used in place of a birthdate.
		return "XXXXXXXX";
	}
	
	public void setPostalCodeLabel(String postalCodeLabel) {
		this.postalCodeLabel = postalCodeLabel;
	}
	
	public void setNameLabel(String nameLabel) {
		this.nameLabel = nameLabel;
	}

	@Override
	public void setIncludeInitials(boolean includeInitials) {
		// Blocks any later attempt, such as from configuration, to turn initials on; only the
		// constructor sets this flag, through super.
		throw new IllegalStateException ("GeneratorGR1G does not want you to include intials");
	}

	/**
	 * Non-static so it can read the enclosing generator's nameLabel. Most calls go straight to the
	 * wrapped record; only the name, birthdate and gender members are redirected or fixed.
	 */
	private class RedirectedContext implements 	PseudonimizationRecordContext {
		
		PseudonimizationRecordContext wrapped;
		
		public RedirectedContext(PseudonimizationRecordContext source) {
			wrapped = source;
		}

		@Override
		public boolean isNameProvided() { return wrapped.isValueProvided(nameLabel);	}
		@Override
		public boolean isNameValid(PseudonimizationScope scope) {return wrapped.isValueValid(nameLabel, scope);}
		@Override
		public String getName() {return wrapped.getValue(nameLabel);}

		@Override
		public boolean isBirthdateProvided() {return true;}
		@Override
		public boolean isBirthdateValid(PseudonimizationScope scope) {return true;}

		@Override
		public boolean isGenderProvided() {return false;}
		@Override
		public String getGender() {return null;}
		@Override
		public boolean isGenderValid(PseudonimizationScope scope) {return true;}

		@Override
		public Date getBirthdateAsUtilDate() throws ParseException {	
			// Both date conversions fail at offset 0 and never yield a date.
			throw new ParseException("We want the alternateHandling",0);
		}
		@Override
		public LocalDate getBirthdateAsDate() throws DateTimeParseException {	
			throw new DateTimeParseException("We want the alternateHandling","",0);
		}
		@Override
		public LocalDate getValueAsDate(String optionalFixedPattern, String label, String dateFieldLabel) throws DateTimeParseException {
			return wrapped.getValueAsDate(optionalFixedPattern, label, dateFieldLabel);			
		}

		@Override
		public void setGender(String gender) { wrapped.setGender(gender); }
		
		@Override
		public void invalidateGender(PseudonimizationScope scope) {wrapped.invalidateGender(scope);}

		@Override
		public void setName(String name) {wrapped.setName(name);}

		@Override
		public void invalidateName(PseudonimizationScope scope) {wrapped.invalidateName(scope);}

		@Override
		public boolean isFirstnameValid(PseudonimizationScope scope) {return wrapped.isFirstnameValid(scope);}

		@Override
		public boolean isFirstnameProvided() {return wrapped.isFirstnameProvided();	}

		@Override
		public String getFirstname() {return wrapped.getFirstname();}

		@Override
		public void setFirstname(String firstname) {wrapped.setFirstname(firstname);}

		@Override
		public void invalidateFirstname(PseudonimizationScope scope) {wrapped.invalidateFirstname(scope);}

		@Override
		public void setSourceRef(String ref) {wrapped.setSourceRef(ref);}

		@Override
		public String getSourceRef() {return wrapped.getSourceRef();}

		@Override
		public void setAdditionalSourceRefLabel(String additionalSourceRefLabel) {wrapped.setAdditionalSourceRefLabel(additionalSourceRefLabel);}

		@Override
		public String getAdditionalSourceRef() {return wrapped.getAdditionalSourceRef();	}

		@Override
		public String getPseudonymLineID() {return wrapped.getPseudonymLineID();}

		@Override
		public void setPseudonymLineID(String id) {wrapped.setPseudonymLineID(id);}
		
		@Override
		public Map<String, String> getLabeledValues() { return wrapped.getLabeledValues();}

		public String getType() { return wrapped.getType(); }
		public void setType(String value) { wrapped.setType(value); }
		public boolean isValueValid(String label, PseudonimizationScope scope) {return wrapped.isValueValid(label, scope);}
		public boolean isValueValid(String label) {return wrapped.isValueValid(label);}
		public boolean isValueProvided(String label) {return wrapped.isValueProvided(label);}
		public void invalidateValue(String label, PseudonimizationScope scope) {wrapped.invalidateValue(label, scope);}
		public void invalidateValue(String label) {wrapped.invalidateValue(label);}
		public boolean isBSNValid(PseudonimizationScope scope) {return wrapped.isBSNValid(scope);}
		public boolean isBSNProvided() {return wrapped.isBSNProvided();}
		public String getBSN() {return wrapped.getBSN();}
		/**
		 * Birthdate reads give null, and birthdate writes and invalidation do nothing, so they
		 * never reach the wrapped record.
		 */
		public String getBirthdate() {return null;}
		public void setBirthdate(String formattedDate) {}
		public void setBSN(String bsn) {wrapped.setBSN(bsn);}
		public void invalidateBSN(PseudonimizationScope scope) {wrapped.invalidateBSN(scope);}
		public void invalidateBirthdate(PseudonimizationScope scope) {}
		public boolean isInitialsValid(PseudonimizationScope scope) {return wrapped.isInitialsValid(scope);}
		public boolean isInitialsProvided() {return wrapped.isInitialsProvided();}
		public String getInitials() {return wrapped.getInitials();}
		public void setInitials(String initials) {wrapped.setInitials(initials);}
		public void invalidateInitials(PseudonimizationScope scope) {wrapped.invalidateInitials(scope);}
		/**
		 * Generic label access is passed through unchanged, so values under nameLabel and
		 * postalCodeLabel stay readable through the wrapper.
		 */
		public String getValue(String label) {return wrapped.getValue(label);}
		public void setValue(String label, String value) {wrapped.setValue(label, value);}
	}
}
