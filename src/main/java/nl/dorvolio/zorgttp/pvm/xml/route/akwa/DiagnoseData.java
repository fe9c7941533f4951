/*
 * Table mapping diagnose codes to diagnose groups, loaded only from version "1.0" CSV data. In
 * each accepted row the first column is the code and the third is the group; the second column is
 * not used.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.services.serverresource.ResourceInitialisationFailureException;
import nl.dorvolio.zorgttp.pvm.services.serverresource.UnsupportedFormatException;
import nl.dorvolio.zorgttp.pvm.services.serverresource.ZorgTTPServerResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnoseData extends DataTable<DiagnoseInfo> implements ZorgTTPServerResource {

	private static final Logger LOGGER = LoggerFactory.getLogger(DiagnoseData.class);

	@Override
	String getCode(DiagnoseInfo diagnoseInfo) {
		return diagnoseInfo.getCode();
	}

	protected int loadData(XMLEventReader dataEvents, String version) throws Exception {
		if ("1.0".equals(version)) {
			int count = readVersion1Format(dataEvents);
			// When this fires, setData has already run with an empty list, so the table is empty
			// as well.
			if (count == 0) {
				LOGGER.warn("No records found for DiagnoseData");
				throw new ResourceInitialisationFailureException("managed.resource.no.contents");
			}
			return count;
		}
		// Any version other than "1.0", including null, is rejected.
		throw new UnsupportedFormatException(version);
	}

	@Override
	boolean addRowToTableInput(String key, String[] row, ArrayList<DiagnoseInfo> t) {
		// Rows with more or fewer than three columns are logged and not added.
		if (row.length != 3) {
			String rowForLog = Arrays.toString(row);
			LOGGER.info("Incorrect number of parameters ({} != 3) for creating DiagnoseInfo. Skipping this one: {}", row.length, rowForLog);
			return false;
		}
		t.add(new DiagnoseInfo(row[0], row[2]));
		return true;
	}

	public String getInformationString() {
		return "DiagnoseData resource version " + version + ", url " + updateUrl;
	}
}
