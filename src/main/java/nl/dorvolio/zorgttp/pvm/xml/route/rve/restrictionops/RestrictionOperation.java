package nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestrictionOperation
{

	private static final Logger LOGGER = LoggerFactory.getLogger(RestrictionOperation.class);

	private final RestrictionOperationTypes operationType;
	private final List<String> destinations = new ArrayList<>();
	private final List<Character> allowedSeparators = Arrays.asList('-', '_', ':', '+', '/');
	private final String BLANK = "BLANK";
	private final String KEEP = "KEEP";


/**
	 * Takes a String of digits/letters/symbols giving a destination name, followed by a separator, followed by a destination
	 * name, followed by the same separator, followed by an indicator for the restriction operation of type BLANK or KEEP
	 * @param destinationAndOperationType the configuration string to parse
	 */
	RestrictionOperation(String destinationAndOperationType)
	{
		// Determine if destinations are explicitly stated, check separator
		// Parse and forward to processing
		String input = destinationAndOperationType.trim().toUpperCase();
		boolean operationTypeIsBlank = input.endsWith(BLANK);
		boolean operationTypeIsKeep = input.endsWith(KEEP);
		if (!operationTypeIsBlank && !operationTypeIsKeep)
		{
			LOGGER.warn("Invalid Operation Type for RestrictionOperation");
			throw new IllegalArgumentException("Invalid Operation Type for RestrictionOperation");
		}

		int operationTypeStartIndex = determineOperationTypeStartIndex(operationTypeIsBlank, input);

		// An index of 0 means the string is only the operation word, leaving the destination list
		// empty.
		if (destinationNamesPresent(operationTypeStartIndex))
		{
			handleSubmittedDestinationNames(input, operationTypeStartIndex);
		}
		this.operationType = determineOperationType(operationTypeIsBlank);
	}

	/**
	 * Parses the configuration string and checks the destinations named in it against the known destinations.
	 * @param destinationAndOperationType The configuration string to parse into a BLANK/KEEP operation for destinations
	 * @param allDestinations the known destination names, compared case-insensitively
	 */
	RestrictionOperation(final String destinationAndOperationType, final Collection<String>  allDestinations)
	{
		this(destinationAndOperationType);
		if(this.destinations.isEmpty())
		{
			return;
		}
		final List<String> universe = allDestinations.stream().map(this::normalize).toList();
		final List<String> unknowns = this.destinations.stream().filter(d -> !universe.contains(d)).toList();
		if(!unknowns.isEmpty())
		{
			throw new IllegalArgumentException("Unknown destination in '" + destinationAndOperationType + "': " + unknowns );
		}
	}

	private boolean destinationNamesPresent(int operationTypeStartIndex)
	{
		return operationTypeStartIndex > 0;
	}

	private int determineOperationTypeStartIndex(boolean operationTypeIsBlank, String input)
	{
		return operationTypeIsBlank ? input.indexOf(BLANK) : input.indexOf(KEEP);
	}

	private void handleSubmittedDestinationNames(String input, int index)
	{
		// The separator is the character right before the operation word, e.g. ':' in "A:B:BLANK".
		char separator = input.charAt(index - 1);

		if (!allowedSeparators.contains(separator))
		{
			LOGGER.warn("Invalid separator for creating Restriction Operation: {}", separator);
			throw new IllegalArgumentException("Invalid separator for creating Restriction Operation: " + separator);
		}
		// Splitting "A:B:BLANK" on ':' gives [A, B, BLANK]; everything except the last part is
		// kept as a destination.
		ArrayList<String> destinationsAndOperationType = new ArrayList<>(Arrays.asList(input.split(Pattern.quote(String.valueOf(separator)))));
		destinations.addAll(destinationsAndOperationType.subList(0, destinationsAndOperationType.size() - 1));
	}

	private RestrictionOperationTypes determineOperationType(boolean operationTypeIsBlank)
	{
		return operationTypeIsBlank ? RestrictionOperationTypes.BLANK : RestrictionOperationTypes.KEEP;
	}

	RestrictionOperationTypes getOperationType()
	{
		return operationType;
	}


/**
	 * Determine whether this operation applies, based on destination and operation type
	 * @param destination incoming request destination
	 * @return true if the operation applies to this destination
	 */
	public boolean restrictedFor(final String destination)
	{
		final String clientToCheck = this.normalize(destination);

		if (this.operationType == RestrictionOperationTypes.BLANK)
		{
			return destinations.isEmpty() || destinations.contains(clientToCheck);
		}
		else
		{
			if (!destinations.isEmpty())
			{
				return !destinations.contains(clientToCheck);
			}
			else
			{
				// There is an operationType KEEP, but no destinations => no blanking for any destination.
				return false;
			}
		}
	}

	private String normalize(final String destination)
	{
		return destination.trim().toUpperCase();
	}


	List<String> getDestinations()
	{
		return this.destinations;
	}

}
