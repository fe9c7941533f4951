package nl.dorvolio.zorgttp.pvm.service.validator.impl;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

import nl.dorvolio.zorgttp.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.zorgttp.pvm.PropertiesChangedListener;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.zorgttp.core.certificate.CertificateInfo;
import nl.zorgttp.core.util.securityutil.CertificateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alerts the user that the own certificate (the user properties pvg.p12file and pvg.p12password)
 * must be renewed: from alertDays days before its end date on, getValidationError tells that
 * date. The alert is a notice, never fatal.
 */
public class OTISNotification implements PropertiesChangedListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(OTISNotification.class);
	private static final String MESSAGE = "Uw certificaat verloopt op %s. Vraag tijdig een nieuw certificaat aan.";
	private final CertificateUtil certificateUtil = new CertificateUtil();
	private int alertDays = 30;
	private X509Certificate certificate;

	/**
	 * @return the alert, with the certificate's details as additional source reference; null
	 *         when the end date is further away, or no certificate could be read
	 */
	public ValidationDescription getValidationError() {
		// The alert shows once now plus alertDays reaches the end date. With 30 days, an end date
		// 20 days away alerts, but one 40 days away does not.
		if (certificate == null
				|| Instant.now().plus(alertDays, ChronoUnit.DAYS).isBefore(certificate.getNotAfter().toInstant())) {
			return null;
		}
		CertificateInfo info = new CertificateInfo(certificate);
		// Code 0 and false keep this a notice. The certificate details go in the additional source
		// reference.
		return new ValidationDescription(0, "", String.format(MESSAGE, info.getNotValidAfter()), "", "", false, info.toString());
	}

	@Override
	public void notifyNewProperties(Properties properties) {
		// Cleared first so that a failed read leaves no alert for the previous certificate.
		certificate = null;
		String path = properties.getProperty("pvg.p12file");
		try {
			certificate = (X509Certificate) certificateUtil.getSingleCertificate(
					certificateUtil.getKeyStore("PKCS12", path, properties.getProperty("pvg.p12password")));
		} catch (Exception e) {
			LOGGER.warn("No certificate read from '{}': {}", path, e.toString());
		}
	}

	public void setContextConfigurer(PVMRunnerContextConfigurer contextConfigurer) {
		// Until properties are notified, the certificate is null and there is no alert.
		contextConfigurer.bindPropertyChangeListener(this);
	}

	public void setAlertDays(int alertDays) {
		this.alertDays = alertDays;
	}
}
