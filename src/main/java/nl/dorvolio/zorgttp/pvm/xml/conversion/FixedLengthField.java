package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;

/**
 * Stores information about the name and length of a field in the fixed lenght
 * input file
 */

public class FixedLengthField implements BeanNameAware {
	/**
	 * Logger is only used for the one-time warning about the older requiredNumberofChars property.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FixedLengthField.class);

	/**
	 * Static, so the warning appears once per class loader, not once per field bean.
	 */
	private static boolean loggedWarning = false;

	private String tag; // tag naam in XML

	private int length;

	private boolean ignore;

	private boolean cdata;

	private boolean trim;

	private boolean pseudonym;

	/**
	 * Protected and defaulting to false; only read and written through isBlank and setBlank here.
	 */
	protected boolean blank = false;

	/**
	 * Zero by default; setRequiredNumberofChars also writes this value.
	 */
	private int charactersToKeep = 0;

	/**
	 * Defaults to keeping the leftmost characters when no direction is configured.
	 */
	private BlankDirection keepDirection = BlankDirection.KEEP_LEFTMOST;

	/**
	 * Filled in by Spring through BeanNameAware, so it stays null when the field is built by hand.
	 */
	private String beanName;

	private String processOnlyRegExp;

	/**
	 * Extra XML attributes for pseudonym output; may stay null, which ParsedField treats as none.
	 */
	private Map<String, String> attributes;

	public FixedLengthField() {
		super();
	}

	public FixedLengthField(String tag, int length) {
		// Defaults to a field that is kept, not CDATA and not trimmed.
		this(tag, length, false);
	}

	public FixedLengthField(String tag, int length, boolean ignore) {
		this(tag, length, ignore, false, false);
	}

	/*
	 * 
	 * Constructor with all parameters
	 */
	public FixedLengthField(String tag, int length, boolean ignore, boolean cdata, boolean trim) {
		super();
		this.tag = tag;
		this.length = length;
		this.ignore = ignore;
		this.cdata = cdata;
		this.trim = trim;
	}

	/*
	 * 
	 * Getter for tag name
	 */
	public String getTag() {
		return tag;
	}

	/*
	 * 
	 * Setter for tag name
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/*
	 * 
	 * Getter for length of the field
	 */
	public int getLength() {
		return length;
	}

	/*
	 * 
	 * Setter for length property of the field
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/*
	 * 
	 * Getter for boolean value indicating if the field must be written as CDATA
	 */
	public boolean isCdata() {
		return cdata;
	}

	/*
	 * 
	 * Setter for CDATA property of the field
	 */
	public void setCdata(boolean cdata) {
		this.cdata = cdata;
	}

	/*
	 * 
	 * Getter for trim property of the field
	 */
	public boolean isTrim() {
		return trim;
	}

	/*
	 * 
	 * Setter trim property of the field
	 */
	public void setTrim(boolean trim) {
		this.trim = trim;
	}

	/*
	 * 
	 * Getter for the ignore property of the field
	 */
	public boolean isIgnore() {
		return ignore;
	}

	/*
	 * 
	 * Setter for the ignore property of the field
	 */
	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	/*
	 * 
	 * Getter for pseudonym property of the field
	 */
	public boolean isPseudonym() {
		return pseudonym;
	}

	/*
	 * 
	 * Setter for the pseudonym property of the field
	 */
	public void setPseudonym(boolean pseudonym) {
		this.pseudonym = pseudonym;
	}

	/*
	 * 
	 * Getter for processOnlyRegExp property of the field
	 */
	public String getProcessOnlyRegExp() {
		return processOnlyRegExp;
	}

	/*
	 * 
	 * Setter for the processOnlyRegExp property of the field
	 */
	public void setProcessOnlyRegExp(String processOnlyRegExp) {
		this.processOnlyRegExp = processOnlyRegExp;
	}

	/*
	 * Older configuration property; warns once and delegates to
	 * setCharactersToKeep.
	 */
	public void setRequiredNumberofChars(int requiredNumberofChars) {
		// The check-then-set is unsynchronised, so concurrent first calls may log the warning more
		// than once.
		if (!loggedWarning) {
			LOGGER.warn("This configuration uses the deprecated property: requiredNumberofChars. " 
			+ "Use charactersToKeep in combination with keepDirection instead.");
			loggedWarning = true;
		}
		// Only the count carries over; keepDirection keeps its own value.
		setCharactersToKeep(requiredNumberofChars);
	}

	public boolean isBlank() {
		return blank;
	}

	public void setBlank(boolean blank) {
		this.blank = blank;
	}

	public int getCharactersToKeep() {
		return charactersToKeep;
	}

	public void setCharactersToKeep(int charactersToKeep) {
		this.charactersToKeep = charactersToKeep;
	}

	@Override
	public void setBeanName(String beanName) {
		this.beanName = beanName;

	}

	public String getBeanName() {
		return beanName;
	}

	public BlankDirection getKeepDirection() {
		return keepDirection;
	}

	public void setKeepDirection(BlankDirection keepDirection) {
		this.keepDirection = keepDirection;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}
}
