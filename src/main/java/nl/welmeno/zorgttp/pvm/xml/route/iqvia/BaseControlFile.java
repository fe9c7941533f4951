package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRow;
import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRowIteratorImpl;

/**
 * Generic control file, a CSV file whose rows each name a file of the batch.
 * Subclasses determine how a row is turned into a filename. The listed files are
 * ordered so that patient files come first by default.
 */
class BaseControlFile {

	/**
	 * Default pattern for matching patient files. The admitted regex is very liberal,
	 * the default value being {@code "(?i).*_patient_.*"}
	 */
	public static final String DEFAULT_PATIENT_FILE_REGEX = "(?i).*_patient_.*";
	/**
	 * Stays false until a read finishes with at least one row and a clean close, so an empty
	 * control file is treated as malformed.
	 */
	boolean contentValid = false;
	List<CSVRow> rows = new ArrayList<>();
	File me;
	String patientFileRegex = DEFAULT_PATIENT_FILE_REGEX;

	boolean addMissingOK = true;

	private int patientFileRank = 0;

	private int otherFileRank = 9;


	BaseControlFile() {
	}

	public BaseControlFile(File input, String charsetName, String separator, boolean firstLineForColumnLabels, String quote, boolean addMissingOKFile) {
		me = input;
		addMissingOK = addMissingOKFile;
		readCsvContent(input, charsetName, separator, firstLineForColumnLabels, quote, addMissingOKFile);
	}


	protected void readCsvContent(File input, String charsetName, String separator, boolean firstLineForColumnLabels, String quote, boolean addMissingOKFile) {
		me = input;
		addMissingOK = addMissingOKFile;
		// The local iterator shadows the rows field; rows are appended to this.rows via the
		// explicit this.
		CSVRowIteratorImpl rows = new CSVRowIteratorImpl(input, charsetName, true);
		try {
			rows.setSeparator(separator);
			rows.setQuote(quote);
			rows.setFirstLineForColumnLabels(firstLineForColumnLabels);
			while(rows.hasNext())
				this.rows.add(rows.next());
		} finally {
			try {
				rows.closeCsvInput();
				// Validity is set only after the input closes; a close failure marks the content
				// invalid even when rows were read.
				contentValid = !this.rows.isEmpty();
			} catch (IOException ioe) {
				contentValid = false;
			}
		}
	}


	public List<File> getBatchContent() {
		if (!contentValid)
			throw new IllegalStateException("Malformed content in " + (me!=null ? me.getPath() : "[null]"));
		List<File> files = new ArrayList<>();
		for (CSVRow row : rows) {
			File f = rowToFile(row);
			if (f != null)
				files.add(f);
		}
		// Rows that yield no filename or an unsafe path are skipped silently before ordering.
		return reviewedFileList(files);
	}


	protected List<File> reviewedFileList(List<File> files) {
		if (patientFileRegex != null)
			Collections.sort(files, createComparator(patientFileRegex, getPatientFileRank(), getOtherFileRank()));
		boolean includesControl = false;
		// Matches by bare name as well as by full path, so a listed entry in another directory
		// still counts as the control file.
		for (File f : files)
			if (f.getName().equals(me.getName()) || f.equals(me))
				includesControl = true;
		// Appended after sorting, so the control file always ends the list regardless of its rank.
		if (!includesControl && addMissingOK)
			files.add(me);
		return files;
	}

	protected Comparator<File> createComparator(final String patientFileRegex, final int patientFileRank, final int defaultRank) {
		return new Comparator<File>() {
			Pattern pattern = Pattern.compile(patientFileRegex);
			@Override
			public int compare(File f1, File f2) {
				int rank1 = rank(f1.getName()), rank2 = rank(f2.getName());
				// Subtraction is safe only while ranks stay small; extreme ranks of opposite sign
				// could overflow and invert the order.
				return rank1 - rank2;
			}
			private int rank(String filename) {
				// matches() requires the whole filename to fit the regex, hence the leading and
				// trailing ".*" in the default.
				return pattern.matcher(filename).matches() ? patientFileRank : defaultRank;
			}
		};
	}


	protected File rowToFile(CSVRow row) {
		String filename = rowToFilename(row);
		// Empty names, absolute paths, and paths that climb above the base with "..", are
		// refused, keeping listed files under the control file's directory.
		if(filename == null || filename.isBlank() || !isRelativeWithinBase(filename))
			return null;
		File f = new File(filename);
		if(me.getParentFile()!=null) {
			File pf = new File(me.getParentFile(), filename);
			// The file next to the control file wins unless only the working-directory version
			// exists.
			if(pf.exists()||(!f.exists()))
				f = pf;
		}
		return f;
	}


	protected String rowToFilename(CSVRow row) {
		// The base class lists no files; subclasses supply the column mapping.
		return null;
	}


	private static boolean isRelativeWithinBase(String filename) {
		Path path = Paths.get(filename).normalize();
		// Normalizing first makes "a/../../b" start with ".." and be rejected, while "a/../b" is
		// accepted as "b".
		return !path.isAbsolute() && path.getRoot() == null && !path.startsWith("..");
	}
	

	/**
	 * Rank of the files that match the patient file pattern, used to order the files
	 * of the batch. Set to {@code 0} by default.
	 * @param rank higher means later
	 */
	public void setPatientFileRank(int rank) {
		patientFileRank = rank;
	}


	/**
	 * Any file that does not fit the patient file pattern 
	 * gets this rank. Set to {@code 9} by default.
	 * @param rank higher means later
	 */
	public void setOtherFileRank(int rank) {
		otherFileRank = rank;
	}

	
	/**
	 * Retrieve the set rank for files that are not patient files. By default,
	 * this is {@code 9}.
	 * @return the higher the later
	 */
	public int getOtherFileRank() {
		return otherFileRank;
	}

	
	/**
	 * Retrieve the set rank for file that contain (likely) patient details,
	 * which are identified by the filename pattern (the regular expression)
	 * Set to {@code 0} by default.
	 * @return the higher the later
	 */
	public int getPatientFileRank() {
		return patientFileRank;
	}

}
