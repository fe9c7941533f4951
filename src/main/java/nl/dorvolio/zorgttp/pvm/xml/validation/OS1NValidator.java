/*
 * Checks one record's initials or first name, name, birthdate and gender, using checks inherited
 * from the generator parent. For each failing field it marks that field invalid on the record
 * under the inherited scope, and builds a description through the injected factory. All four
 * checks always run, so every bad field is invalidated, but only the first description in check
 * order is returned; null means the record passed. The factory must be set before a failing record
 * reaches validate, because it is dereferenced there.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.GeneratorOS1N;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates PseudonimizationRecordContext according to OS1N rules:<br>
 * 
 * <ul>
 * <li>initials (or first name) must be valid</li>
 * <li>name must be provided and valid</li>
 * <li>birthdate must be provided</li>
 * <li>gender must be valid</li>
 * </ul>
 * Only the first failing rule is returned, but every failing field is
 * invalidated.
 */
public class OS1NValidator extends GeneratorOS1N implements
		PseudonimizationRecordContextValidator {

	private ValidationDescriptionFactory factory;

	/**
	 * All codes default to 0 until their setters are called, so unconfigured failures share code
	 * 0.
	 */
	private int codeInitialsInvalid = 0;
	private int codeGenderInvalid = 0;
	private int codeNameEmpty = 0;
	private int codeNameInvalid = 0;
	private int codeBirthdateMissing = 0;
	private String fieldNameInitials = "INITIALS";
	private String fieldNameGender = "GENDER";
	private String fieldNameBirthdate = "BIRTHDATE";
	private String fieldNameName = "NAME";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * nl.zorgttp.pseudonym.hash.PseudonimizationRecordContextValidator#validate
	 * (nl.zorgttp.pseudonym.hash.PseudonimizationRecordContext)
	 */
	@Override
	public ValidationDescription validate(final PseudonimizationRecordContext pc) {
		// Collects one description per failing check in the order initials, name, birthdate,
		// gender; this order decides which description validate returns.
		final List<ValidationDescription> descr = new ArrayList<ValidationDescription>();

		if (!isInitialsValid(pc.getInitials(), pc.getFirstname())) {
			pc.invalidateInitials(scope);
			descr.add(factory.create(codeInitialsInvalid, fieldNameInitials,
					"Initials required", pc.getInitials(),
					pc.getSourceRef(), false, pc.getAdditionalSourceRef()));
		}

		if (!isNameValid(pc.getName())) {
			pc.invalidateName(scope);
			// A failed name check splits into two cases: blank (null, empty or whitespace-only)
			// and present but rejected, each with its own code.
			if(StringUtils.isBlank(pc.getName())){
				descr.add(factory.create(codeNameEmpty, fieldNameName,
						"Empty name", pc.getName(),
						pc.getSourceRef(), false, pc.getAdditionalSourceRef()));
			} else {
				descr.add(factory.create(codeNameInvalid, fieldNameName,
						"Invalid name", pc.getName(),
						pc.getSourceRef(), false, pc.getAdditionalSourceRef()));
			}
		}

		if (!pc.isBirthdateProvided()) {
			pc.invalidateBirthdate(scope);
			// The content is null because there is no birthdate value to report.
			descr.add(factory.create(codeBirthdateMissing, fieldNameBirthdate,
					"Birthdate required", null, pc.getSourceRef(), false,
					pc.getAdditionalSourceRef()));
		}

		if (!isGenderValid(pc.getGender())) {
			pc.invalidateGender(scope);
			descr.add(factory.create(codeGenderInvalid, fieldNameGender,
					"Invalid gender", pc.getGender(),
					pc.getSourceRef(), false,
					pc.getAdditionalSourceRef()));
		}

		// Example: a record with a bad name and a bad gender has both fields invalidated, but only
		// the name description is returned. An empty list yields null, meaning valid.
		return descr.size() == 0 ? null : descr.get(0);
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		// This validator has no file-level checks, so both hooks report nothing.
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}

	@Override
	public void setValidationDescriptionFactory(
			final ValidationDescriptionFactory factory) {
		this.factory = factory;

	}

	public void setCodeBirthdateMissing(int codeBirthdateMissing) {
		this.codeBirthdateMissing = codeBirthdateMissing;
	}

	public void setCodeGenderInvalid(int codeGenderInvalid) {
		this.codeGenderInvalid = codeGenderInvalid;
	}

	public void setCodeInitialsInvalid(int codeInitialsInvalid) {
		this.codeInitialsInvalid = codeInitialsInvalid;
	}

	public void setCodeNameInvalid(int codeNameInvalid) {
		this.codeNameInvalid = codeNameInvalid;
	}

	public void setFieldNameInitials(String fieldNameInitials) {
		this.fieldNameInitials = fieldNameInitials;
	}

	public void setFieldNameGender(String fieldNameGender) {
		this.fieldNameGender = fieldNameGender;
	}

	public void setFieldNameBirthdate(String fieldNameBirthdate) {
		this.fieldNameBirthdate = fieldNameBirthdate;
	}

	public void setFieldNameName(String fieldNameName) {
		this.fieldNameName = fieldNameName;
	}

	public void setCodeNameEmpty(int codeNameEmpty) {
		this.codeNameEmpty = codeNameEmpty;
	}
}
