package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of {@link ValueToBandReplacer.BandDefinition BandDefinition} to convert a (String representation of a) 
 * numeric value to a fixed band. The default boundaries are the BMI ones:
 * 0, 18.5, 25., 30., 35. 40., &infin; resulting in &lt;18.5; 18.5-25; 25-30; 30-35; 35-40;
 * &ge;40. Applies best to float/double -like String representation conversions.
 */
abstract class BandDefinitionDouble implements ValueToBandReplacer.BandDefinition {

	private static final Logger LOGGER = LoggerFactory.getLogger(BandDefinitionDouble.class);

	/**
	 * Boundaries must be ascending and non-empty; the lookup assumes both, and a single boundary
	 * yields only the two outer bands.
	 */
	private double[] classBoundaries = new double[] {18.5, 25., 30., 35., 40.};
	private String lessThan = "<";

	private String greaterOrEqual = ">=";

	private Locale locale = Locale.US;

	@Override
	public String convertValueToBand(String value, String pattern, String unit) {
		try {
			double v = parseAndconvert(value, pattern, unit);
			int n = classBoundaries.length;
			// Values below the first boundary go to the lowest band, and values at or above the
			// last go to the top band, so the loop below only runs for v strictly inside the range
			// and stays within bounds.
			if (v < classBoundaries[0])
				return formatLeast(lessThan, classBoundaries[0]);
			if (v >= classBoundaries[n-1])
				return formatGreatest(greaterOrEqual, classBoundaries[n-1]);
			int index = 0;
			// Finds the band with lower boundary at most v: for 27.3 with the defaults this stops
			// at index 1 and gives "25.0-30.0".
			while (v >= classBoundaries[index+1])
				++index;
			return format(classBoundaries[index], classBoundaries[index+1]);
		} catch (ParseException e) {
			// Unparsable text gives null rather than a band, so callers must handle null.
			return null;
		}
	}

	protected String formatLeast(String lessThan, double threshold) {
		return lessThan + threshold;
	}

	protected String format(double lowerInclusive, double upperExclusive) {
		return lowerInclusive + "-" + upperExclusive;
	}

	protected String formatGreatest(String greaterOrEqual, double threshold) {
		return greaterOrEqual + threshold;
	}

	protected double parseAndconvert(String value, String pattern, String unit) throws ParseException {
		NumberFormat nf;
		// Without a pattern the locale's general number format is used; a null locale falls back
		// to the JVM default, whose decimal separator may differ from the US period.
		if(StringUtils.isBlank(pattern))
			if (locale == null) {
				nf = NumberFormat.getInstance();
				LOGGER.debug("Default numeric parsing.");
			} else 
				nf = NumberFormat.getInstance(locale);
		else 
			if(locale == null) {
				nf = new DecimalFormat(pattern);
				LOGGER.debug("Numeric parsing with " + pattern);
			} else
				nf = new DecimalFormat(pattern, new DecimalFormatSymbols(locale));
		if (!StringUtils.isBlank(unit))
			LOGGER.debug("Ignoring unit '" + unit + "'");
		// NumberFormat.parse reads a leading number and ignores trailing text, so "27.3 kg" parses
		// as 27.3; a null value throws NullPointerException, which is not caught as a
		// ParseException.
		return nf.parse(value).doubleValue();
	}

	/**
	 * String representation of starting class, if below lowest boundary.
	 * Default value is {@code "<"}.
	 * @param lessThan signifying the lowest possible value
	 */
	public void setLessThan(String lessThan) {
		this.lessThan = lessThan;
	}


	/**
	 * String representaion of the final class. Default value is {@code ">="}.
	 * @param greaterOrEqual signifying the final higher or equal range class
	 */
	public void setGreaterOrEqual(String greaterOrEqual) {
		this.greaterOrEqual = greaterOrEqual;
	}


	/**
	 * Set the BMI classes. The first defined class will be the &quot;infimum&quot; class
	 * below which all values go.
	 * @param bmiClasses the (lower) boundaries of the non-INF classes
	 * @throws NullPointerException if argument is {@code null}
	 * @throws IllegalArgumentException when the array provides no clear indication 
	 * of where to construct bands. That is the case when it is empty.
	 */
	public void setBMIClasses(double[] bmiClasses) {
		if (bmiClasses == null)
			throw new NullPointerException();
		if (bmiClasses.length < 1)
			throw new IllegalArgumentException("Need at least one age.");
		// The copy stops later changes to the caller's array from reordering boundaries.
		double[] boundaries = new double[bmiClasses.length];
		System.arraycopy(bmiClasses, 0, boundaries, 0, bmiClasses.length);
		Arrays.sort(boundaries);
		setClassBoundaries(boundaries);
	}

	protected void setClassBoundaries(double[] boundaries) {
		this.classBoundaries = boundaries;
	}

	
	/**
	 * The locale to use for parsing numeric values. If {@code null}, the default locale is used.
	 * @param locale the locale for parsing, or {@code null}
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
