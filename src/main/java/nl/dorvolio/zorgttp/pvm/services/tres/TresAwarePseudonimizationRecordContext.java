/*
 * Wraps a DefaultPseudonimizationRecordContext, passes most calls straight through to it, and adds
 * lazy TRES decryption of labeled values. Setting a non-empty value under a label that matches
 * tresLabelMatchExpression raises the requiresDecryption flag. The next getValue or
 * getLabeledValues then runs startDecryption. That method gathers the matching non-empty values,
 * checks each against mustMatchRegex, sends them in one callTres batch and writes the returned
 * values back under their labels. A failure from the TRES call is stored instead of thrown.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.PseudonymType;
import nl.zorgttp.core.util.http.HttpProxyClient;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Labels are decrypted by TRES only prior to the first {@link #getValue(String)} or {@link #getLabeledValues()} and only when they match
 *
 * <ul>
 * <li>
 * {@link #tresLabelMatchExpression}, and
 * </li>
 * <li>
 * there is a non-empty value for that label {@link #setValue(String, String)}
 * </li>
 * </ul>
 * An outright (TRES) Exception thrown upon decryption is thrown again only when the value of {@link #MAGIC_TRES_EXCEPTION_LABEL} is read
 *
 */
class TresAwarePseudonimizationRecordContext implements PseudonimizationRecordContext {
	/**
	 * Reading this label through getValue rethrows the stored TRES failure wrapped in a
	 * RuntimeException; when no failure is stored it returns whatever the inner context holds for
	 * it.
	 */
	public final String MAGIC_TRES_EXCEPTION_LABEL = "magic:tresException";

	/**
	 * Volatile so a flag raised by setValue on one thread is visible to a reader on another;
	 * startDecryption clears it before doing any work.
	 */
	private volatile boolean requiresDecryption = false;
	/**
	 * Inner context whose getValue first runs any pending decryption and handles the magic
	 * exception label; every delegating method in this class reads through it.
	 */
	private final DefaultPseudonimizationRecordContext context = new DefaultPseudonimizationRecordContext() {
		@Override
		public String getValue(String label) {
			startDecryption();
			if (MAGIC_TRES_EXCEPTION_LABEL.equals(label)) {
				throwRuntimeException(thrownByTresCall);
			}
			return super.getValue(label);
		}
	};
	/**
	 * String.matches needs a full match, so the trailing .* accepts any label that starts with
	 * tres:, for example tres:bsn.
	 */
	private String tresLabelMatchExpression = "^tres:.*";
	private TresCredentialsBean tresCredentials;
	private HttpProxyClient httpProxyClientFactory;
	private Exception thrownByTresCall;
	private String mustMatchRegex = TresRecordContextFactory.DEFAULT_TRES_STRING_PATTERN; // null disables the input check
	/**
	 * When true, values rejected by validate are simply not sent to TRES; when false, the first
	 * rejection aborts decryption with UnacceptableTRESInputException.
	 */
	private boolean transparent = true;

	/**
	 * Synchronized, so concurrent readers of one record wait for a single decryption instead of
	 * each calling TRES.
	 */
	private synchronized void startDecryption() {
		if (!requiresDecryption) {
			return;
		}
		// Cleared before any work, so a rejected input or a failed call is not retried on later
		// reads unless a new matching setValue raises the flag again.
		requiresDecryption = false;

		Map<String, String> tresInput = new LinkedHashMap<>();

		// Copied so both loops walk a fixed snapshot of the labels while context.setValue writes
		// into the inner context.
		Collection<String> labels = new LinkedList<>(context.getLabeledValues().keySet());

		for (String label: labels) {
			// Example: tres:bsn with a non-empty value that matches mustMatchRegex is sent;
			// tres:bsn with an empty value, or a label named bsn, is skipped.
			if (label.matches(tresLabelMatchExpression) && StringUtils.isNotEmpty(context.getValue(label))) {
				try {
					tresInput.put(label, validate(context.getValue(label), mustMatchRegex)); // re-enters startDecryption(), which returns at once since requiresDecryption is cleared
				} catch (UnacceptableTRESInputException inputExc) {
					if (!transparent) {
						throw inputExc;
					}
				}
			}
		}

		// TRES is called once per decryption, even when tresInput is empty.
		TresDecryption tres = callTres(tresInput, tresCredentials);

		// The failure is kept for MAGIC_TRES_EXCEPTION_LABEL and getThrownByTresCall instead of
		// being thrown here.
		thrownByTresCall = tres.exception;

		Map<String, String> tresOutput = tres.getResult();

		// Only labels present in the TRES output are overwritten; the others keep the values set
		// before decryption.
		for (String label: labels) {
			if (tresOutput.containsKey(label)) {
				context.setValue(label, tresOutput.get(label));
			}
		}
	}

