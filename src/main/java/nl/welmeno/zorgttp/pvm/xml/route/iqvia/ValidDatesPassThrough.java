/*
 * Passes a date, and its time when given, through unchanged if it parses strictly with the pattern
 * and its year lies between lowerBound and the current year. Any other input, including null,
 * gives a MaskedDateTime made of two empty strings; the seed is not used.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ValidDatesPassThrough implements MaskDateTime.MaskingOption {

    int lowerBound = 1900;

    @Override
    public MaskDateTime.MaskedDateTime mask(String date, String pattern, String time, String seed) {
        String d = date;
        try {
            // Non-lenient parsing rejects impossible dates such as "2021-02-30" under
            // "yyyy-MM-dd". An invalid pattern also ends in the empty result.
            SimpleDateFormat fmt = new SimpleDateFormat(pattern);
            fmt.setLenient(false);
            Date in = fmt.parse(d.trim());
            rangeCheck(in);
        } catch (Exception e) {
            return new MaskDateTime.MaskedDateTime("","");
        }
        // The untrimmed original string is returned, not the parsed value.
        if (time != null) {
            return new MaskDateTime.MaskedDateTime(d, time);
        }
        else {
            return new MaskDateTime.MaskedDateTime(d);
        }
    }

    private void rangeCheck(Date date) throws IllegalArgumentException {
        // A negative lowerBound turns off the whole range check, including the check for future
        // dates.
        if (lowerBound < 0) {
            return;
        }
        Calendar cal = GregorianCalendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        cal.setTime(date);
        int y = cal.get(Calendar.YEAR);
        // Only years are compared, so any date later in the current year passes, while with a
        // bound of 1900 the year 1899 is rejected.
        if (y > currentYear) {
            throw new IllegalArgumentException("Future date: " + y + " > " + currentYear);
        }
        else if (y < lowerBound) {
            throw new IllegalArgumentException("Too early date: " + y + " < " + lowerBound);
        }
    }

    public void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }

}
