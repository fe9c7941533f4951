/*
 * Parses a date or date/time string with a configurable pattern and writes it out in another
 * format, by default the ISO week-based year and week as "yyyyWww". The instance convert methods
 * fill in the configured formats, leniency and fallbacks and hand off to the static convertDate.
 * That method returns inCaseOfBlank for blank input and inCaseOfError for any parse or format
 * exception, so it never throws. convertValueToBand lets a banding step use it, with an optional
 * pattern override.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.time.chrono.IsoChronology;
import java.time.chrono.IsoEra;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;

/**
 * Class to convert a String representing a date or date/time value
 * from one representation to another. The class is based on the flexible
 * Java 8 Date/Time API parsers.
 *
 * Unless set otherwise, parsing is lenient.
 *
 * Set the format to YYYYWww to resort to week-based year and ISO week number.
 * The format to use is builtin:yyyyWww.
 */
public class StringDateConverter implements ValueToBandReplacer.BandDefinition {

    /**
     * Static constant to select YYYYWww format output.
     */
    public static final String FORMAT_YYYY_W_ISO_WEEK = "builtin:yyyyWww";

    /*
     * instance variables, configurable through the setters.
     */
    private String parseFormat = "yyyy-M-d[' ']['T'][H:m[:s]]";
    private String format = FORMAT_YYYY_W_ISO_WEEK;

    /**
     * Both fallbacks default to the empty string, so blank and unparsable input give the same
     * result unless set.
     */
    private String inCaseOfBlank = "";
    private String inCaseOfError = "";
    /**
     * Sets both the parser's leniency and the resolver style in convertDate.
     */
    boolean lenient = true;

    public String convert(String dateString) {
        return convert(dateString, parseFormat, format);
    }

    public String convert(String dateString, String parseFormat) {
        return convert(dateString, parseFormat, format);
    }

    public String convert(String dateString, String parseFormat, String format) {
        return convertDate(dateString, parseFormat, format, lenient, inCaseOfBlank, inCaseOfError);
    }

    public static String convertDate(String dateString, String parseFormat, String format) {
        return convertDate(dateString, parseFormat, format, "", "");
    }
    /**
     * The static overloads always parse leniently; only the instance field can select strict
     * parsing.
     */
    public static String convertDate(String dateString, String parseFormat, String format, String inCaseOfBlank, String inCaseOfError) {
        return convertDate(dateString, parseFormat, format, true, inCaseOfBlank, inCaseOfError);
        }
    public static String convertDate(String dateString, String parseFormat, String format, boolean lenient, String inCaseOfBlank, String inCaseOfError) {
        // Blank covers null, empty and whitespace-only input.
        if (org.apache.commons.lang3.StringUtils.isBlank(dateString)) {
            return inCaseOfBlank;
        }
        try {
            DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
            if (lenient) {
                builder.parseLenient();
            } else {
                builder.parseStrict();
            }
            builder.appendPattern(parseFormat);
            // yyyy is the year of era: without an era, strict resolving finds no date.
            builder.parseDefaulting(ChronoField.ERA, IsoEra.CE.getValue());
            // Example with the default patterns: "2021-01-03" resolves to a Sunday that belongs to
            // ISO week 53 of 2020, so the output is "2020W53". "2021-02-30" becomes March 2 under
            // the lenient resolver, but fails under the strict one and gives inCaseOfError.
            DateTimeFormatter p = builder
                            .toFormatter()
                            .withResolverStyle((lenient ? ResolverStyle.LENIENT : ResolverStyle.STRICT));

            DateTimeFormatter f;
            if (FORMAT_YYYY_W_ISO_WEEK.equals(format)) {
                f = createISO_WEEK();
            } else {
                f = DateTimeFormatter.ofPattern(format);
            }
            // The input is trimmed first, so surrounding spaces do not break the parse.
            return f.format(p.parse(dateString.trim()));
        }
        catch (Exception e) {
            return inCaseOfError;
        }
    }

    /**
     * Prints the week-based year with at least four digits, then "W", then a two-digit week
     * number, for example "2021W05".
     */
    public static DateTimeFormatter createISO_WEEK() {
        return new DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .appendValue(IsoFields.WEEK_BASED_YEAR, 4, 10, SignStyle.EXCEEDS_PAD)
                .appendLiteral("W")
                .appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2)
                .toFormatter()
                .withChronology(IsoChronology.INSTANCE)
                .withResolverStyle(ResolverStyle.STRICT);

    }

    /**
     * Affects only the instance convert methods, not the static convertDate calls.
     */
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public void setInCaseOfBlank(String inCaseOfBlank) {
        this.inCaseOfBlank = inCaseOfBlank;
    }

    public void setInCaseOfError(String inCaseOfError) {
        this.inCaseOfError = inCaseOfError;
    }
    public void setParseFormat(String parseFormat) {
        this.parseFormat = parseFormat;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public String convertValueToBand(String value, String pattern, String unit) {
        // A blank pattern falls back to the configured parseFormat; the unit argument is not used.
        return convert(value, (org.apache.commons.lang3.StringUtils.isBlank(pattern) ?
                this.parseFormat :
                pattern),
                this.format);
    }
}
