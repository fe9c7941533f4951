package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.xml.route.AbstractAttributeReplacer;
import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;

import org.apache.commons.lang3.StringUtils;

/**
 * Perform an attribute substitution for elements with names which match the
 * {@code elementSelector} property, using the
 * {@code pattern} and {@code date} attributes to parse an input date
 * representation and convert it into a different date.
 */
public class MaskDateTime extends AbstractAttributeReplacer {

	public static final String UNSPECIFIED_PATTERN_DEFAULT = "yyyy-MM-dd HH:mm";
	private String defaultPattern = UNSPECIFIED_PATTERN_DEFAULT;
	private String defaultSeed = "qoIbXgnw_GvQEYTt901sjeV_81c";

	private QName dateAttribute = new QName("date");
	private QName timestampAttribute = new QName("timestamp");
	private QName patternAttribute = new QName("pattern");
	private QName seedAttribute = new QName("seed");
	private QName sequenceAttribute = new QName("sequence");
	private QName ignoreAttribute = new QName("ignore");

	private MaskingOption maskingImplementation = new DateOffset();

	/**
	 * The timestamp and seed attributes are added to the drop set, so they are left out of the
	 * rewritten element.
	 */
	public MaskDateTime() {
		super();
		setElementSelector("maskedDateTime");
		drop.add(timestampAttribute);
		drop.add(seedAttribute);
	}

	@Override
	public Collection<Attribute> computeNewAttributes(final Collection<Attribute> in) {
		final MaskedDateTime m = mask(attributeValue(in, dateAttribute), attributeValue(in, ignoreAttribute, "false"),
			attributeValue(in, patternAttribute, defaultPattern), attributeValue(in, timestampAttribute), attributeValue(in, seedAttribute, defaultSeed));
		Collection<Attribute> out = new ArrayList<>(5);
		if (m == null) {
			out = in;
		} else {
			for (final Attribute a : in) {
				if (a.getName().equals(dateAttribute)) {
					out.add(createAttribute(dateAttribute, m.getDate()));
				} else {
					out.add(a);
				}
			}
			// MaskedDateTime defaults its sequence to an empty string, so this test adds an empty
			// sequence attribute unless a masker sets the sequence to null.
			if (m.getSequence() != null) {
				out.add(createAttribute(sequenceAttribute, m.getSequence()));
			}
		}
		return out;
	}

	/**
	 * Perform the masking.
	 *
	 * @param date
	 *            the date representation to mask
	 * @param ignore
	 *            if this is 'true', ignore the element and return null
	 * @param pattern
	 *            the date representation format pattern
	 * @param time
	 *            the current time (used by a hashing masker during an update to
	 *            generate a (sortable string) hash value to identify the most
	 *            recent date representation
	 * @param seed
	 * @return the masked date, or null if this element is to be ignored
	 */
	public MaskedDateTime mask(final String date, final String ignore, final String pattern, final String time, final String seed) {
		if (ignoreThisElement(ignore)) {
			return null;
		} else {
			return maskingImplementation.mask(date, pattern, time, seed);
		}
	}

	/**
	 * Returns null when the attribute is absent, so date may be null when it reaches the masker.
	 */
	private String attributeValue(final Collection<Attribute> l, final QName name) {
		return attributeValue(l, name, null);
	}

	private String attributeValue(final Collection<Attribute> l, final QName name, final String defaultValue) {
		for (final Attribute a : l) {
			if (a.getName().equals(name)) {
				return a.getValue();
			}
		}
		return defaultValue;
	}

	/**
	 * Only the text "true", in any letter case, counts as true; any other value, including null,
	 * counts as false.
	 */
	private boolean ignoreThisElement(final String ignore) {
		return Boolean.valueOf(ignore).booleanValue();
	}

	public interface MaskingOption {
		/**
		 * Mask the specified date representation wrto the specified pattern;
		 * the {@code time} and {@code seed} can be used to encode a timestamped
		 * hash value.
		 *
		 * @param date
		 * @param pattern
		 * @param time
		 * @param seed
		 * @return the masked date representation
		 */
		MaskedDateTime mask(final String date, final String pattern, final String time, final String seed);
	}

	/**
	 * Simple masker that just removes time elements of a date-time
	 * representation.
	 */
	public static class SimpleTimeRemoval implements MaskingOption {

