/*
 * Reads one subject field from the user's PKCS12 certificate whenever new properties arrive and
 * compares it with an expected value after the last record. setContextConfigurer registers the
 * validator as a property listener, and each notification runs validate. validate stores the field
 * value and any lookup error in fields; getValidationError and afterLastRecord later read them. If
 * the field is absent, a value preloaded for the certificate's normalized SHA-1 fingerprint is
 * used instead.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.zorgttp.pvm.PropertiesChangedListener;
import nl.dorvolio.zorgttp.pvm.service.validator.CertificateValidator;
import nl.zorgttp.core.util.securityutil.CertificateUtil;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one subject field from a PKCS12 certificate, falling back to values preloaded by SHA-1
 * fingerprint, and compares it with the expected value after the last record. The certificate is
 * the user's own, named by the user properties pvg.p12file and pvg.p12password.
 */
public class DynamicCertificateFieldValidator implements CertificateValidator, PseudonimizationRecordContextValidator,
		PropertiesChangedListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicCertificateFieldValidator.class);
	private CertificateUtil certificateUtil;
	private String field;
	/**
	 * Keyed by normalized fingerprint; ConcurrentHashMap rejects null values, so a preloaded value
	 * cannot be null.
	 */
	private Map<String, String> preloads = new ConcurrentHashMap<>();
	private boolean fatal;
	private String fieldNotFoundMessage;
	private String errorMessage;
	private int code;
	private String expectedValue;
	private ValidationDescription description;
	private String fieldValue;


	public ValidationDescription validate(String certificatePath, String password) {
		// Cleared first so a result from earlier properties does not survive a failed or changed
		// lookup.
		description = null;
		fieldValue = null;
		try {
			final KeyStore keyStore = certificateUtil.getKeyStore("PKCS12", certificatePath, password);
			X509Certificate certificate = (X509Certificate) certificateUtil.getSingleCertificate(keyStore);
			fieldValue = extractFieldValue(certificate, this.field);
			if (fieldValue != null) {
				LOGGER.debug("Field {} is '{}'", this.field, fieldValue);
			} else if (!preloaded(certificate)) {
				description = fieldNotFound();
			}
		} catch (Exception e) {
			LOGGER.warn("Exception while getting field '{}' from {}.", this.field, certificatePath, e);
			description = fieldNotFound();
		}
		return description;
	}

	private ValidationDescription fieldNotFound() {
		return new ValidationDescription(code, "", fieldNotFoundMessage, this.field, "", fatal, "");
	}

	private boolean preloaded(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
		String fingerprint = normalized(CertificateUtil.fingerprintSHA1(certificate));
		if (this.preloads.containsKey(fingerprint)) {
			fieldValue = this.preloads.get(fingerprint);
			LOGGER.debug("Field {} is '{}' preloaded for '{}'.", this.field, fieldValue, fingerprint);
			return true;
		}
		LOGGER.info("Preload a value for '{}' if known.", fingerprint);
		return false;
	}

	/**
	 * Lowercases the fingerprint and drops every non-hex character, so "AB:CD:01" becomes
	 * "abcd01"; null or blank gives "".
	 */
	private String normalized(String fingerprintSHA1) {
		return StringUtils.defaultIfBlank(fingerprintSHA1, "").toLowerCase().replaceAll("[^0-9abcdef]", "");
	}

	protected String extractFieldValue(X509Certificate certificate, String field) {
		String subject = certificate.getSubjectX500Principal().toString();
		// The field is used as a regex, so any metacharacters in it take effect. It must start the
		// subject or follow a comma; the value is everything after the separator up to the next
		// comma. For "CN=Foo, O=Acme Corp, C=NL" with field "O" it gives "Acme Corp".
		Matcher matcher = Pattern.compile("(?:^|,\\s*)(?:" + field + ")[:=]([^,]+)").matcher(subject);
		if (matcher.find()) {
			return matcher.group(1).trim();
		}
		return null;
	}

	public void addPreloadedValue(String fingerprint, String value) {
		// Blank fingerprints are ignored.
		if (StringUtils.isNoneBlank(fingerprint)) {
			this.preloads.put(normalized(fingerprint), value);
		}
	}

	public void clearPreloads() {
		this.preloads.clear();
	}

	@Override
	public ValidationDescription getValidationError() {
		return this.description;
	}

	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		return null;
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		// Nothing to do here, the field value is checked in afterLastRecord()
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		// Compares the field value from the most recent validate call; before any call it is null.
		if (!isFieldValueValid(this.fieldValue)) {
			return new ValidationDescription(code,
					field,
					errorMessage,
					fieldValue + "/" + expectedValue,
					"",
					fatal,
					"");
		}
		return null;
	}

	/**
	 * A blank expected value takes the certificate value and a blank certificate value takes the
	 * expected value. So expected "X" with value "X" passes, a blank expectation accepts any
	 * non-blank value, and a missing value passes against a set expectation. When both are blank,
	 * the right side is null and the check fails.
	 */
	protected boolean isFieldValueValid(String valueOnCertificate) {
		return StringUtils.defaultIfBlank(StringUtils.defaultIfBlank(expectedValue, valueOnCertificate), "").trim().equals(StringUtils.defaultIfBlank(valueOnCertificate, expectedValue));
	}

	@Override
	public void notifyNewProperties(Properties properties) {
		validate(properties.getProperty("pvg.p12file"), properties.getProperty("pvg.p12password"));
	}

	public void setContextConfigurer(PVMRunnerContextConfigurer contextConfigurer) {
		contextConfigurer.bindPropertyChangeListener(this);
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setCertificateUtil(CertificateUtil certificateUtil) {
		this.certificateUtil = certificateUtil;
	}

	public void setFieldNotFoundMessage(String fieldNotFoundMessage) {
		this.fieldNotFoundMessage = fieldNotFoundMessage;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getFieldNotFoundMessage() {
		return this.fieldNotFoundMessage;
	}

	public void setExpectedValue(String expectedValue) {
		this.expectedValue = expectedValue;
	}
}
