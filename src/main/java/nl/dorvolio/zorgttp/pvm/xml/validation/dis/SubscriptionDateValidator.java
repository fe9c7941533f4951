package nl.dorvolio.zorgttp.pvm.xml.validation.dis;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates subscriptionDate element rules (year and month, yyyyMM, not in the future)<br>
 * 
 * Must be used as single-value-validator in the chain.
 * 
 */
public class SubscriptionDateValidator extends SingleValueValidator {
	
	private static final String DATE_FORMAT = "yyyyMMdd";
	/**
	 * Accepts yyyyMM with a year from 1900 to 2999 and a month from 01 to 12, for example
	 * "201403".
	 */
	private static final String DATE_VALID_PATTERN = "(19|2\\d)\\d{2}(01|02|03|04|05|06|07|08|09|10|11|12)";
	private static final Pattern pattern = Pattern.compile(DATE_VALID_PATTERN);

	/**
	 * SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
	 */
	private static final ThreadLocal<DateFormat> dateFormatKeeper = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat(DATE_FORMAT);
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * nl.zorgttp.pseudonym.hash.std.SingleValueValidator#validateValue(java
	 * .lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	protected ValidationDescription validateValue(final String value,
			final String sourceRef, final String additionalSourceRef) {
		if (StringUtils.isBlank(value)) {
			// allow empty field
			if (StringUtils.length(value) <= 6) {
				return null;
			} else {
				// more than 6 spaces means invalid
				return createError(value, sourceRef, additionalSourceRef);
			}
		}
		final Matcher matcher = pattern.matcher(value);
		if(!matcher.matches()){
			// not matching pattern: invalid
			return createError(value, sourceRef, additionalSourceRef);
		}

		// parse date as the first day of the month
		final DateFormat dateFormat = dateFormatKeeper.get();
		Date valueDate;
		try {
			// Appending "01" gives the first day of the month, so the current month is not in the
			// future: "201403" becomes 1 March 2014.
			valueDate = dateFormat.parse(value+"01");
		} catch (final ParseException e) {
			// cannot/should not happen?
			return createError(value, sourceRef, additionalSourceRef);
		}
		final Date now = new Date();
		if (valueDate.after(now)) {
			// date in future: invalid
			return createError(value, sourceRef, additionalSourceRef);
		}

		// it's valid
		return null;
	}
}
