package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.services.serverresource.ResourceInitialisationFailureException;
import nl.dorvolio.zorgttp.pvm.services.serverresource.UnsupportedFormatException;
import nl.dorvolio.zorgttp.pvm.services.serverresource.ZorgTTPServerResource;
import nl.dorvolio.zorgttp.pvm.xml.route.akwa.prestaties.GroupConsultPrestatie;
import nl.dorvolio.zorgttp.pvm.xml.route.akwa.prestaties.IndividualConsultPrestatie;
import nl.dorvolio.zorgttp.pvm.xml.route.akwa.prestaties.OverigePrestaties;
import nl.dorvolio.zorgttp.pvm.xml.route.akwa.prestaties.VerblijfsDagPrestatie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table of PrestatieInfo keyed by code. The prestatie type of each row chooses which PrestatieInfo
 * subclass is created.
 */
public class PrestatieData extends DataTable<PrestatieInfo> implements ZorgTTPServerResource {
	private static final Logger LOGGER = LoggerFactory.getLogger(PrestatieData.class);

	/**
	 * Get the PrestatieInfo for the given code.
	 *
	 * @param code the getCode of the prestatie to find
	 * @return null or PrestatieInfo
	 */
	PrestatieInfo getPrestatieTypeWithCode(String code) {
		return getItemForCode(code);
	}

	@Override
	String getCode(PrestatieInfo prestatieInfo) {
		return prestatieInfo.getCode();
	}

	/**
	 * Special routine that reads xml data in the correct format
	 * and fills the PrestatieInfo table.
	 *
	 * @param reader contains the xml data to read
	 * @return number of rows that were read
	 */
	protected int loadData(XMLEventReader reader, String format) throws Exception {
		// Only format "1.0" is accepted; an empty result is an initialisation failure rather than
		// an empty table.
		if ("1.0".equals(format)) {
			int count = readVersion1Format(reader);
			if (count == 0) {
				LOGGER.warn("No records found for PrestatieData");
				throw new ResourceInitialisationFailureException("managed.resource.no.contents");
			}
			return count;
		}
		throw new UnsupportedFormatException(format);
	}

	/**
	 * Add a row of data to the collection of PrestatieInfo
	 *
	 * @param prestatieType The type of the prestatie
	 * @param row         the columns of this row
	 * @param prestaties the collection to add the new prestatie to
	 * @return true iff the row was valid
	 */
	@Override
	boolean addRowToTableInput(String prestatieType, String[] row, ArrayList<PrestatieInfo> prestaties) {
		// Rows with fewer than two columns are skipped and reported through the false return.
		// Longer rows are passed whole to the subclass constructor.
		if (row.length <= 1) {
			String rowForLogging = Arrays.toString(row);
			LOGGER.info("Too few parameters for creating new PrestatieInfo. Skipping this one: {}.", rowForLogging);
			return false;
		}
		// An unrecognised type is not rejected; it falls back to a plain PrestatieInfo, so a
		// misspelt type loses its specific subclass without any error.
		switch (prestatieType) {
		case "IndividueelConsult" -> prestaties.add(new IndividualConsultPrestatie(row));
		case "GroepsConsult" -> prestaties.add(new GroupConsultPrestatie(row));
		case "Verblijfsdag" -> prestaties.add(new VerblijfsDagPrestatie(row));
		case "OverigePrestaties" -> prestaties.add(new OverigePrestaties(row));
		default -> prestaties.add(new PrestatieInfo(row));
		}
		return true;
	}

	@Override
	public String getInformationString() {
		return "PrestatieData resource version " + version + ", url " + updateUrl;
	}
}
