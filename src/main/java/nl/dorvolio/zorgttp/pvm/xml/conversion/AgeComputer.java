package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.Calendar;
import java.util.Date;

/**
 * Computes an age at a reference date based on a birthdate.
 *
 */
public class AgeComputer {
	/**
	 * First of January of the year after class loading, at the current time of day.
	 */
	private static Date REFERENCE_DATE;
	
	static {
		var c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.YEAR, c.get(Calendar.YEAR)+1);
        REFERENCE_DATE = c.getTime();
	}
	
	/**
	 * Shared by all calls and guarded by locking on the array, so one instance can be used from
	 * several threads.
	 */
	private Calendar[] calendar = new Calendar[] { Calendar.getInstance(), Calendar.getInstance() };
	private Date reference;

	// 1 for an age in years, 12 for an age in months
	private int resolution;

	public AgeComputer() {
		// Copies the shared date so setReference never affects other instances.
		reference = new Date(REFERENCE_DATE.getTime());
		resolution = 1;
	}

	/**
	 * Compute the age at the reference date based on the birthdate.
	 *
	 * @param date the birthdate
	 *
	 * @return int the age at the reference date
	 */
	public int forDate(Date date) {
		return forDate(date, reference);
	}

	/**
	 * Compute the age at the given reference date based on the birthdate.
	 *
	 * @param date the birthdate
	 *
	 * @param ref the reference point
	 *
	 * @return int the age at the reference date
	 */
	public int forDate(Date date, Date ref) {
		// Any other resolution value than 12 gives whole years.
		synchronized (calendar) {
			calendar[0].setTime(date);
			calendar[1].setTime(ref);
			int age = calendar[1].get(Calendar.YEAR) - calendar[0].get(Calendar.YEAR);
			// Comparing day-of-year can be off by one around 29 February in leap years.
			if (calendar[1].get(Calendar.DAY_OF_YEAR) < calendar[0].get(Calendar.DAY_OF_YEAR)) {
				--age;
			}

			if (resolution == 12) {
				age *= 12;
				// Adds the month difference to the year-based count of months, e.g. born March
				// 2000, reference January 2010 gives 9*12 + (0 - 2) = 106.
				age += calendar[1].get(Calendar.MONTH) - calendar[0].get(Calendar.MONTH);
			}

			// Birthdates after the reference give -1 instead of a negative age.
			if (age < 0) {
				// age undefined;
				return -1;
			}

			return age;
		}
	}

	/**
	 * @return a copy of the reference date
	 */
	public Date getReference() {
		return new Date(reference.getTime());
	}

	/**
	 * @param date the reference date
	 */
	public void setReference(Date date) {
		this.reference = new Date(date.getTime());
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}
}
