/*
 * Supplies the strings to treat as sensitive for one source record, choosing between the inherited
 * lookup and a CSV patient file. When the record has the MRN label key, the parent class decides.
 * Otherwise the value under the IPP label is matched against the CSV ID column, and the IPP column
 * of the matching row is returned. The setters set the file path, the CSV dialect and the column
 * labels, and they apply to lookups made after they are called.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRow;
import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRowIteratorImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChimioPrivacyInspector extends PrivacyInspector {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChimioPrivacyInspector.class);

	/**
	 * The CSV dialect handed to the row iterator; by default the first line holds the column
	 * labels.
	 */
	private String charsetName = "UTF-8";
	private String separator = ";";
	private boolean firstLineForColumnLabels = true;
	private String quote = "\"";
	private String pathToPatientFile = null;
	/**
	 * Key in the source values whose value is compared with the CSV ID column.
	 */
	private String ippLabel = "hash_0";
	/**
	 * The presence of this key alone, whatever its value, sends the lookup to the parent class.
	 */
	private String mrnLabel = "mrn";
	private String csvLabelID = "pat_id";
	private String csvLabelIPP = "pat_ipp";

	@Override
	protected Set<String> sensitiveStrings(final Map<String, String> sourceValues) {

		// The MRN check runs first, so a record carrying both keys never reaches the patient file.
		if (sourceValues.containsKey(mrnLabel)) {
			return super.sensitiveStrings(sourceValues);
		}
		final String key = ippLabel;
		if (sourceValues.containsKey(key)) {
			final String pat = sourceValues.get(key);
			return retrievePatientSensitiveStrings(getPatientFile(), pat);
		}
		return null;
	}

	private Set<String> retrievePatientSensitiveStrings(final File patientFile, final String pat) {

		// An unset path or a missing or unreadable file yields null rather than an empty set.
		if (patientFile == null || (!patientFile.exists()) || (!patientFile.canRead())) {
			return null;
		}

		final CSVRowIteratorImpl rows = new CSVRowIteratorImpl(getPatientFile(), charsetName, true);
		rows.setQuote(quote);
		rows.setSeparator(separator);

		final HashSet<String> result = new HashSet<>();
		try {
			rows.setSeparator(separator);
			rows.setQuote(quote);
			rows.setFirstLineForColumnLabels(firstLineForColumnLabels);
			while (rows.hasNext()) {
				final CSVRow row = rows.next();
				final String id = row.getValue(csvLabelID);
				// Only the first row whose ID equals pat is used; later rows with the same ID are
				// never read.
				if (pat.equals(id)) {
					final String ipp = row.getValue(csvLabelIPP);
					// IPP values of four characters or fewer are dropped: "1234" gives an empty
					// set while "12345" is kept. The empty set still tells the caller that the
					// patient was found, unlike null.
					if (ipp != null && ipp.length() > 4) {
						result.add(ipp);
					}
					return result;
				}
			}
		} finally {
			try {
				// Runs on both the early return and a full scan, so the CSV input is closed either
				// way.
				rows.closeCsvInput();
			} catch (final IOException ioe) {
				LOGGER.error("Huh?!", ioe);
			}
		}
		// patient not present in the file
		return null;
	}

	private File getPatientFile() {
		if (pathToPatientFile == null) {
			return null;
		}
		return new File(pathToPatientFile);
	}

	/**
	 * @param pathToPatientFile
	 *            the pathToPatientFile to set
	 */
	public void setPathToPatientFile(final String pathToPatientFile) {
		this.pathToPatientFile = pathToPatientFile;
	}

	public void setCsvLabelID(final String csvLabelID) {
		this.csvLabelID = csvLabelID;
	}

	public void setCsvLabelIPP(final String csvLabelIPP) {
		this.csvLabelIPP = csvLabelIPP;
	}

	/**
	 * @param charsetName
	 *            the charsetName to set
	 */
	public void setCharsetName(final String charsetName) {
		this.charsetName = charsetName;
	}

	/**
	 * @param separator
	 *            the separator to set
	 */
	public void setSeparator(final String separator) {
		this.separator = separator;
	}

	/**
	 * @param quote
	 *            the quote to set
	 */
	public void setQuote(final String quote) {
		this.quote = quote;
	}

	public void setIppLabel(String ippLabel) {
		this.ippLabel = ippLabel;
	}

	public void setMrnLabel(String mrnLabel) {
		this.mrnLabel = mrnLabel;
	}

}
