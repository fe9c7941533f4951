/*
 * Reads a control CSV whose filename column names the batch files; the base constructor loads
 * every row at once, and getBatchContent later resolves each name against the control file's
 * directory.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;

import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRow;

public class ChimioOkFile extends BaseControlFile {
	public ChimioOkFile(File input, String charsetName, String separator, boolean firstLineForColumnLabels, String quote, boolean addMissingOKFile) {
		super(input, charsetName, separator, firstLineForColumnLabels, quote, addMissingOKFile);
	}

	public ChimioOkFile(File input, String charsetName, String separator, boolean firstLineForColumnLabels, String quote, String patientFileRegex, boolean addMissingOKFile) {
		this(input, charsetName, separator, firstLineForColumnLabels, quote, addMissingOKFile);
		// Set after the rows are read, which works because the regex is first used when
		// getBatchContent sorts; null skips sorting.
		this.patientFileRegex = patientFileRegex;
	}

	/**
	 * The only requirement is that the incoming rows include a cell labeled 'filename'
	 * @see BaseControlFile#rowToFilename(CSVRow)
	 */
	@Override
	protected String rowToFilename(CSVRow row) {
		return row.getValue("filename");
	}
}
