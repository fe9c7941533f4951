/*
 * Decides whether a delivered file was expected by the aanleverplanning web service and turns the
 * answer into an AanleverplanningResult with an optional translated message. validate first probes
 * the CMT URL over HTTP and returns OFFLINE_PVM without consulting the service when that fails.
 * Otherwise it sends the user name, file name, version number and the serial of the key store
 * certificate through the web service client. User name and key store location and password come
 * from the setters or from notifyNewProperties, which receives property updates once
 * setContextConfigurer has registered this object as a listener.
 */
package nl.dorvolio.zorgttp.pvm.services.dis;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import nl.dorvolio.zorgttp.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.zorgttp.pvm.PropertiesChangedListener;
import nl.dorvolio.zorgttp.pvm.i18n.Translator;
import nl.zorgttp.core.util.http.HttpProxyClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AanleverplanningValidator implements PropertiesChangedListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(AanleverplanningValidator.class);

	public static final String USER_NAME_PROPERTY = "dis.aanleverplanning.username";

	private static final String AANLEVERPLANNING_UNEXPECTED = "preprocess.validation.aanleverplanning.unexpected";
	private static final String AANLEVERPLANNING_PROBLEM = "preprocess.validation.aanleverplanning.problem";
	private static final String AANLEVERPLANNING_UNKNOWN_USER = "preprocess.validation.aanleverplanning.unknown.user";

	/**
	 * Used both as the log message and as the serial value sent to the service when the key store
	 * cannot be read.
	 */
	private static final String INVALID_CERTIFICATE_MESSAGE = "Invalid certificate";

	/**
	 * Response timeout for the CMT probe: with no answer within 4000 ms the probe fails and
	 * validation reports OFFLINE_PVM.
	 */
	private static final int CMT_CONNECTION_TIMEOUT_MILLIS = 4000;

	private AanleverplanningWebServiceClient webServiceClient;
	private String pvmVersionNumber;
	private String userName;
	private String keyStoreFilePath;
	private String keyStorePassword;
	private Translator translator;
	private HttpProxyClient httpProxyClient;
	private String cmtUrl;

	/**
	 * The checks run in a fixed order: offline, then expected, then blank user name, then
	 * technical problem, and the first that applies decides the status. A blank user name wins
	 * over a technical problem, so that result carries the unknown-user message and no service
	 * description.
	 */
	public AanleverplanningResult validate(File file) {
		if (offlinePvm()) {
			return new AanleverplanningResult(
					AanleverPlanningResultStatus.OFFLINE_PVM,
					null,
					null);
		}

		String fileName = file.getName();
		String certSerial = getCertificateSerial();
		AanleverplanningResponse response = webServiceClient.checkAanleverPlanning(userName, fileName, pvmVersionNumber, certSerial);

		if (response.isExpected()) {
			return new AanleverplanningResult(AanleverPlanningResultStatus.EXPECTED, null, null);
		}

		if (StringUtils.isBlank(userName)) {
			// The service's description is only logged here; the result gets null in its place.
			LOGGER.debug("Original dis aanleverplanning error message: {}", response.getErrorDescription());
			String message = optionalTranslation(AANLEVERPLANNING_UNKNOWN_USER);
			return new AanleverplanningResult(AanleverPlanningResultStatus.TECHNICAL_PROBLEM, message, null);
		}

		if (response.isTechnicalProblem()) {
			String message = optionalTranslation(AANLEVERPLANNING_PROBLEM);
			return new AanleverplanningResult(AanleverPlanningResultStatus.TECHNICAL_PROBLEM, message, response.getErrorDescription());
		}

		String message = optionalTranslation(AANLEVERPLANNING_UNEXPECTED);
		return new AanleverplanningResult(AanleverPlanningResultStatus.NOT_EXPECTED, message, response.getErrorDescription());
	}

	/**
	 * Any HTTP response counts as online, whatever its status code; only an exception, such as a
	 * timeout or an unreachable host, switches to offline mode.
	 */
	private boolean offlinePvm() {
		try (CloseableHttpClient client = httpProxyClient.createHttpClient()) {
			RequestConfig requestConfig = RequestConfig.custom()
					.setResponseTimeout(Timeout.ofMilliseconds(CMT_CONNECTION_TIMEOUT_MILLIS))
					.build();

			HttpGet method = new HttpGet(cmtUrl);
			method.setConfig(requestConfig);

			try (CloseableHttpResponse response = client.execute(method)) {
				LOGGER.info("Connectivity to CMT established, CMT answers with {}",
						response.getCode());
				return false;
			}
		}
		catch (Exception e) {
			LOGGER.error("Failed to reach CMT at {} because of error: {}. Going to offline mode.",
					cmtUrl, e.getMessage(), e);
			return true;
		}
	}

	/**
	 * Returns the decimal serial number of the certificate under the first alias of the PKCS12 key
	 * store. A missing file, a wrong password, an empty store, or a null path or password ends in
	 * the catch, which returns INVALID_CERTIFICATE_MESSAGE instead of throwing.
	 */
	private String getCertificateSerial() {
		try (FileInputStream fis = new FileInputStream(keyStoreFilePath);) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(fis, keyStorePassword.toCharArray());
			String alias = keyStore.aliases().nextElement();

			X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

			return certificate.getSerialNumber().toString();

		}
		catch (Exception e) {
			LOGGER.error(INVALID_CERTIFICATE_MESSAGE, e);
			return INVALID_CERTIFICATE_MESSAGE;
		}

	}

	@Override
	public void notifyNewProperties(Properties properties) {
		// An absent property sets the field to null, so a missing pvg.p12file or pvg.p12password
		// later yields the invalid-certificate marker rather than an error.
		String newUserName = properties.getProperty(USER_NAME_PROPERTY);
		setUserName(newUserName);

		String keyStoreFilePath = properties.getProperty("pvg.p12file");
		setKeyStoreFilePath(keyStoreFilePath);

		String keyStorePassword = properties.getProperty("pvg.p12password");
		setKeyStorePassword(keyStorePassword);
	}

	/**
	 * Without a translator the key itself is returned, for example
	 * preprocess.validation.aanleverplanning.problem, so validation still produces a message.
	 */
	String optionalTranslation(String key) {
		if (translator == null) {
			return key;
		}

		return translator.getText(key);
	}

	public void setWebServiceClient(AanleverplanningWebServiceClient client) {
		this.webServiceClient = client;
	}

	public void setPvmVersionNumber(String pvmVersionNumber) {
		this.pvmVersionNumber = pvmVersionNumber;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setTranslator(Translator translator) {
		this.translator = translator;
	}

	/**
	 * Only registers this validator as a property listener; the configurer is not kept.
	 */
	public void setContextConfigurer(PVMRunnerContextConfigurer contextConfigurer) {
		contextConfigurer.bindPropertyChangeListener(this);
	}

	public void setKeyStoreFilePath(String keyStoreFilePath) {
		this.keyStoreFilePath = keyStoreFilePath;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
		this.httpProxyClient = httpProxyClient;
	}

	public void setCmtUrl(String cmtUrl) {
		this.cmtUrl = cmtUrl;
	}

}
