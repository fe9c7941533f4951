/*
 * Formats a context value to exactly length characters. Shorter or missing values are padded on
 * the right with filler, and longer ones are cut.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public class PayloadFieldFixedLenght implements PayloadField {

	private String tag;
	private int length;
	private char filler = ' ';

	@Override
	public boolean canProcess(PseudonimizationRecordContext pc) {
		// Accepts the context only when it holds a value for tag.
		return pc.getValue(tag) != null;
	}

	@Override
	public String formattedValue(PseudonimizationRecordContext pc) {
		String input = pc.getValue(tag);

		// Padding runs before truncation. With length 5, "ab" becomes "ab" plus three fillers,
		// "abcdefg" becomes "abcde", and null becomes five fillers.
		String intermediate = handleTooShortInput(input);

		return handleTooLongInput(intermediate);
	}

	private String handleTooLongInput(String intermediate) {
		if (intermediate.length() > length) {
			return intermediate.substring(0, length);
		}
		return intermediate;
	}

	private String handleTooShortInput(String input) {
		if (input != null && input.length() >= length) {
			return input;
		}
		StringBuilder builder = new StringBuilder();
		if (input != null) {
			builder = new StringBuilder(input);
		} else {
			builder = new StringBuilder();
		}
		// A length of zero or less adds no filler.
		while (builder.length() < length) {
			builder.append(filler);
		}
		return builder.toString();
	}

	@Override
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setFiller(char filler) {
		this.filler = filler;
	}
}
