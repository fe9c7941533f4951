package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.util.Arrays;

/**
 * Double-based implementation of
 * {@link ValueToBandReplacer.BandDefinition BandDefinition} to convert a (String representation of a) 
 * numeric value to a fixed band. The default boundaries are the same as for BMI:
 * 0, 18.5, 25., 30., 35. 40., &infin; resulting in &lt;18.5; 18.5-25; 25-30; 30-35; 35-40;
 * &ge;40. Applies best to float/double -like String representation conversions.
 */
public class BSABandDefinition extends BandDefinitionDouble {

	public BSABandDefinition () {
		super();
		// Shares the BMI defaults; output format is the base double formatting, such as
		// "25.0-30.0".
		setClassBoundaries(new double[] {18.5, 25., 30., 35., 40.});
	}



	/**
	 * Customize the values into which to classify elements (excluding the implicit lower
	 * and upper limit)
	 * @param bmiClasses
	 * @throws NullPointerException if argument is {@code null}
	 * @throws IllegalArgumentException when the array provides no clear indication 
	 * of where to construct bands. That is the case when it is empty.
	 */
	@Override
	public void setBMIClasses(double[] bmiClasses) {
		if (bmiClasses == null)
			throw new NullPointerException();
		if (bmiClasses.length < 1)
			throw new IllegalArgumentException("Need at least one age.");
		double[] boundaries = new double[bmiClasses.length];
		// The copy keeps the caller's array unsorted and unaffected by later changes.
		System.arraycopy(bmiClasses, 0, boundaries, 0, bmiClasses.length);
		Arrays.sort(boundaries);
		setClassBoundaries(boundaries);
	}
}
