/*
 * Checks a CSV header row against one or more registered lists of expected columns and reports the
 * closest one. match compares the actual header with each registered format in turn. Each actual
 * name is paired with the first unused expected name that the current matcher accepts, and
 * unpaired names on either side count as missing. computeBestMatch folds the results: a full match
 * wins, then the most paired columns, then the fewest misses, then the earlier registration. The
 * matcher is case-insensitive equality by default and can be switched before matching.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class CSVHeaderValidation   {

	/**
	 * Compares case-insensitively without trimming, so " Name" and "name" do not match.
	 */
	private static final ColumnNameMatchStrategy DEFAULT_MATCHER = String::equalsIgnoreCase;

	/**
	 * Each format is stored as a copy, so later changes to the caller's array do not affect it.
	 */
	private final List<List<String>> headers = new LinkedList<>();
	private ColumnNameMatchStrategy matcher = DEFAULT_MATCHER;

	public CSVHeaderValidation register(String[] headerFormat) {
		// Null or empty formats are skipped without notice, so they never take part in matching.
		if(headerFormat != null && headerFormat.length>0) {
			headers.add(new ArrayList<>(Arrays.asList(headerFormat)));
		}
		return this;
	}

	public CSVHeaderValidation register(List<String> headerFormat) {
		return register(headerFormat.toArray(new String[] {}));
	}

	public boolean verify(Collection<String> header) {
		return match(header).isAMatch();
	}

	public boolean verify(String[] header) {
		return match(header).isAMatch();
	}

	public HeaderMatchResult match(Collection<String> header) {
		return match(header.toArray(new String[] {}));
	}

	public HeaderMatchResult match(String[] header) {
		HeaderMatchResult best = new HeaderMatchResult();
		// The seed has a format count of -1, so it never matches, and it has the worst possible
		// miss count, so the first real result replaces it. With no registered formats the seed
		// itself is returned and verify gives false.
		best.missingColumns=Integer.MAX_VALUE;
		for(List<String> format: headers) {
			best=best.computeBestMatch(verify(format, Arrays.asList(header)));
		}
		return best;
	}

	private HeaderMatchResult verify(List<String> format, List<String> actualHeader) {
		HeaderMatchResult result = new HeaderMatchResult();
		result.formatColumnCount=format.size();
		List<String> remainingColumns = new ArrayList<>(format); // create a new clean list to keep track of remaining columns from the format

		// Loop through the actual column header names from the actual supplied data
		for(String actual:actualHeader) {
			boolean matched = false;

			for(int i=0; i<remainingColumns.size(); i++) {
				if(matcher.matchingColumns(remainingColumns.get(i), actual)) {
					matched = true;
					result.matchingColumns++;
					// Removing the paired name means each expected column is used once: actual [a,
					// a] against format [a] pairs the first a and reports the second as extra.
					remainingColumns.remove(i);
					break;
				}
			}

			if(!matched) {
				result.unmatchedActualHeader(actual);
			}
		}

		for(String expected:remainingColumns) {
			result.missingExpectedColumns(expected);
		}

		return result;
	}

	public CSVHeaderValidation enableTrimmedCaseInsensitiveRegExp() {
		// The arguments are (caseSensitive, trimmed), so this matches case-insensitively and
		// allows whitespace around the name.
		this.matcher = new RegExpMatchingStrategy(false,true);
		return this;
	}

	public CSVHeaderValidation enableCaseInsensitiveRegExp() {
		this.matcher = new RegExpMatchingStrategy(false,false);
		return this;
	}

	public CSVHeaderValidation enableRegExp() {
		this.matcher = new RegExpMatchingStrategy();
		return this;
	}

	public CSVHeaderValidation enableCaseSensitive() {
		this.matcher = String::equals;
		return this;
	}


	private static interface ColumnNameMatchStrategy {
		public boolean matchingColumns(String fromFormat, String fromActual);
	}

	static class RegExpMatchingStrategy implements ColumnNameMatchStrategy {

		private boolean caseSensitive = true;
		private boolean trimmed = false;


		protected RegExpMatchingStrategy() {}

		public RegExpMatchingStrategy(boolean caseSensitive,boolean trimmed) {
			super();
			this.caseSensitive = caseSensitive;
			this.trimmed = trimmed;
		}

		@Override
		public boolean matchingColumns(String fromFormat, String fromActual) {
			// The format name acts as a regular expression that must match the whole actual name,
			// as String.matches requires. A null actual name never matches.
			return fromActual!=null && fromActual.matches(createRegExp(fromFormat));
		}

		private String createRegExp(String fromFormat) {
			// For example, format "id" with case-insensitive and trimmed matching becomes
			// (?i)\s*id\s*, which matches " ID ".
			return (caseSensitive?"":"(?i)")+(trimmed?"\\s*":"")+fromFormat+(trimmed?"\\s*":"");
		}


	}

	public static class HeaderMatchResult {
		private int missingColumns=0; // sum of columns not matched in format or actualHeader
		private int matchingColumns=0;
		/**
		 * The -1 keeps a result that verify has not filled in from counting as a match.
		 */
		private int formatColumnCount = -1; // number of columns in the expected format
		private final List<String> extraActuals = new LinkedList<>();
		private final List<String> missingExpected = new LinkedList<>();

		public void unmatchedActualHeader(String header) {
			extraActuals.add(header);
			missingColumns++;
		}

		public void missingExpectedColumns(String header) {
			missingExpected.add(header);
			missingColumns++;
		}

		public boolean isAMatch() {
			// The count check is what keeps the seed result, whose format count is -1, from ever
			// matching.
			return missingColumns==0 && matchingColumns==formatColumnCount;
		}

		private HeaderMatchResult computeBestMatch(HeaderMatchResult other) {
			if (this.isAMatch()) {
				return this;
			}
			if (other.isAMatch()) {
				return other;
			}
			// Among non-matches, more paired columns beats fewer misses: 3 paired with 4 misses
			// beats 2 paired with 1 miss.
			if(other.matchingColumns>this.matchingColumns) {
				return other;
			}
			if(other.matchingColumns<this.matchingColumns) {
				return this;
			}
			if(other.missingColumns<this.missingColumns) {
				return other;
			}
			// tie-breaker => first match is the "best" match
			return this;
		}

		public List<String> getExtraActuals() {
			return this.extraActuals;
		}

		public List<String> getMissingExpected() {
			return this.missingExpected;
		}

		/**
		 *
		 * @param messageTemplateWithMissingExpectedAndExtraActuals one %s for all missing expected, and one %s for all extra actuals
		 */
		public String asText(final String messageTemplateWithMissingExpectedAndExtraActuals) {
			// Removes the brackets that List.toString adds, so [a, b] becomes "a, b", and an empty
			// list gives "".
			String scrubbedMissingColumns = missingExpected.toString().replaceAll("(?s)^\\[(.*)\\]", "$1");
			String scrubbedExtraColumns = extraActuals.toString().replaceAll("(?s)^\\[(.*)\\]", "$1");
			return String.format(messageTemplateWithMissingExpectedAndExtraActuals, scrubbedMissingColumns,scrubbedExtraColumns);
		}
		public String asText(final String messageTemplateWithMissingExpected,final String messageTemplateWithExtraActuals,final String messageTemplateWithMissingExpectedAndExtraActuals) {
			String actualTemplate = messageTemplateWithMissingExpectedAndExtraActuals;
			// If both lists are empty, the missing-expected template is used, because the check on
			// extraActuals runs last.
			if (missingExpected.isEmpty()) {
				actualTemplate = messageTemplateWithExtraActuals;
			}
			if (extraActuals.isEmpty()) {
				actualTemplate = messageTemplateWithMissingExpected;
			}
			return this.asText(actualTemplate);
		}

		public void throwRuntimeException(final String messageTemplateWithMissingExpected,final String messageTemplateWithExtraActuals,final String messageTemplate) {
			// Always throws. The exception type is private, so callers can only catch it as a
			// RuntimeException.
			throw new CSVFormatMismatch(this.asText(messageTemplateWithMissingExpected,messageTemplateWithExtraActuals,messageTemplate));
		}

		private static class CSVFormatMismatch extends RuntimeException {
			private static final long serialVersionUID = 1L;
			public CSVFormatMismatch(String message) {
				super(message);
			}
		}
	}
}
