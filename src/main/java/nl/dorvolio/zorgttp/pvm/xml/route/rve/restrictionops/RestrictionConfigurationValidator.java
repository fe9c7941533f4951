/*
 * Checks loaded restriction rules and gathers every problem into one message before throwing
 * UserRestrictionConfigurationException. Rules are grouped by file type, then by record key, and
 * sorted by start position. Each rule is then checked for a zero length, a start of 0 or below,
 * and overlap with the rules that sort after it. The sort comparator itself reports rules that
 * share a start.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nl.dorvolio.zorgttp.pvm.i18n.Translator;
import nl.zorgttp.core.i18n.ITranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestrictionConfigurationValidator
{

	private static final Logger LOGGER = LoggerFactory.getLogger(RestrictionConfigurationValidator.class);

	private Map<String, List<Restriction>> rulesGroupedByFileType;
	/**
	 * Collects the messages, each joined on after a newline; if it is still empty after the
	 * checks, the configuration passed.
	 */
	private String errorMessage = "";
	private ITranslator translator;


	RestrictionConfigurationValidator(final ITranslator translator, final List<Restriction> rules, String appDataDir, String configurationFilename)
	{
		this.translator = translator;

		LOGGER.info("Validating data minimisation configuration in file '{}' at path '{}'", configurationFilename, appDataDir);
		this.rulesGroupedByFileType = rules.stream().collect(Collectors.groupingBy(Restriction::filetype));
	}

	void validate()
	{
		checkOverlapByFileType();

		if(!errorMessage.isEmpty())
		{
			// The intro goes first, so the thrown message opens with it and lists every collected
			// error after it.
			String errorIntro = translator.getTextOrDefault("restrictionConfiguration.error.intro", """


					Fout bij het valideren van de configuratie voor dataminimalisatie.
					Zie het logbestand voor een overzicht van alle fouten.""");
			errorMessage = String.join("\n", errorIntro, errorMessage);
			throw new UserRestrictionConfigurationException(errorMessage);
		}
	}

	private void checkOverlapByFileType()
	{
		for(Map.Entry<String, List<Restriction>> rule : this.rulesGroupedByFileType.entrySet())
		{
			final Map<String, List<Restriction>> rulesGroupedByRecordType = rule.getValue().stream().collect(Collectors.groupingBy(Restriction::key));
			this.findOverlappingOperations(rulesGroupedByRecordType);
		}
	}

	private void findOverlappingOperations(Map<String, List<Restriction>> rulesGroupedByRecordType)
	{
		for(Map.Entry<String, List<Restriction>> r : rulesGroupedByRecordType.entrySet())
		{
			ArrayList<Restriction> restrictions = new ArrayList<>(r.getValue());

			// The comparator appends a message whenever it compares two rules with the same start,
			// so same-start errors are produced during sorting.
			restrictions.sort(this::sortByStartIndex);
			this.determineOverlapInOperation(restrictions);
		}
	}

	private void determineOverlapInOperation(List<Restriction> restrictionsByStartIndex)
	{
		// copy shrinks as the loop advances, so each rule is compared only with the rules that
		// sort after it, and an overlapping pair is reported once, under the earlier rule.
		ArrayList<Restriction> copy = new ArrayList<>(restrictionsByStartIndex);
		for(Restriction restriction : restrictionsByStartIndex)
		{
			long lineNumber = restriction.lineNumber();
			if (restriction.length() == 0) {
				String message = translator.getTextOrDefault("restrictionConfiguration.missing.restriction.length", MessageFormat.format("Er is geen aantal posities ingesteld voor de blank/keep-operatie op regel {0}.", lineNumber));
				errorMessage = String.join("\n", errorMessage, message);
			}

			// A start of 0 or below counts as no start position being set.
			if(restriction.start() <= 0) {
				String message = translator.getTextOrDefault("restrictionConfiguration.missing.start.position", MessageFormat.format("Er is geen startpositie ingesteld voor de blank/keep-operatie op regel {0}.", lineNumber));
				errorMessage = String.join("\n", errorMessage, message);
			}
			copy.remove(restriction);
			int startIndex = restriction.start();
			// end is exclusive: a rule at start 5 with length 3 covers positions 5 to 7, so a
			// later rule starting at 7 overlaps and one starting at 8 does not.
			int end = restriction.length() + startIndex;
			// the remaining rules start at or after this one, so any of them starting before its end overlaps
			List<Restriction> restrictionWithOverlap = copy.stream().filter(x -> x.start() < end).toList();

			if(!restrictionWithOverlap.isEmpty()) {
				// All overlapping rules go into one message with their line numbers joined by
				// commas, for example 12, 14.
				List<String> lineNumbersForOverlap = restrictionWithOverlap.stream().map(x -> String.valueOf(x.lineNumber())).toList();
				String lineNumbers = String.join(", ", lineNumbersForOverlap);
				String overlapMessage =  translator.getTextOrDefault("restrictionConfiguration.overlapping.lines", MessageFormat.format("De blank/keep-operatie op regel {0} overlapt (deels) met regel {1}.", lineNumber, lineNumbers));
				errorMessage = String.join("\n", errorMessage, overlapMessage);
			}
		}
	}

	private	int sortByStartIndex(Restriction x, Restriction y)
	{
		int compareResult = Integer.compare(x.start(), y.start());

		if(compareResult == 0)
		{
			String message = translator.getTextOrDefault("restrictionConfiguration.operation.same.start.position", MessageFormat.format("Op regel {0} begint de blank/keep-operatie op dezelfde plek als regel {1}.", x.lineNumber(), y.lineNumber()));
			errorMessage = String.join("\n", errorMessage, message );
		}

		return compareResult;
	}

	public void setTranslator(final Translator translator)
	{
		this.translator = translator;
	}
}
