/*
 * Checks that a value in each record matches a fragment taken from the name of the file selected
 * in the wizard. beforeFirstRecord extracts the fragment once: the name must match
 * validFilenamePattern, extractionPattern keeps its first group, and the extraction justifiers
 * normalize the result. validateValue runs the record value through its own justifiers and
 * compares it with that fragment; inverse turns the check into requiring a difference.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.zorgttp.pseudonym.hash.justifiers.Justifier;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

public class FilenameFragmentAsReferenceValidator extends SingleValueValidator {

	private WizardState wizardState;
	private String filenameFragment;
	private String validFilenamePattern;
	private String extractionPattern;
	private List<Justifier> justifiers = new ArrayList<>();
	private List<Justifier> extractionJustifiers = new ArrayList<>();
	private boolean inverse = false;


	protected ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef) {
		String expectedFragment = this.getFilenameFragment();
		// Null when no file was selected or its name did not match validFilenamePattern; every
		// record then reports the file name.
		if (expectedFragment == null) {
			return create("Invalid filename: "
					+ (wizardState == null ? "[no state]" : wizardState.getSelectedFile()), 
					value, sourceRef, additionalSourceRef);
		}
		// With inverse false, equal values give true != false and pass; with inverse true, equal
		// values are reported as a mismatch.
		if (justify(this.justifiers, value).equals(expectedFragment) == this.inverse) {
			return create("Mismatch, expected: " + expectedFragment, value, sourceRef, additionalSourceRef);
		}
		return null;
	}

	/**
	 * Applies the justifiers in list order, each to the previous result; an empty list returns the
	 * value unchanged.
	 */
	String justify(List<Justifier> justifiers, String value) {
		String result = value;
		for (Justifier j: justifiers) {
			result =  j.justify(result);
		}
		return result;
	}

	protected String getFilenameFragment() {
		return this.filenameFragment;
	}

	private String extractFromWizardState() {
		if (this.wizardState != null) {
			File selectedFile = this.wizardState.getSelectedFile();
			if (selectedFile != null && selectedFile.getName().matches(this.validFilenamePattern)) {
				return justify(this.extractionJustifiers, extractFragment(this.extractionPattern, selectedFile.getName()));
			}
		}
		return null;
	}

	/**
	 * Replaces each match with group 1. For example, pattern "^(\\d+)_.*$" turns "123_data.xml"
	 * into "123"; a name the pattern does not match is returned unchanged.
	 */
	protected String extractFragment(String pattern, String name) {
		return name.replaceAll(pattern, "$1");
	}

	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}

	public void setValidFilenamePattern(String validFilenamePattern) {
		this.validFilenamePattern = validFilenamePattern;
	}

	public void setExtractionPattern(String extractionPattern) {
		this.extractionPattern = extractionPattern;
	}

	/**
	 * Uses code, fieldName, fatal and factory inherited from SingleValueValidator.
	 */
	public ValidationDescription create(String errorMsg, String value, String sourceRef, String additionalSourceRef) {
		return factory.create(code, this.fieldName, errorMsg, value, sourceRef, fatal, additionalSourceRef);
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		this.filenameFragment = extractFromWizardState();
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}

	public void setJustifiers(List<Justifier> justifiers) {
		this.justifiers = justifiers;
	}

	public void setExtractionJustifiers(List<Justifier> extractionJustifiers) {
		this.extractionJustifiers = extractionJustifiers;
	}

	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}
}
