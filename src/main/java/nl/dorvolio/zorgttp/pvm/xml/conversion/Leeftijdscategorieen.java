/*
 * Maps a birth date to an age category. The age comes from ageComputer and is looked up in a table
 * built from interval boundaries, then offset by a base category. Date strings are parsed strictly
 * with a caller-supplied pattern, and parse failures give a configurable illegal-date category.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Leeftijdscategorieen {
	private final AgeComputer ageComputer = new AgeComputer();
	private Map<Integer, Integer> table = new LinkedHashMap<Integer, Integer>();

	private int baseC = 0;

	private int illegalDateC = -1;

	public int getCategory(String pattern, String date) {
		final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Strict parsing rejects impossible dates such as day 31 in February instead of rolling
		// them over into the next month.
		sdf.setLenient(false);
		try {
			return map(ageComputer.forDate(sdf.parse(date)));
		} catch (final ParseException pe) {
			return illegalDateC;
		} catch (final NullPointerException e) {
			return illegalDateC;
		}
	}

	public int getCategory(String pattern, String date, String ref) {
		final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setLenient(false);
		try {
			return map(ageComputer.forDate(sdf.parse(date), sdf.parse(ref)));
		} catch (final ParseException pe) {
			return illegalDateC;
		} catch (final NullPointerException e) {
			return illegalDateC;
		}
	}

	public int getCategory(Date date) {
		return map(ageComputer.forDate(date));
	}

	public int getCategory(Date date, Date ref) {
		int age = ageComputer.forDate(date, ref);
		return map(age);
	}

	// sloppy mapping: ages above the table get the next category, other
	// missing ages get the first category
	int map(int age) {
		Integer category = table.get(age);
		if (category == null && !table.isEmpty()) {
			final Integer max = Collections.max(table.keySet()); // is safe
																	// from empty
																	// list
			if (age > max) {
				// With boundaries {5, 18, 65} the largest key is 64, with category 2, so age 70
				// gets category 3.
				category = table.get(max) + 1;
			} else {
				category = table.entrySet().iterator().next().getValue();
			}
		}
		// baseC shifts every category, so after setCategory(1) the age-70 example returns 4.
		return category + baseC;
	}

	public void setIllegalDateCategory(int illegalDateC) {
		this.illegalDateC = illegalDateC;
	}

	public void setCategory(int base) {
		baseC = base;
	}

	public void setReferencedate(Date date) {
		ageComputer.setReference(date);
	}

	public void setReferenceCurrentYear(int[] config) {
		Calendar calendar = Calendar.getInstance();
		// config holds the day of month, a 1-based month and a year offset from the current year;
		// {1, 1, 0} gives January 1 of this year at the current time of day.
		calendar.set(Calendar.DAY_OF_MONTH, config[0]);
		calendar.set(Calendar.MONTH, config[1] - 1);
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + config[2]);
		ageComputer.setReference(calendar.getTime());
	}

	public void setIntervals(int[] boundaries) {
		table.clear();
		int lower = 0;
		int category = 0;
		for (final int upper : boundaries) {
			// Each boundary that exceeds the previous one closes a run of ages: {5, 18, 65} maps
			// ages 0-4 to 0, 5-17 to 1 and 18-64 to 2. Boundaries that do not increase are skipped
			// and use up no category number.
			if (upper > lower) {
				for (int age = lower; age < upper; age++) {
					table.put(age, category);
				}
				lower = upper;
				++category;
			}
		}
	}
}
