package nl.welmeno.zorgttp.pvm.xml.conversion;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

/**
 * Tool for carrying out calculations with dates that have a standard easy-to-get (string) representation,
 * using the {@code java.time} API. When a date can not be parsed, the plain methods throw an exception,
 * while the &quot;safe&quot; methods return a given placeholder instead.
 */
public class DateToDaysAndMonthsCalculator {

	/**
	 * STRICT resolving rejects impossible dates such as 31-4-2020 instead of adjusting them to the
	 * last valid day; a pattern with "yyyy" relies on the ERA default added in
	 * getDateTimeFormatter to resolve under this style.
	 */
	private ResolverStyle resolverStyle = ResolverStyle.STRICT;


	/**
	 * Calculate the number of days between two dates, if the current date ({@code date2}) is later than the earlier date ({@code date}).
	 * @param format a string that represents a format in which both date strings are written
	 * @param date1 the earlier date, which should be earlier than date2 
	 * @param date2 the later date, written in {@code format}
	 * @return the number of days that have passed between the first date and the second date
	 */
	public int daysBetween(String format, String date1, String date2) {
		// The cast truncates a long difference to int; date spans that fit in a LocalDate stay
		// well inside int range for days.
		return (int)unitsBetween(ChronoUnit.DAYS, format, date1, format, date2);
	}


	/**
	 * Calculate the number of days between two dates, if the 
	 * current date ({@code date2}) is later than the earlier date ({@code date}). Any kind of error results in
	 * a predetermined String being returned.
	 * @param format a string that represents a format in which both date strings are written
	 * @param date1 the earlier date, which should be earlier than date2 
	 * @param date2 the later date, written in {@code format}
	 * @param placeholderInCaseOfNegativeOrError the String returned in case anything goes wrong, or the result is negative
	 * @return the number of days that have passed. In all other cases, {@code placeholderInCaseOfNegativeOrError}
	 * is returned instead.
	 */
	public String daysBetweenSafe(String format, String date1, String date2, String placeholderInCaseOfNegativeOrError) {
		try {
			// The difference is computed twice, parsing both strings each time; a negative result
			// is replaced by the placeholder, so the string never starts with a minus sign.
			return String.valueOf(daysBetween(format, date1, date2) < 0 ? placeholderInCaseOfNegativeOrError : daysBetween(format, date1, date2));
		} catch (Exception e) {
			// Any exception, including a null format or date, is turned into the placeholder
			// rather than propagated.
			return placeholderInCaseOfNegativeOrError;
		}
	}


	/**
	 * Calculate the number of months passed between two dates. Note: this means &quot;complete&quot;
	 * months, so the number of month differs when the day after the first date and the day before
	 * the second date in their specific relation to the end of the earlier month.
	 * @param format1 the format in which {@code date1} is provided
	 * @param date1 the earlier date, which should be earlier than date2 
	 * @param format2 the format in which date2 was provided, which can be different from the format
	 * used in {@code date1}
	 * @param date2 the later date, written in {@code format2}
	 * @return the number of complete months that have passed between the first date and the second date
	 */
	public int monthsBetween(String format1, String date1, String format2, String date2) {
		// Months count only complete months: from 31-1 to 28-2 of the same year gives 0, from 31-1
		// to 31-3 gives 2.
		return (int)unitsBetween(ChronoUnit.MONTHS, format1, date1, format2, date2);
	}


	/**
	 * Calculate the number of months passed between two dates. Note: this means &quot;complete&quot;
	 * months, so the number of month differs when the day after the first date and the day before
	 * the second date in their specific relation to the end of the earlier month. Any kind of error or
	 * negative number results in a predetermined String being returned.
	 * @param format1 the format in which {@code date1} is provided
	 * @param date1 the earlier date, which should be earlier than date2
	 * @param format2 the format in which date2 was provided, which can be different from the format
	 * used in {@code date1}
	 * @param date2 the later date, written in {@code format2}
	 * @param placeholderInCaseOfNegativeOrError the String returned in case anything goes wrong, or the result is negative
	 * @return the number of complete months that have passed between the first date and the second date, or 
	 * {@code placeholderInCaseOfNegativeOrError}
	 */
	public String monthsBetweenSafe(String format1, String date1, String format2, String date2, String placeholderInCaseOfNegativeOrError) {
		try {
			// As with days, both parses run twice, and a negative month count is swapped for the
			// placeholder.
			return String.valueOf(monthsBetween(format1, date1, format2, date2) < 0 ? placeholderInCaseOfNegativeOrError : monthsBetween(format1, date1, format2, date2));
		} catch (Exception e) {
			return placeholderInCaseOfNegativeOrError;
		}
	}


	/**
	 * Calculate the difference in the indicated units between two dates. Note the &quot;complete&quot;
	 * requirements that come with monthly calculations.
	 * @param unit the required resolution of the difference
	 * @param format1 the format in which {@code date1} is provided
	 * @param date1 the earlier date, which should be earlier than date2 
	 * @param format2 the format in which date2 was provided, which can be different from the format
	 * used in {@code date1}
	 * @param date2 the later date, written in {@code format2}
	 * @return the number of whole units that have passed between first and second date
	 */
	long unitsBetween(ChronoUnit unit, String format1, String date1, String format2, String date2) {
		// Each date gets its own formatter, so the two strings may use different patterns; either
		// parse throws DateTimeParseException on a mismatch.
		DateTimeFormatter dateTimeFormatter = getDateTimeFormatter(format1);
		LocalDate localDate1 = LocalDate.parse(date1, dateTimeFormatter);
		dateTimeFormatter = getDateTimeFormatter(format2);
		LocalDate localDate2 = LocalDate.parse(date2, dateTimeFormatter);
		// ChronoUnit.between yields a negative value when date2 precedes date1, and counts only
		// whole units.
		return unit.between(localDate1, localDate2);
	}


	/**
	 * Helper method for constructing a DateTimeFormatter on-the-fly.
	 * @param format the format for the date (time) string
	 * @return a DateTimeFormatter that is to be used to parse a date (time) String
	 */
	DateTimeFormatter getDateTimeFormatter(String format) {
		// A fresh formatter is built per call, so a changed resolverStyle takes effect on the next
		// parse. Defaulting ERA to 1 (CE) lets "yyyy" (year-of-era) resolve to a proleptic year
		// under STRICT, which otherwise fails without an era field.
		return new DateTimeFormatterBuilder()
				.appendPattern(format)
				.parseDefaulting(ChronoField.ERA, 1)
				.toFormatter()
				.withResolverStyle(resolverStyle);
	}
	

	/**
	 * Initialize the resolution style used in parsing dates (or date-times).
	 * @param resolverStyle the required resolver style
	 * @see ChronoField
	 * @see ResolverStyle
	 */
	public void setResolverStyle(ResolverStyle resolverStyle) {
		// A null style would make withResolverStyle throw on the next formatter build.
		this.resolverStyle = resolverStyle;
	}
}
