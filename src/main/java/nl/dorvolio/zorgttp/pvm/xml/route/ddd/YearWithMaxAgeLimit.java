package nl.dorvolio.zorgttp.pvm.xml.route.ddd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import nl.dorvolio.zorgttp.pvm.xml.conversion.BlankDirection;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;

import org.apache.commons.lang3.StringUtils;

/**
 * Special mask used to group values together especially for situation where we deal with year values.
 * The idea is that when a year value is above a certain age (as computed from the reference or current year
 * minus a setting), it is replaced with the minimum year. For convenience the maximal age in years is
 * set, together with a parameter for the characters to keep.
 *
 */
public class YearWithMaxAgeLimit implements FieldMaskingFixedPositionXMLEventReader.Mask {

	private int maximumAgeInYears = 97;
	private BlankDirection keepDirection = BlankDirection.KEEP_LEFTMOST;
	private int charactersToKeep = 4; // "yyyy"
	private String minYear; // placeholder for cache of value
	private Date referenceDate;

	public YearWithMaxAgeLimit() {
		super();
	}

	@Override
	public String apply(String value) {
		// Years at or before the minimum year are replaced by the minimum year.
		String result = null;
		if (keepDirection == BlankDirection.KEEP_LEFTMOST) {
			result = StringUtils.left(value, charactersToKeep);
		} else {
			result = StringUtils.right(value, charactersToKeep);
		}
		// String comparison works as a year comparison only for four-digit years; a year equal to
		// the minimum is replaced by the minimum too.
		return (getMinimumYear().compareTo(result) < 0) ? result : getMinimumYear();
	}

	public void setKeepDirection(BlankDirection keepDirection) { this.keepDirection = keepDirection; }

	protected String getMinimumYear() {
		// yes this is NOT static, the max age settings can be manipulated
		if (minYear == null) {
			// Without a reference date the current date is used, e.g. 97 years before 2020 gives
			// "1923".
			Calendar c = GregorianCalendar.getInstance();
			if (referenceDate != null) {
				c.setTime(referenceDate);
			}
			c.add(Calendar.YEAR, -maximumAgeInYears);
			minYear = new SimpleDateFormat("yyyy").format(c.getTime());
		}
		return minYear;
	}

	public void setMaximumAgeInYears(int years) {
		maximumAgeInYears = years;
		// Cleared so the next apply recomputes the minimum year.
		minYear = null; // recompute the cached minimum year
	}

	public void setReferenceDate(Date referenceDate) {
		this.referenceDate = referenceDate;
		minYear = null; // recompute the cached minimum year
	}
}
