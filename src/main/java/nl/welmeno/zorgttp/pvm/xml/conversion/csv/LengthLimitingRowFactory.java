package nl.welmeno.zorgttp.pvm.xml.conversion.csv;

import java.io.File;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRow;
import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRowFactory;
import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRowFactoryImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * Delegate-based CSVRow factory, which validates each cell value's length and the total
 * length per row. It also occasionally checks the headers, by default every 100th line.
 * The actual creation of rows is left to the delegate of this class. If a limit is exceeded,
 * an {@link IllegalArgumentException} is thrown by default.
 */

public class LengthLimitingRowFactory implements CSVRowFactory {

	/**
	 * Limits apply to trimmed-blank-aware lengths: blank cells count as zero, so whitespace
	 * padding in blank cells never trips a limit.
	 */
	private int cellLimit = 512;
	private int rowLimit = 8192;
	/**
	 * Zero disables header validation entirely; a negative value still checks lines whose number
	 * is an exact multiple.
	 */
	private int headerCheckInterval = 100;

	private CSVRowFactory delegate = new CSVRowFactoryImpl();


	/**
	 * Compute the maximum length of the cell values and sums them too. Blank cells count as zero
	 * length. If the array is either {@code null} or empty, [0,0] is returned.
	 * @param cells potential data cell values
	 * @return an array holding the maximum and the total length
	 */
	private int[] countMaxAndSum(String[] cells) {
		int max = 0, sum = 0;
		// A null or empty array yields [0, 0], which passes any non-negative limit.
		if(cells!=null && cells.length>0)
			for (String s : cells) {
				int l = StringUtils.isBlank(s) ? 0 : s.length();
				// For cells "ab", "", "abcd" this gives max 4 and sum 6.
				max = l > max ? l : max;
				sum += l;
			}
		return new int[] {max, sum};
	}


	/**
	 * Helper method for reading in headers and datarows. Calls {@link #limitViolation(String, File, int)}
	 * if either of the limits is exceeded.
	 * @param cells the array of data values in raw String form
	 * @param csvFile the file this line of cell values was drawn from
	 * @param lineNumber the line number that was parsed in input reading
	 * @throws IllegalArgumentException if either the maximum cell length or the
	 * row total length exceeds limits
	 */
	void validate(String[] cells, File csvFile, int lineNumber) {
		int[] counts = countMaxAndSum(cells);
		int max = counts[0];
		int sum = counts[1];
		// Both checks run independently; with the throwing default the cell check reports first,
		// while a non-throwing subclass may get two calls for one line.
		if (max > cellLimit) 
			limitViolation("Value length " + max + " exceeds cell limit of " + cellLimit, csvFile, lineNumber);
		if(sum>rowLimit)
			limitViolation("Line length " + sum + " exceeds limit of " + rowLimit, csvFile, lineNumber);
	}


	/**
	 * Process a limit violation. The default behavior is to raise an IllegalArgumentException with
	 * an informative error message; subclasses may handle it otherwise.
	 * @param detailed details on the limit that was exceeded
	 * @param csvFile the file this happened in
	 * @param lineNumber the line that triggered (any of) the exceeded limit(s)
	 * @throws IllegalArgumentException always, by default
	 */
	protected void limitViolation(String detailed, File csvFile, int lineNumber) {
		// Throws NullPointerException instead when csvFile is null.
		throw new IllegalArgumentException("[" + csvFile.getName() + ":" + lineNumber + "] " + detailed);
	}

	
	/**
	 * Validate the cell values (and occasionally the column labels) against the limits, and
	 * have the delegate create the row.
	 * @param csvFile the file from which column labels and cell values are drawn
	 * @param lineNumber the number of the line in the file the cell values are drawn
	 * from (much like the {@code csvFile} argument it is here for debug info purposes)
	 * @param colLabelsRaw the collection of column labels that are associated with
	 * the cell values
	 * @param rawCellValues the String representations of all cells in the row
	 * @param cellSeparator the character(-pattern) that is used for delimiting 
	 * cell values in the raw input of this row
	 * @param quote the character or character group that is used to wrap or quote
	 * values in which delimiters occur
	 * @return the delegate's row if no validations failed
	 */
	@Override
	public CSVRow createNewRow(File csvFile, int lineNumber, List<String> colLabelsRaw, String[] rawCellValues, String cellSeparator, String quote) {
		// Data cells are checked on every line before the labels, so an oversized cell is reported
		// even on lines that also check headers.
		validate(rawCellValues, csvFile, lineNumber);
		// Labels are checked on lines below 3 and on every multiple of the interval, so with 100
		// that is lines 1, 2, 100, 200 and so on.
		if (
			colLabelsRaw != null
			&& headerCheckInterval != 0
			&& (lineNumber < 3
				||	lineNumber % headerCheckInterval == 0)) {
			validate(
					colLabelsRaw.toArray(new String[colLabelsRaw.size()]),
					csvFile,
					lineNumber >= headerCheckInterval ? lineNumber : 1);
		}
		// The delegate only runs when no limit violation was raised.
		return delegate.createNewRow(csvFile, lineNumber, colLabelsRaw, rawCellValues, cellSeparator, quote);
	}


	/**
	 * Replacement CSVRowFactory instance to create the actual rows.
	 * @param delegate the substitute row-factory
	 */
	public void setDelegate(CSVRowFactory delegate) {
		this.delegate = delegate;
	}


	/**
	 * The maximum cell length.
	 * @param cellLimit
	 * @see #limitViolation(String, File,  int)
	 */
	public void setCellLimit(int cellLimit) {
		this.cellLimit = cellLimit;
	}


	/**
	 * The maximum total length per row.
	 * @param rowLimit
	 * @see #limitViolation(String, File, int)
	 */
	public void setRowLimit(int rowLimit) {
		this.rowLimit = rowLimit;
	}


	/**
	 * Number of rows in between header validations.
	 * @param headerCheckInterval
	 * @see #validate(String[], File, int)
	 */
	public void setHeaderCheckInterval(int headerCheckInterval) {
		this.headerCheckInterval = headerCheckInterval;
	}
}
