/*
 * Builds a batch's file list by reading the control file as a ChimioOkFile and returning its
 * ordered content, passing true so the control file is appended when it is not listed.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.welmeno.zorgttp.pvm.service.controller.PvmMultiFileFromCsvProcessor;

public class ChimiOkFileListFactory implements PvmMultiFileFromCsvProcessor.FileListFactory {
	@Override
	public List<File> readFileList(File input, String charsetName, String separator, String quote, boolean firstLineForColumnLabels) throws TechErrorException {
		try {
			return new ChimioOkFile(input, charsetName, separator, firstLineForColumnLabels, quote, true).getBatchContent();
		} catch (RuntimeException rte) {
			// An empty or unreadable control file makes getBatchContent throw
			// IllegalStateException, surfacing here with its cause kept.
			throw new TechErrorException("No files to process: " + rte.getMessage(), rte);
		}
	}
}
