package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;

import org.apache.commons.lang3.StringUtils;

public class MinMaxLineLengthSafety implements LineLengthSafety {

	/**
	 * Keyed by the format instance, so min and max are computed once per format for this safety
	 * object.
	 */
	final private Map<Object, int[]> cache = new ConcurrentHashMap<>();
	
	public boolean isSafeToParse(LineFormatSpecifier format, String data) {
		int min = getMinimumLengthRequired(format);
		int max = getMaximumLengthParsed(format);
		// Blank lines count as length 0, so they fail whenever any fixed-length field is required.
		int dataLength = length(data);
		if(dataLength < min)
			return lineDataTooShort(format, data, dataLength, min);
		if(dataLength > max)
			return unparsedData(format, data, dataLength, max);

		return true;
	}

	/**
	 * Override this method if there is data at the end of a line that is ignored
	 * Define a return value without error handling code
	 *
	 * @param format -
	 * @param data -
	 * @param dataLength -
	 * @param max -
	 * @return the default return value for unparsed data (defaults to false)
	 */
	protected boolean unparsedData(LineFormatSpecifier format, String data, int dataLength, int max) {
		return false;
	}

	/**
	 * Override this method if lines are too short to parse as specified
	 * Define a return value without error handling code
	 *
	 * @param format -
	 * @param data -
	 * @param dataLength -
	 * @param min -
	 * @return the default return value for short lines (defaults to false)
	 */
	protected boolean lineDataTooShort(LineFormatSpecifier format, String data, int dataLength, int min) {
		return false;
	}

	private int getMinimumLengthRequired(LineFormatSpecifier format) {
		int[] cached = computeAndCache(format);
		return cached[0];
	}
	
	private int getMaximumLengthParsed(LineFormatSpecifier format) {
		int[] cached = computeAndCache(format);
		return cached[1];
	}
	
	private int[] computeAndCache(LineFormatSpecifier format) {
		int[] cached = cache.get(format);
		if(cached==null) {
			cached = new int[]{minimumLengthRequired(format), maximumLengthParsed(format)};
			cache.put(format, cached);
		}
		return cached;
	}
	
	/**
	 * Sums fixed lengths up to the first variable field (length -1), e.g. 3, 5, -1 gives 8.
	 */
	private int minimumLengthRequired(LineFormatSpecifier format) {
		int l = 0;
		for(FixedLengthField field: format.getFields()) {
			if(field.getLength()==-1)
				break;
			l += field.getLength();
		}
		return l;
	}

	/**
	 * A variable-length field lifts the maximum to Integer.MAX_VALUE, so such lines are never too
	 * long.
	 */
	private int maximumLengthParsed(LineFormatSpecifier format) {
		int l = 0;
		for(FixedLengthField field: format.getFields()) {
			if(field.getLength()==-1) {
				l = Integer.MAX_VALUE;
				break;
			}
			l += field.getLength();
		}
		return l;
	}

	private int length(String data) {
		if(StringUtils.isBlank(data))
			return 0;
		return data.length();
	}

}
