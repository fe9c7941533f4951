/*
 * Loads data-minimisation rules from a semicolon-separated CSV and answers which of them apply to
 * an input file for given destinations. loadCSV skips the header and lets rows with an empty first
 * cell inherit the previous file type. Reserved keyword rows set file type detection, charset,
 * blank scope and version, and all other rows become Restriction objects, which are rescoped and
 * then validated. At query time fileTypeFromRecord1 reads the file type from a record near the top
 * of the input. isUnrestricted and restrictionsFor then match the rules of that type whose
 * operation restricts any of the destinations.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import nl.zorgttp.core.i18n.ITranslator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRestrictionConfiguration
{

	private static final Logger LOGGER = LoggerFactory.getLogger(UserRestrictionConfiguration.class);

	private String version = "0";

	/**
	 * By default the file type is read from a line starting with "1": 20 characters from the 2nd
	 * position, which are string indices 1 to 20.
	 */
	private String recordKeyForFileType = "1";
	private int fileTypeStartingPositionBase1 = 2;
	private int fileTypeLength = 20;

	private String charsetName = "WINDOWS-1252";	// any charset will affect record length

	/**
	 * when false, blank operations without destinations are rescoped to the destinations
	 * named in the configuration
	 */
	private boolean isBlankScopeGlobal = false;
	/**
	 * Passed to the validator on each load; set it before loadCSV, because the validator uses it
	 * to word any error it reports.
	 */
	private ITranslator translator;

	/**
	 * Emptied at the start of each loadCSV, so a reload replaces the earlier rules.
	 */
	private final List<Restriction> rules = new ArrayList<>();


	public void loadCSV(final Reader inputReader, final Collection<String> abbreviations, String appDataDir, String configurationFilename) throws IOException
	{
		this.rules.clear();
		try (final CSVReader reader = new CSVReaderBuilder(inputReader)
			.withCSVParser(new RFC4180ParserBuilder().withSeparator(';').withQuoteChar('"').build())
			.build())
		{
			reader.readNext();// Header line, ignored.

			String[] line;
			String lastFileType = null;
			long lineCount = 0;

			while ((line = reader.readNext()) != null)
			{
				lineCount += 1;

				if (StringUtils.isBlank(line[0]))
				{
					// A blank first cell repeats the last file type. Right after a keyword row
					// that value is null, and such a row is logged and dropped when its cells are
					// read.
					line[0] = lastFileType;
				}
				else {
					lastFileType = line[0];
				}

				if (this.handleReservedKeyword(line))
				{
					// A keyword row ends the current file type group.
					lastFileType = null;
					continue;
				}

				this.readCellsAndAddNewRestriction(line, lineCount, abbreviations);
			}

			// Rescoping runs unless a globalScope row has set the scope to global.
			if(!this.isBlankScopeGlobal)
			{
				this.shrinkRuleScope();
			}
			LOGGER.info("Read version {} containing {} restriction rules.", this.version, this.rules.size());
			// The validator throws on any problem, and the rules read so far stay in this.rules
			// even then.
			new RestrictionConfigurationValidator(this.translator, this.rules, appDataDir, configurationFilename).validate();

		}
		catch (final CsvValidationException e)
		{
			throw new IOException("Malformed CSV", e);
		}
	}

	private boolean handleReservedKeyword(String[] line)
	{
		if ("recordKeyForFileType".equalsIgnoreCase(line[0]))
		{
			this.configureFileTypeDetection(line);
			return true;
		}
		else if ("charset".equalsIgnoreCase(line[0]))
		{
			this.configureCharset(line);
			return true;
		}
		else if ("globalScope".equalsIgnoreCase(line[0]))
		{
			this.isBlankScopeGlobal = this.configureBlankScope(line);
			return true;
		}
		else if ("configVersion".equalsIgnoreCase(line[0]))
		{
			this.version = this.configureVersion(line);
			return true;
		}
		return false;
	}

	private String configureVersion(final String[] line)
	{
		if(line.length > 1 && StringUtils.isNoneBlank(line[1]))
		{
			return line[1].trim();
		}
		return this.version;
	}

	private void readCellsAndAddNewRestriction(final String[] line, final long lineCount, final Collection<String> allDestinations)
	{
		// Rows with three cells or fewer are skipped without a log entry.
		if (line.length > 3)
		{
			try
			{
				final Restriction restriction = new Restriction(line[0].trim(), line[1].trim(), Integer.parseInt(line[2].trim()), Integer.parseInt(line[3].trim()), lineCount + 1,
					new RestrictionOperation(line[4],allDestinations));
				this.rules.add(restriction);
			}
			catch (final RuntimeException rte)
			{
				// Any parse failure, such as a non-numeric start or an unknown destination, is
				// logged, and only that row is dropped while loading goes on.
				LOGGER.error("Error {}/'{}' in line {}: {}", rte.getClass().getSimpleName(), rte.getMessage(), lineCount, StringUtils.joinWith(";", line));
			}
		}
	}

	private void shrinkRuleScope()
	{
		// Gathers every destination named in any rule's operation.
		final Set<String> destinationsInOperations =this.rules.stream()
			.map(Restriction::operation)
			.filter(ops -> ops.getDestinations() != null)
			.flatMap(ops -> ops.getDestinations().stream())
			.collect(Collectors.toSet());
		if(destinationsInOperations.size()<2)
		{
			LOGGER.warn("The configuration only applies to {} destinations: {}",destinationsInOperations.size(), destinationsInOperations);
		}
		final List<Restriction> rescoped = this.rules.stream().map(r -> this.applyDestinationScopeToBlanketOperation(r, destinationsInOperations)).toList();
		this.rules.clear();
		this.rules.addAll(rescoped);
	}

	private Restriction applyDestinationScopeToBlanketOperation(final Restriction r, final Collection<String> destinations)
	{
		// Only a BLANK operation whose destination list is null is replaced; every other rule is
		// returned as it is.
		if(r.operation().getOperationType() == RestrictionOperationTypes.BLANK && r.operation().getDestinations() == null )
		{
			return new Restriction(r.filetype(), r.key(), r.start(), r.length(), r.lineNumber(),
				new RestrictionOperation(StringUtils.joinWith(":", destinations) + ":blank"));
		}
		return r;
	}

	private boolean configureBlankScope(String[] line)
	{
		if(line.length > 1 && StringUtils.isNoneBlank(line[1]))
		{
			// parseBoolean gives true only for "true" in any letter case, so any other value,
			// including one with surrounding spaces, gives false.
			return Boolean.parseBoolean(line[1]);
		}
		return false;
	}


	private void configureCharset(final String[] line)
	{
		if (line.length > 1)
		{
			final String cs = line[1].trim();
			try
			{
				// forName throws IllegalArgumentException subclasses for unknown or malformed
				// names, and in that case the previous charset stays in place.
				Charset.forName(cs);
				this.charsetName = cs;
				LOGGER.info("Overriding charset {}", cs);
			}
			catch (final IllegalArgumentException e)
			{
				LOGGER.warn("Ignoring character set override in {}", StringUtils.joinWith(";", line));
			}
		}
	}

	private void configureFileTypeDetection(final String[] line)
	{
		if (line.length > 3)
		{
			// The key is used untrimmed, so any spaces around it must also be at the start of the
			// file's lines.
			this.recordKeyForFileType = line[1];
			try
			{
				// A non-numeric position or length keeps its previous value, independently of the
				// other.
				this.fileTypeStartingPositionBase1 = Integer.parseInt(line[2].trim());
			}
			catch (final NumberFormatException ignored)
			{
				// keep the current starting position
			}
			try
			{
				this.fileTypeLength = Integer.parseInt(line[3].trim());
			}
			catch (final NumberFormatException ignored)
			{
				// keep the current length
			}
			LOGGER.info("Overriding default file type parameters: key '{}' at pos {} (1-based) and length {}", this.recordKeyForFileType, this.fileTypeStartingPositionBase1,
				this.fileTypeLength);
		}
	}

	public boolean isUnrestricted(final File input, final Collection<String> destinationKeys) 
	{
		final String filetype = this.fileTypeFromRecord1(input);
		// True when no rule for this file type restricts any of the destinations; an empty
		// destination collection always gives true.
		return !this.rules.stream()
			.anyMatch(
				r -> filetype.equalsIgnoreCase(r.filetype())
					&& destinationKeys.stream().anyMatch(d -> r.operation().restrictedFor(d))
			);
	}

	public List<Restriction> restrictionsFor(final File input, final Collection<String> destinationKeys)
	{
		final String filetype = this.fileTypeFromRecord1(input);
		return this.rules.stream()
			.filter(
				r -> filetype.equalsIgnoreCase(r.filetype())
					&& destinationKeys.stream().anyMatch(d -> r.operation().restrictedFor(d))
			)
			.toList();
	}

	/**
	 * Looks at no more than 20 lines. The first line that starts with the record key and has
	 * fileTypeLength characters from the start position gives the trimmed substring, so with the
	 * defaults a line needs at least 21 characters. On a read failure or when no line matches, it
	 * returns a descriptive text beginning with __ instead of null.
	 */
	public String fileTypeFromRecord1(final File input)
	{
		int count = 0;
		try (BufferedReader r = new BufferedReader(new FileReader(input, Charset.forName(this.charsetName))))
		{
			String line;
			while ((line = r.readLine()) != null && count < 20)
			{
				count++;
				if (line.startsWith(this.recordKeyForFileType))
				{
					if ((line.length() - this.fileTypeStartingPositionBase1 + 1) >= this.fileTypeLength)
					{
						return line.substring(this.fileTypeStartingPositionBase1 - 1, (this.fileTypeStartingPositionBase1 - 1) + this.fileTypeLength).trim();
					}
				}
			}
		}
		catch (final IOException e)
		{
			return "__unknown_due_to " + e.getClass().getSimpleName() + ": " + e.getMessage();
		}
		LOGGER.warn("File type detection failed, scanned {} lines for suitable recordtype '{}' and {} characters at pos {}.", count, this.recordKeyForFileType,
			this.fileTypeLength, this.fileTypeStartingPositionBase1);
		return "__no_file_type_found: " + count + " lines scanned for record key " + this.recordKeyForFileType;
	}




	public String getVersion()
	{
		return this.version;
	}

	public void setTranslator(final ITranslator translator)
	{
		this.translator = translator;
	}
}
