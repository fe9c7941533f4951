/*
 * Carries the values that go into a failure message: the application version, the upload error
 * text, numeric validation and sending results, and a report's location, content and encoding. It
 * is filled by the information service and read by the failure message writer.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Structure containing all fields needed to generate failure messages.
 */
public class FailureInformationBean {

	private String appVersion;
	private String uploadErrorMessage;
	/**
	 * The int results stay zero unless their setters are called.
	 */
	private int validationResult;
	private int sendingResult;
	private String reportLocation;
	private String reportContent;
	/**
	 * Starts as base64 but is overwritten by the service with the encoding from its report array,
	 * which can be null.
	 */
	private String reportEncoding = "base64";

	/**
	 * The report accessors read and write the reportContent field.
	 */
	public String getReport() {
		return reportContent;
	}

	public void setReport(final String report) {
		this.reportContent = report;
	}

	public void setReportEncoding(final String reportEncoding) {
		this.reportEncoding = reportEncoding;
	}

	public String getReportEncoding() {
		return reportEncoding;
	}

	public String getReportLocation() {
		return reportLocation;
	}

	public void setReportLocation(final String reportLocation) {
		this.reportLocation = reportLocation;
	}

	public void setValidationResult(final int validationResult) {
		this.validationResult = validationResult;
	}

	public int getValidationResult() {
		return validationResult;
	}

	public void setSendingResult(final int sendingResult) {
		this.sendingResult = sendingResult;
	}

	public int getSendingResult() {
		return sendingResult;
	}

	public void setUploadErrorMessage(final String uploadErrorMessage) {
		this.uploadErrorMessage = uploadErrorMessage;
	}

	public String getUploadErrorMessage() {
		return uploadErrorMessage;
	}

	public void setAppVersion(final String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	@Override
	public String toString() {

		// The labels are short prefixes. The report content, encoding and upload error message are
		// left out, so a logged bean does not include the embedded report.
		return new ToStringBuilder(this).append("pvm:", appVersion).append("vr:", validationResult)
				.append("sr:", sendingResult).append("rl:", reportLocation).toString();

	}

}
