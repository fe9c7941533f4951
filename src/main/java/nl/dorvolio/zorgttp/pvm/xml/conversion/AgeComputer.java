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
			// Whole months: a month counts once its day of the month is reached, e.g. born
			// 15 March 2000, reference 1 January 2010 gives 117 months, so 9 years.
			int months = (calendar[1].get(Calendar.YEAR) - calendar[0].get(Calendar.YEAR)) * 12
					+ calendar[1].get(Calendar.MONTH) - calendar[0].get(Calendar.MONTH);
			if (calendar[1].get(Calendar.DAY_OF_MONTH) < calendar[0].get(Calendar.DAY_OF_MONTH)) {
				--months;
			}
			int age = resolution == 12 ? months : Math.floorDiv(months, 12);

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
