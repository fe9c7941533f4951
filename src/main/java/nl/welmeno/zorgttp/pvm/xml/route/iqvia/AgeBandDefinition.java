package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.util.Arrays;

/**
 * Double-based (ages being accurate to the nearest year) implementation of
 * {@link ValueToBandReplacer.BandDefinition BandDefinition} to convert age
 * to band.
 */
public class AgeBandDefinition extends BandDefinitionDouble {

	public AgeBandDefinition () {
		super();
		// With these boundaries ages fall in bands like "<11", "11-18", "75-80" and ">=80".
		setClassBoundaries(
			new double[] {
				11., 18., 25., 30., 35., 40., 45., 50., 55., 60., 65., 70., 75., 80.
			});
	}

	@Override
	protected String format(double lowerInclusive, double upperExclusive) {
		// The casts drop fractions, so boundaries given as ints in setAgeClasses print without
		// ".0".
		return (int)lowerInclusive + "-" + (int)upperExclusive;
	}

	@Override
	protected String formatGreatest(String greaterOrEqual, double threshold) {
		return greaterOrEqual + (int)threshold;
	}

	@Override
	protected String formatLeast(String lessThan, double threshold) {
		return lessThan + (int)threshold;
	}


	/**
	 * Customize the ages into which to classify elements (excluding the implicit lower
	 * and upper limit)
	 * @param ageClasses
	 * @throws NullPointerException if argument is {@code null}
	 * @throws IllegalArgumentException when the array provides no clear indication 
	 * of where to construct bands. That is the case when it is empty.
	 */
	public void setAgeClasses(int[] ageClasses) {
		if (ageClasses == null)
			throw new NullPointerException();
		if (ageClasses.length < 1)
			throw new IllegalArgumentException("Need at least one age.");
		double[] boundaries = new double[ageClasses.length];
		int index = 0;
		// Widening each int to double keeps the age exact.
		for (int age : ageClasses)
			boundaries[index++] = age;
		// Sorting guarantees ascending boundaries, which the band search in convertValueToBand
		// requires; duplicates are kept and produce an empty band.
		Arrays.sort(boundaries);
		setClassBoundaries(boundaries);
	}
}
