package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.time.LocalDate;

/**
 * Checks that the period in the header of the document is for one quarter:
 * <p>
 * The first day is the first day of the quarter, the last is the last day of the quarter:
 * Quarters start Jan-01 Apr-01 Jul-01 Oct-01
 * and end on Mar-31, June-30, Sept-30, Dec-31
 */
public class PeriodIsSingleQuarterVerifier extends PeriodVerifier {
	/**
	 * Lenient by default: an end date one day past the quarter, for example Apr-01 for a Q1
	 * period, is also accepted.
	 */
	private boolean lenient = true;

	@Override
	void verify(LocalDate startOfPeriod, LocalDate endOfPeriod) throws DocumentHeaderPeriodException {
		if (startOfPeriod.getDayOfMonth() != 1) {
			throw new DocumentHeaderPeriodException("Illegal start of quarter " + startOfPeriod);
		}
		int startMonth = startOfPeriod.getMonthValue();
		if (startMonth != 1 &&
				startMonth != 4 &&
				startMonth != 7 &&
				startMonth != 10) {
			throw new DocumentHeaderPeriodException("Illegal start of quarter " + startOfPeriod);
		}
		// Exclusive end: Jan-01 plus three months is Apr-01, so the valid inclusive end is the day
		// before, Mar-31.
		LocalDate endOfQuarter = startOfPeriod.plusMonths(3);
		if (!endOfPeriod.plusDays(1).equals(endOfQuarter) &&
				!(lenient && endOfPeriod.equals(endOfQuarter))) {
			throw new DocumentHeaderPeriodException("Illegal end of quarter " + endOfPeriod);
		}
	}

	public void setLenient(boolean lenient) {
		this.lenient = lenient;
	}
}
