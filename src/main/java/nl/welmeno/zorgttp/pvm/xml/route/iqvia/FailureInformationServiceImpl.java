/*
 * Builds a failure information bean from the shared wizard state, embedding the report file that
 * the state points to. createEncodedReport picks the report file, falling back to a sibling with a
 * _fif suffix when the main one is missing or empty. It then returns an array of encoding and
 * content: sanitized text for .xml files, Base64 for others, or both null when no usable report
 * exists. setWizardState must be called before getFailureInformation, which reads the state
 * directly.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import nl.dorvolio.zorgttp.pvm.gui.WizardState;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Failure information service from a file as input: source file is known but
 * may be broken.
 */
public class FailureInformationServiceImpl implements FailureInformationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(FailureInformationServiceImpl.class);

	/**
	 * A two-null result shared by every failure path. Element 0 is read as the encoding and
	 * element 1 as the content, so both end up null in the bean.
	 */
	private static final String[] NULLIES = new String[] { null, null };

	private WizardState wizardState;

	@Override
	public FailureInformationBean getFailureInformation(final File input) {

		final FailureInformationBean info = new FailureInformationBean();

		info.setReportLocation(wizardState.getReportLocation());
		final String[] er = createEncodedReport();
		info.setReport(er[1]);
		info.setReportEncoding(er[0]);

		info.setAppVersion(wizardState.getAppInfo().getAppVersion());
		info.setUploadErrorMessage(wizardState.getUploadingMsg());
		return info;
	}

	protected String[] createEncodedReport() {
		if (wizardState == null) {
			return NULLIES;
		}
		final String reportLocation = wizardState.getReportLocation();
		if (reportLocation == null) {
			return NULLIES;
		} else {
			File report = new File(reportLocation);
			// The extension is tested on the original location, so a _fif fallback is still
			// handled as XML when the main path ends in .xml or .XML.
			final boolean xmlReport = FilenameUtils.isExtension(reportLocation, new String[] { "xml", "XML" });
			if (!report.exists() || !report.isFile() || report.length() == 0) {
				final File altReport = new File(reportLocation + "_fif");
				if (altReport.exists() && altReport.isFile() && altReport.length() > 0) {
					report = altReport;
				}
			}
			// Only files from 11 bytes up to just under 2 MiB are embedded. For example, a
			// 2,097,152-byte report is refused and logged as a warning.
			if (report.exists() && report.isFile() && report.length() > 10 && report.length() < 2 * 1024 * 1024) {
				if (xmlReport) {
					final SanitizedXmlReport sanitizedXml = new SanitizedXmlReport(report);
					return new String[] { "text/xml", sanitizedXml.asText() };
				} else {
					final ByteArrayOutputStream buf = new ByteArrayOutputStream();
					try (FileInputStream in = new FileInputStream(report)) {
						IOUtils.copy(in, buf);
						return new String[] { "base64", Base64.encodeBase64String(buf.toByteArray()) };
					} catch (final IOException e) {
						// On a read error only a debug line is logged, and both values come back
						// null.
						LOGGER.debug("Exception reading report: " + report.getPath() + ", " + report.length() + ", " + report.lastModified());
						return NULLIES;
					}
				}
			} else {
				LOGGER.warn("Not handling report: " + reportLocation + ", " + report.length() + ", " + report.lastModified());
				return NULLIES;
			}
		}
	}

	public void setWizardState(final WizardState wizardState) {
		this.wizardState = wizardState;
	}

}
