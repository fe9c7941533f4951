package nl.welmeno.zorgttp.pvm.xml.conversion;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalField;
import java.time.temporal.UnsupportedTemporalTypeException;

import nl.welmeno.zorgttp.pvm.xml.route.iqvia.MaskDateTime;

/**
 * Tool for extracting the week number from a String-representation of a date,
 * if that makes sense, or an empty {@code String} otherwise. Note
 * the unit type of the returned {@code int} value.
 */
public class WeekNumberCalculator implements MaskDateTime.MaskingOption {

	/**
	 * ISO weeks start on Monday and week 1 holds the first Thursday, so 1-1-2021 falls in week 53
	 * of the previous week-based year.
	 */
	private TemporalField week = IsoFields.WEEK_OF_WEEK_BASED_YEAR;

	/**
	 * Single d and M accept one- or two-digit days and months, so both 5-3-2020 and 05-03-2020
	 * parse.
	 */
	private String pattern = "d-M-yyyy";

	@Override
	public MaskDateTime.MaskedDateTime mask(String date, String pattern, String time, String seed) {
		// The masked result carries an empty date part; only the week number survives, and it is
		// empty when parsing fails.
		return new MaskDateTime.MaskedDateTime("", weekNumberAsString(date, pattern));
	}

	/**
	 * Calculate the week number.
	 * 
	 * @param dateAsString a String representation of a date
	 * @param pattern the format used to parse the date
	 * @return the week number in a String, or an empty String in case anything goes wrong
	 */
	public String weekNumberAsString(String dateAsString, String pattern) {
		try {
			// Any runtime failure, including a null date or pattern, becomes an empty string.
			return String.valueOf(compute(dateAsString, pattern));
		} catch (RuntimeException rte) {
			return "";
		}
	}

	/**
	 * Calculate the week number.
	 * 
	 * @param dateAsString a String representation of a date (see default pattern)
	 * @return the week number in a String, or an empty String in case anything goes wrong
	 */
	public String weekNumberAsString(String dateAsString) {
		return weekNumberAsString(dateAsString, pattern);
	}


	/**
	 * Calculate the week number.
	 * 
	 * @param dateAsString a String representation of a date (see default pattern)
	 * @return the week number
	 */
	public int compute(String dateAsString) {
		return compute(dateAsString, pattern);
	}

	
	/**
	 * Calculate the week number.
	 * 
	 * @param dateAsString a String representation of a date
	 * @param pattern the format used to parse the date
	 * @return the week number
	 */
	public int compute(String dateAsString, String pattern)
			throws ArithmeticException, DateTimeException, DateTimeParseException {
		// LocalDate.from fails with DateTimeException when the pattern does not yield a full date,
		// such as one lacking a year.
		return compute (LocalDate.from(DateTimeFormatter.ofPattern(pattern).parse(dateAsString)),
				week);
	}
	

	private int compute(LocalDate date, TemporalField field)
			throws ArithmeticException, DateTimeException, UnsupportedTemporalTypeException   {
		// A field LocalDate does not support, such as a time field, throws
		// UnsupportedTemporalTypeException.
		return date.get(field); 
	}

	
	/**
	 * Format to use to parse the date Strings. The default value
	 * is {@code "d-M-yyyy"}.
	 * @param pattern the pattern to use when parsing dates
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	

	/**
	 * Initializes the week field interpretation in calculating the week. The default 
	 * value is {@link IsoFields#WEEK_OF_WEEK_BASED_YEAR}.
	 * @param weekField the field used to obtain the week number
	 */
	public void setWeekFields(TemporalField weekField) {
		this.week = weekField;
	}
}
