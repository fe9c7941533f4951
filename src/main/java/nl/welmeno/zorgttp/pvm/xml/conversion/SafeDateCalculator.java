package nl.welmeno.zorgttp.pvm.xml.conversion;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Tool for carrying out date calculations and (re)formatting dates, using the {@code java.time} API.
 * In case anything goes wrong, a fallback value is returned, which is specified per call. For
 * {@link #toLocalDate(String, String, String)} the fallback is {@code null} if the third argument is not provided.
 */
public class SafeDateCalculator {

	/**
	 * (Re)format a date <em>from String to String</em>, or return {@code inCaseOfErrors} 
	 * if the date can not be parsed. This method is simply a convenient version of 
	 * {@link #plusDays(String, long, String, String, String)} without addition.
	 * @param date the date to be processed (formatted)
	 * @param patternIn the pattern that should be used to parse the date String
	 * @param patternOut the pattern that should be used to write the final result
	 * @param inCaseOfErrors the String to return instead if {@code date} can not be parsed
	 * @return the date formatted according to the output pattern, or {@code inCaseOfErrors}
	 */
	public String format(String date, String patternIn, String patternOut, String inCaseOfErrors){
		// A zero-day addition turns plusDays into a pure reformat from patternIn to patternOut.
		return plusDays(date, 0, patternIn, patternOut, inCaseOfErrors);
	}


	/**
	 * Add days to a date and return the result, or return {@code inCaseOfErrors} when anything
	 * goes wrong. This method is a simple version of 
	 * {@link #plusDays(String, long, String, String, String)} with same in- and output format.
	 * 
	 * @param addition the signed number of days to add to the date ({@code date})
	 * @param date the start date
	 * @param pattern the pattern for the input date (and output date)
	 * @param inCaseOfErrors the String that should be returned upon encountering any kind of 
	 * errors, which may be {@code null}
	 * @return the result date as String according to the same input pattern as the {@code date},
	 * or the value of inCaseOfErrors is errors are encountered
	 */
	public String plusDays(String date, long addition, String pattern, String inCaseOfErrors){
		// Reusing one pattern for input and output keeps the result in the same notation as the
		// input.
		return plusDays(date, addition, pattern, pattern, inCaseOfErrors);
	}


	/**
	 * Add days to a date and return the result, or return {@code inCaseOfErrors} when anything
	 * goes wrong.
	 * 
	 * @param addition the signed number of days to add to the date ({@code date})
	 * @param date the start date
	 * @param patternIn the pattern for the input date
	 * @param patternOut the pattern for the output date
	 * @param inCaseOfErrors the String that should be returned upon encountering any kind of 
	 * errors, which may be {@code null}
	 * @return the result date as String according to {@code patternOut}, or the value of 
	 * {@code inCaseOfErrors}
	 */
	public String plusDays(String date, long addition, String patternIn, String patternOut, String inCaseOfErrors){
		try {
			// ofPattern uses SMART resolving, so a day such as 31 in a 30-day month is adjusted to
			// the last valid day rather than rejected.
			LocalDate dt = unsafeParseString(date, patternIn);
			// plusDays may throw DateTimeException on overflow past the supported year range; that
			// exception is not among those caught below.
			return dt.plusDays(addition).format(DateTimeFormatter.ofPattern(patternOut));
		} catch (NullPointerException | DateTimeParseException | IllegalArgumentException e) {
			// A null date or pattern, an unparsable date, or an invalid pattern letter all end
			// here; the returned fallback may itself be null.
			return inCaseOfErrors;
		}
	}


	/**
	 * Subtract days to a date and return the result, or return {@code inCaseOfErrors} when anything
	 * goes wrong. This method is a simple version of 
	 * {@link #minusDays(String, long, String, String, String)} with the same in- and output format.
	 * 
	 * @param addition the signed number of days to subtract from the date ({@code date})
	 * @param date the start date
	 * @param pattern the pattern for the input date (and output date)
	 * @param inCaseOfErrors the String that should be returned upon encountering any kind of 
	 * errors, which may be {@code null}
	 * @return the result date as String according to the same input pattern as the {@code date},
	 * or the value of inCaseOfErrors is errors are encountered
	 */
	public String minusDays(String date, long addition, String pattern, String inCaseOfErrors){
		return minusDays(date, addition, pattern, pattern, inCaseOfErrors);
	}


	/**
	 * Subtract days to a date and return the result, or return {@code inCaseOfErrors} when anything
	 * goes wrong.
	 * 
	 * @param addition the signed number of days to subtract from the date ({@code date})
	 * @param date the start date
	 * @param patternIn the pattern for the input date
	 * @param patternOut the pattern for the output date
	 * @param inCaseOfErrors the String that should be returned upon encountering any kind of 
	 * errors, which may be {@code null}
	 * @return the result date as String according to {@code patternOut}, or the value of 
	 * {@code inCaseOfErrors}
	 */
	public String minusDays(String date, long addition, String patternIn, String patternOut, String inCaseOfErrors){
		try {
			// Subtracting a negative addition moves the date forward.
			LocalDate dt = unsafeParseString(date, patternIn);
			return dt.minusDays(addition).format(DateTimeFormatter.ofPattern(patternOut));
		} catch (NullPointerException | DateTimeParseException | IllegalArgumentException e) {
			return inCaseOfErrors;
		}
	}


	/**
	 * Parse a date into an actual {@code LocalDate} java object, or parse {@code inCaseOfErrors} instead.
	 * @param date the date to parse
	 * @param pattern the date format to use for parsing
	 * @param inCaseOfErrors the date that should be used instead if {@code date} can not be parsed
	 * @return the parsed date, or the parsed {@code inCaseOfErrors}, or {@code null} if that is {@code null}
	 */
	public LocalDate toLocalDate(String date, String pattern, String inCaseOfErrors) {
		try {
			// Parsing uses SMART resolving with the default locale, as unsafeParseString shows.
			return unsafeParseString(date, pattern);
		} catch (NullPointerException | DateTimeParseException | IllegalArgumentException e) {
			// The fallback string is parsed with the same pattern and outside the try, so an
			// unparsable fallback throws to the caller instead of returning null.
			return inCaseOfErrors == null ? null : unsafeParseString(inCaseOfErrors, pattern);
		}
	}
	

	/**
	 * Format a date, or return {@code inCaseOfErrors} in case anything goes wrong, such as
	 * a {@code null} date.
	 * @param date the date to format
	 * @param pattern the pattern to format the reference {@code date} with
	 * @param inCaseOfErrors the String to return if formatting fails
	 * @return the {@code date} in {@code pattern} format, or {@code inCaseOfErrors} if anything goes wrong
	 */
	public String format(LocalDate date, String pattern, String inCaseOfErrors) {
		try {
			// Formatting a date field that the pattern cannot render, such as hour, throws an
			// unchecked DateTimeException that is not caught here.
			return date.format(DateTimeFormatter.ofPattern(pattern));
		} catch (NullPointerException | DateTimeParseException | IllegalArgumentException e) {
			return inCaseOfErrors;
		}
	}


	/**
	 * Throws on null arguments, an invalid pattern or unparsable text; callers decide which
	 * exceptions become a fallback.
	 */
	private LocalDate unsafeParseString(String date, String pattern) {
		return LocalDate.parse(date, DateTimeFormatter.ofPattern(pattern));
	}
}