	/**
	 * @return value, unchanged
	 * @throws UnacceptableTRESInputException when mustMatchRegex is set and value does not match it
	 */
	protected String validate(String value, String mustMatchRegex) {
		// With a null regex every value passes unchanged.
		if (mustMatchRegex != null && !value.matches(mustMatchRegex)) {
			throw new UnacceptableTRESInputException();
		}
		return value;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public static class UnacceptableTRESInputException
	extends RuntimeException {
		UnacceptableTRESInputException() {
			super("Unacceptable TRES input for decryption");
		}
	}

	/**
	 * Protected, so a subclass can substitute the TresDecryption it returns.
	 */
	protected TresDecryption callTres(Map<String, String> tresInput, TresCredentialsBean tresCredentials) {
		return new TresDecryption(tresInput, tresCredentials, httpProxyClientFactory);
	}

	@Override
	public String getValue(String label) {
		// Goes through the inner override, so reading any label first runs a pending decryption.
		return context.getValue(label);
	}

	@Override
	public void setValue(String label, String value) {
		// A null or empty value does not mark the record, so setting a tres: label to an empty
		// string does not by itself cause a TRES call; the value is stored either way.
		if (value != null && !value.isEmpty()) {
			markNonEmptyLabelForTres(label);
		}
		context.setValue(label, value);
	}

	private void markNonEmptyLabelForTres(String label) {
		if (label.matches(tresLabelMatchExpression)) {
			requiresDecryption = true;
		}
	}

	/**
	 * Does nothing for null, so reading the magic label without a stored failure returns normally;
	 * otherwise the message falls back to Calling TRES failed when the cause has none.
	 */
	protected void throwRuntimeException(Exception e) throws RuntimeException {
		if (e != null) {
			throw new RuntimeException(Objects.toString(e.getMessage(), "Calling TRES failed"), e);
		}
	}

	@Override
	public boolean isValueValid(String label, PseudonimizationScope scope) {
		return context.isValueValid(label, scope);
	}

	@Override
	public boolean isValueValid(String label) {
		return context.isValueValid(label);
	}

	@Override
	public boolean isValueProvided(String label) {
		return context.isValueProvided(label);
	}

	@Override
	public void invalidateValue(String label, PseudonimizationScope scope) {
		context.invalidateValue(label, scope);
	}

	@Override
	public boolean isBSNValid(PseudonimizationScope scope) {
		return context.isBSNValid(scope);
	}

	@Override
	public boolean isBSNProvided() {
		return context.isBSNProvided();
	}

	@Override
	public String getBSN() {
		return context.getBSN();
	}

	@Override
	public void setBSN(String bsn) {
		context.setBSN(bsn);
	}

	@Override
	public String getSourceRef() {
		return context.getSourceRef();
	}

	@Override
	public void setSourceRef(String ref) {
		context.setSourceRef(ref);
	}

	@Override
	public void setPseudonymLineID(String id) {
		context.setPseudonymLineID(id);
	}

	@Override
	public String getPseudonymLineID() {
		return context.getPseudonymLineID();
	}

	public String getBirthdate() {
		return context.getBirthdate();
	}

	@Override
	public Date getBirthdateAsUtilDate() throws ParseException {
		return context.getBirthdateAsUtilDate();
	}

	@Override
	public LocalDate getBirthdateAsDate() throws DateTimeParseException {
		return context.getBirthdateAsDate();
	}

	@Override
	public LocalDate getValueAsDate(String optionalFixedPattern, String label, String dateFieldLabel)
			throws DateTimeParseException {
		return context.getValueAsDate(optionalFixedPattern, label, dateFieldLabel);
	}

	@Override
	public String getType() {
		return context.getType();
	}

	@Override
	public void invalidateBirthdate(PseudonimizationScope scope) {
		context.invalidateBirthdate(scope);
	}

	@Override
	public void invalidateBSN(PseudonimizationScope scope) {
		context.invalidateBSN(scope);
	}

	@Override
	public boolean isBirthdateValid(PseudonimizationScope scope) {
		return context.isBirthdateValid(scope);
	}

	@Override
	public boolean isBirthdateProvided() {
		return context.isBirthdateProvided();
	}

	public void setBirthdate(String birthDate) {
		context.setBirthdate(birthDate);
	}

	@Override
	public void setType(String type) {
		context.setType(type);
	}

	@Override
	public void setBirthDatePattern(String birthDatePattern) {
		context.setBirthDatePattern(birthDatePattern);
	}

	@Override
	public String getGender() {
		return context.getGender();
	}

	@Override
	public String getInitials() {
		return context.getInitials();
	}

	@Override
	public void invalidateGender(PseudonimizationScope scope) {
		context.invalidateGender(scope);
	}

	@Override
	public void invalidateInitials(PseudonimizationScope scope) {
		context.invalidateInitials(scope);
	}

	@Override
	public boolean isGenderProvided() {
		return context.isGenderProvided();
	}

	@Override
	public boolean isGenderValid(PseudonimizationScope scope) {
		return context.isGenderValid(scope);
	}

	@Override
	public boolean isInitialsProvided() {
		return context.isInitialsProvided();
	}

	@Override
	public boolean isInitialsValid(PseudonimizationScope scope) {
		return context.isInitialsValid(scope);
	}

	@Override
	public void setGender(String gender) {
		context.setGender(gender);
	}

	@Override
	public void setInitials(String initials) {
		context.setInitials(initials);
	}

	@Override
	public String getFirstname() {
		return context.getFirstname();
	}

	@Override
	public void invalidateFirstname(PseudonimizationScope scope) {
		context.invalidateFirstname(scope);
	}

	@Override
	public boolean isFirstnameProvided() {
		return context.isFirstnameProvided();
	}

	@Override
	public boolean isFirstnameValid(PseudonimizationScope scope) {
		return context.isFirstnameValid(scope);
	}

	@Override
	public void setFirstname(String firstname) {
		context.setFirstname(firstname);
	}

	@Override
	public void invalidateName(PseudonimizationScope scope) {
		context.invalidateName(scope);
	}

	@Override
	public boolean isNameProvided() {
		return context.isNameProvided();
	}

	@Override
	public boolean isNameValid(PseudonimizationScope scope) {
		return context.isNameValid(scope);
	}

	@Override
	public void setName(String name) {
		context.setName(name);
	}

	@Override
	public String getName() {
		return context.getName();
	}

	@Override
	public void invalidateValue(String label) {
		context.invalidateValue(label);
	}

	public void setLenientDateParsing(boolean lenientDateParsing) {
		context.setLenientDateParsing(lenientDateParsing);
	}

	public boolean isLenientDateParsing() {
		return context.isLenientDateParsing();
	}

	@Override
	public Map<String, String> getLabeledValues() {
		// Decrypts first, so the returned map holds the TRES output for matched labels.
		startDecryption();
		return context.getLabeledValues();
	}

	@Override
	public void setAdditionalSourceRefLabel(String additionalSourceRefLabel) {
		context.setAdditionalSourceRefLabel(additionalSourceRefLabel);
	}

	@Override
	public String getAdditionalSourceRef() {
		return context.getAdditionalSourceRef();
	}

	public void setTresLabelMatchExpression(String tresLabelMatchExpression) {
		this.tresLabelMatchExpression = tresLabelMatchExpression;
	}

	public void setTresCredentials(TresCredentialsBean tresCredentials) {
		this.tresCredentials = tresCredentials;
	}

	public void setHttpProxyClientFactory(HttpProxyClient httpProxyClientFactory) {
		this.httpProxyClientFactory = httpProxyClientFactory;
	}

	/**
	 * Null until a decryption has run.
	 */
	public Exception getThrownByTresCall() {
		return thrownByTresCall;
	}

	public void setMustMatchRegex(String mustMatchRegex) {
		this.mustMatchRegex = mustMatchRegex;
	}

	@Override
	public void disablePseudonymType(PseudonymType type) {
		context.disablePseudonymType(type);
	}

	@Override
	public boolean isPseudonymTypeEnabled(PseudonymType type) {
		return context.isPseudonymTypeEnabled(type);
	}
}
