/*
 * Selects the target file by a configured fixed name inside the given directory, without checking
 * that it exists.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;

public class FixedTargetFileStrategy implements TargetFileSelectionStrategy {
	private String targetFileName;

	@Override
	public File findTargetFile(File directory) {
		return new File(directory, targetFileName);
	}

	public void setTargetFileName(String targetFileName) {
		this.targetFileName = targetFileName;
	}
}
