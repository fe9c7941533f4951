/*
 * Turns a failed input into a small XML failure document and hands it to a file-based reader.
 * createXMLEventReader asks the information service for a bean and fills the template's
 * placeholders with the app version, the escaped input path and an optional report element. It
 * writes the result to a temp file and returns a reader over that file. setInformationService must
 * be called first.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.FileZorgTTPXMLInputFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a file-based reader for 'failure files' generated when the upload
 * process encounters an insuperable obstacle.
 */
public class FailureMessageInputFactory implements ZorgTTPXMLInputFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(FailureMessageInputFactory.class);

	FailureInformationService informationService;

	/**
	 * Reads the generated temp file; its event reader is what callers receive.
	 */
	FileZorgTTPXMLInputFactory fif = new FileZorgTTPXMLInputFactory();

	/**
	 * FILE_PATH, APPINFO_VERSION and REPORT_ELEMENT are replaced by plain text search, so a
	 * template given through setTemplate must use the same tokens, or that value is left out.
	 */
	String template = "<?xml version='1.0' ?>\n" + "<ZorgTTP>\n" + "<PVM>\n"
			+ "\t<Header inputType='client_side_failure' file='FILE_PATH'>\n" + "\t\t<appInfo version='APPINFO_VERSION' />\n"
			+ "\t\tREPORT_ELEMENT\n" + "\t</Header>\n" + "</PVM>\n" + "</ZorgTTP>\n";

	@Override
	public XMLEventReader createXMLEventReader(final File input, final ProgressTracker tracker) throws Exception {
		return fif.createXMLEventReader(writeFailureMessage(input, informationService), tracker);
	}

	protected File writeFailureMessage(final File input, final FailureInformationService informationService) throws Exception {
		final FailureInformationBean info = informationService.getFailureInformation(input);
		LOGGER.info("info={}", info.toString());

		// The temp file is removed only when the JVM exits, so each failure leaves a file on disk
		// until then.
		final File tmp = File.createTempFile("zorgttp_fail_", ".xml");
		tmp.deleteOnExit();
		// Written as UTF-8, which is the encoding assumed when the XML declaration names none.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
			String text = template;
			// StringUtils.replace returns the text unchanged for a null replacement, so a null
			// version leaves the APPINFO_VERSION token in the output.
			text = StringUtils.replace(text, "APPINFO_VERSION", info.getAppVersion());
			text = StringUtils.replace(text, "FILE_PATH", StringEscapeUtils.escapeXml10(input.getPath()));
			// Becomes an empty string when the bean has no report content.
			text = StringUtils.replace(text, "REPORT_ELEMENT", reportElement(info.getReport(), info.getReportEncoding(), info.getReportLocation()));
			w.write(text);
		}
		return tmp;
	}

	protected String reportElement(String content, final String encoding, final String location) {
		if (content != null) {
			final StringBuilder buf = new StringBuilder();
			// Only the location is escaped; the content is appended verbatim, as the service
			// produced it.
			buf.append("<report encoding='").append(encoding).append("' location='").append(StringEscapeUtils.escapeXml10(location)).append("'>\n");
			buf.append(content);
			content = null;
			buf.append("\n</report>");
			return buf.toString();
		}
		return "";
	}

	public void setTemplate(final String template) {
		this.template = template;
	}

	public void setInformationService(final FailureInformationService informationService) {
		this.informationService = informationService;
	}

}