		@Override
		public MaskedDateTime mask(final String date, final String pattern, final String time, final String seed) {
			// Throws a NullPointerException when date is null.
			String d = date;
			if (d.length() >= 8) {
				// Removes everything from the first digits followed by a colon, together with one
				// optional space before them. For example, "2020-01-02 13:45" becomes
				// "2020-01-02".
				d = d.replaceFirst(" ?\\d+:.*", "");
			}
			return new MaskedDateTime(d);
		}

	}

	/**
	 * Mask a date representation by adding a pseudorandom but deterministic
	 * positive offset (expressed in days), using the
	 * {@code pattern} to parse the input date representation and the
	 * {@code seed} and a salt as input to a hashing algorithm to generate the
	 * offset 'randomly.'
	 */
	public static class DateOffset implements MaskingOption {

		private int offsetMin = 10;
		private int offsetMax = 25;
		private String salt = "oxoX";
		private boolean lenient = false;

		private Formulas formulas = new Formulas();

		public DateOffset() {
			super();
		}

		public DateOffset(final int min, final int max) {
			this();
			setOffsetMax(max);
			setOffsetMin(min);
		}

		/**
		 * Deterministic: the same salt and seed always give the same offset. The result lies in
		 * [offsetMin, offsetMax); with the defaults 10 and 25 that is 10 to 24 days. A range of
		 * zero makes divideAndRemainder throw an ArithmeticException.
		 */
		int computeOffset(final String seed) {
			try {
				final BigInteger mod = new BigInteger(formulas.sha3((salt + seed + StringUtils.reverse(salt)).getBytes("UTF-16")))
						.divideAndRemainder(BigInteger.valueOf((long) offsetMax - (long) offsetMin))[1];
				// The remainder takes the sign of the hash, so abs keeps the offset at or above
				// offsetMin.
				return offsetMin + Math.abs(mod.intValue());
			} catch (final UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public MaskedDateTime mask(final String date, final String pattern, final String time, final String seed) {
			// Any failure returns an empty date, including a bad pattern, a parse error, a
			// null date or a zero offset range.
			String d = date;

			try {
				final SimpleDateFormat fmt = new SimpleDateFormat(pattern);
				// In strict mode a value such as "2020-02-30" fails to parse and yields an empty
				// date.
				fmt.setLenient(lenient);
				final Date in = fmt.parse(d);
				final Calendar cal = Calendar.getInstance();
				cal.setTime(in);
				cal.add(Calendar.DAY_OF_MONTH, computeOffset(seed));
				// Formatting with the same pattern keeps the output in the input's format. Fields
				// that the pattern omits are lost.
				d = fmt.format(cal.getTime());
			} catch (final Exception e) {
				// Whatever happens, we never return the date provided
				// in input.
				d = "";
			}
			return new MaskedDateTime(d);
		}

		public void setLenient(final boolean lenient) {
			this.lenient = lenient;
		}

		/**
		 * No check keeps max above min. computeOffset fails when max equals min, and that failure
		 * is caught inside mask.
		 */
		public void setOffsetMax(final int offsetMax) {
			this.offsetMax = offsetMax;
		}

		public void setOffsetMin(final int offsetMin) {
			this.offsetMin = offsetMin;
		}

		public void setSalt(final String salt) {
			this.salt = salt;
		}
	}

	/**
	 * Structure representing a date representation, optionally with an
	 * additional (sortable) 'sequence' representation.
	 */
	public static class MaskedDateTime {
		private String date = "";
		private String sequence = "";

		public MaskedDateTime(final String date) {
			super();
			this.date = date;
		}

		public MaskedDateTime(final String date, final String sequence) {
			super();
			this.date = date;
			this.sequence = sequence;
		}

		public String getDate() {
			return date;
		}

		public String getSequence() {
			return sequence;
		}

	}

	public void setDefaultPattern(final String defaultPattern) {
		this.defaultPattern = defaultPattern;
	}

	public void setDefaultSeed(final String defaultSeed) {
		this.defaultSeed = defaultSeed;
	}

	public void setMaskingImplementation(final MaskingOption maskingImplementation) {
		this.maskingImplementation = maskingImplementation;
	}

}
