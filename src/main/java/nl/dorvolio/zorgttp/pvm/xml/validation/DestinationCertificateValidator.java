/*
 * Checks the destination route certificates and the CMT certificate in the background and reports
 * any problems after the last record. beforeFirstRecord checks the configuration, narrows the
 * pseudonym types to those every destination supports, and starts the certificate check on a
 * daemon thread. afterLastRecord and addContribution both block on that Future, so its results are
 * complete before they are read. The background task writes reportContribution and
 * validationErrorCode, which the caller's thread reads after get() returns. When several
 * certificates fail, setValidationErrorCode keeps the most important error code seen.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nl.dorvolio.zorgttp.pvm.Destination;
import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.service.pvg.PVGService;
import nl.dorvolio.zorgttp.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.zorgttp.core.certificate.CertificateInfo;
import nl.zorgttp.core.certificatechecker.CertificateChecker;
import nl.zorgttp.core.certificaterepository.CertificateRepository;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.PseudonymType;
import nl.zorgttp.core.util.DaemonThreadFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class DestinationCertificateValidator implements PseudonimizationRecordContextValidator, ReportContributor {

	private static final Logger LOGGER = LoggerFactory.getLogger(DestinationCertificateValidator.class);
	private static final Marker FATAL_MARKER = MarkerFactory.getMarker("FATAL");
	public static final String REPORT_KEY = "destinationcertificates";

	private ValidationDescriptionFactory factory;
	/**
	 * Set by checkDestinationCertificates; null until beforeFirstRecord has passed every
	 * configuration check.
	 */
	private Future<List<String>> certificateProblems;
	/**
	 * Destination name to CertificateStatusHolder, replaced in one step by the background task
	 * when it finishes.
	 */
	private Map<String, Object> reportContribution = new HashMap<>();
	private CertificateChecker certificateChecker;
	private Integer codeInvalidSignature;
	private Integer codeNotYetValidCertificate;
	private Integer codeExpiredCertificate;
	private Integer codeRevokedOCSP;
	private Integer codeRevokedCRL;
	private Integer codeConfigurationError;
	private Integer codeUnknown;
	/**
	 * Chosen through setValidationErrorCode, so it only moves to a more important code; it is
	 * never reset between runs.
	 */
	private Integer validationErrorCode;
	private PVGService pvgService;
	private CertificateRepository certificateRepository;
	private boolean fatal = true;
	private GeneralXMLProcessor pseudonymTypeListener;


	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		return null;
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		// Clears any contribution from an earlier run, so a failed configuration check reports an
		// empty map.
		reportContribution = new HashMap<>();

		// Runs first because it fills any unset code with a default, so codeConfigurationError is
		// non-null for the returns below.
		if (!allCodesSet()) {
			String message = "One or more error codes not set";
			LOGGER.error(FATAL_MARKER, message);
			return createValidationDescription(codeConfigurationError, message, "", true);
		}

		if (certificateChecker == null) {
			String message = "Configuration problem: certificate checker not set.";
			LOGGER.error(message);
			return createValidationDescription(codeConfigurationError, message, "", true);
		}

		if (certificateRepository == null) {
			String message = "Configuration problem: certificate repository not set.";
			LOGGER.error(message);
			return createValidationDescription(codeConfigurationError, message, "", true);
		}

		if (pvgService == null) {
			String message = "Configuration problem: pvg service not set.";
			// The {} at the start is the logger placeholder that receives message as the single
			// argument.
			String solution = "\t\t\t\t{}\n\n" +
					"You can set the PvgService and DestinationCertificateValidator to the file processor:\n" +
					"<bean id=\"pvmTxtFileProcessor\" class=\"nl.dorvolio.zorgttp.gpvm.GPVMFileProcessor\">\n" +
					"	<property name=\"pvgService\" ref=\"pvgService\" />\n" +
					"	<property name=\"destinationCertificateValidator\" ref=\"vDestinationCertificateValidator\"/>\n" +
					"	...\n" +
					"	</property>\n" +
					"</bean>\n" +
					"This enables the FileProcessor to provide the DestinationCertificateValidator with the correct pvgService.";
			LOGGER.error(FATAL_MARKER, solution, message);
			return createValidationDescription(codeConfigurationError, message, "", true);
		}

		// Needs at least one destination; both a null listing and an empty one end in the fatal
		// error below.
		if (pvgService.listDestinations() != null && !pvgService.listDestinations().getDestinations().isEmpty()) {
			ValidationDescription nullIfValidationIsConfiguredFATAL = null;

			// When fatal is false this returns a non-fatal description instead of null, so the run
			// is flagged but continues.
			if (!fatal) {
				LOGGER.warn("Any certificate validation error from this validator will allow the PVM to continue as 'fatal' is configured to false!");
				String message = "non-fatal validation";
				nullIfValidationIsConfiguredFATAL = createValidationDescription(codeConfigurationError, message, "", false);
			}

			announceSupportedMethods(pvgService.listDestinations());
			checkDestinationCertificates(pvgService.listDestinations());
			return nullIfValidationIsConfiguredFATAL;
		} else {
			String message = "No destinations set.";
			LOGGER.error(FATAL_MARKER, message);
			return createValidationDescription(codeConfigurationError, message, "", true);
		}
	}

	/**
	 * Keeps only the pseudonym types whose getOtisLabel value is supported by every destination.
	 * For example, if destination A supports X and Y and B supports only Y, the listener gets {Y}.
	 * With no listener configured, the repository is not queried.
	 */
	private void announceSupportedMethods(RouteCertificates destinations) {
		if (this.pseudonymTypeListener == null) {
			// Nothing to contribute.
			return;
		}
		// Starts from all types and removes any that some destination lacks, giving the
		// intersection over all destinations.
		Set<PseudonymType> types = new HashSet<>(List.of(PseudonymType.values()));

		//for each destination
		for (Destination destination : destinations.getDestinations()) {
			Collection<String> supportedTypes = this.certificateRepository.getSupportedMethods(destination.getName());
			for (PseudonymType type : List.of(PseudonymType.values())) {
				if (!supportedTypes.contains(type.getOtisLabel())) {
					types.remove(type);
				}
			}
		}

		pseudonymTypeListener.setPseudonymTypes(types);
	}

	@Override
	public ValidationDescription afterLastRecord() {
		// Blocks until the background check has finished; it joins the messages with ", ", so
		// messages "a" and "b" become "a, b".
		try {
			// Still null when beforeFirstRecord returned early on a configuration error, so no
			// check was started.
			if (certificateProblems == null) {
				return createValidationDescription(codeConfigurationError, "Problem fetching Certificate status.", "", fatal);
			}
			List<String> messages = certificateProblems.get();
			if (!messages.isEmpty()) {
				StringBuilder problems = new StringBuilder();
				for (int i = 0; i < messages.size(); ++i) {
					problems.append(messages.get(i));
					if (i < messages.size() - 1) {
						problems.append(", ");
					}
				}
				return createValidationDescription(validationErrorCode, "Destination Certificate expired", problems.toString(), fatal);
			} else {
				LOGGER.debug("No problems, great!");
				return null;
			}
		} catch (InterruptedException | ExecutionException | NullPointerException e) {
			this.setValidationErrorCode(codeUnknown);
			return createValidationDescription(validationErrorCode, "Problem fetching Certificate status.", "", fatal);
		}
	}

	/**
	 * Each call starts a new single-thread executor with a daemon thread and replaces
	 * certificateProblems with its Future. The task checks each destination certificate, then the
	 * CMT certificate. It records a message per problem and raises validationErrorCode through
	 * setValidationErrorCode.
	 */
	public void checkDestinationCertificates(final RouteCertificates destinations) {
		ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
		certificateProblems = executor.submit(() -> {
			ArrayList<String> problems = new ArrayList<>();
			Map<String, Object> contributions = new LinkedHashMap<>();

			for (Destination destination : destinations.getDestinations()) {

				X509Certificate x509Certificate = null;
				// If the certificate cannot be loaded, the destination still gets a holder with a
				// null certificate, and the loop moves on to the next destination.
				try {
					x509Certificate = certificateRepository.getDestinationCertificate(destination.getName()).getCertificate();
				} catch (Exception e) {
					LOGGER.warn("Could not load x509Certificate for destination {}", destination.getName(), e);
					setValidationErrorCode(codeUnknown);
					problems.add("RouteCertificate with name: " + destination.getName() + " could not be loaded");
					CertificateStatusHolder certHolder = new CertificateStatusHolder(destination, null, certificateChecker.validate(x509Certificate));
					contributions.put(destination.getName(), certHolder);
					continue;
				}

				CertificateChecker.Status certificateStatus = certificateChecker.validate(x509Certificate);
				// Only non-valid statuses reach mapToErrorCode, so its null result for VALID is
				// never stored.
				if (CertificateChecker.Status.VALID != certificateStatus) {
					setValidationErrorCode(mapToErrorCode(certificateStatus));
					problems.add("Routecertificaat met routenaam: " + destination.getName() + " is "
							+ certificateStatus.getDescription());
				}
				contributions.put(destination.getName(), new CertificateStatusHolder(destination, x509Certificate, certificateStatus));
			}

			try {
				X509Certificate cmtCertificate = certificateRepository.getCMTCertificate().getCertificate();
				CertificateChecker.Status cmtCertStatus = certificateChecker.validate(cmtCertificate);

				if (CertificateChecker.Status.VALID != cmtCertStatus) {
					setValidationErrorCode(mapToErrorCode(cmtCertStatus));

					// The CMT message uses the subject CN and end date from the certificate, since
					// no destination name applies.
					CertificateInfo certificateInfo = new CertificateInfo(cmtCertificate);
					String subjectCN = certificateInfo.getSubjectCN();
					String notValidAfter = certificateInfo.getNotValidAfter();

					String certStatus = cmtCertStatus.getDescription();

					String message = "Het certificaat voor "
							+ subjectCN
							+ " met einddatum " + notValidAfter + " is " + certStatus;
					problems.add(message);
				}
			} catch (Exception e) {
				String message = "Could not load x509Certificate for CMT";
				LOGGER.warn(message, e);
				problems.add(message);
			}

			// Published only after every certificate is checked, so readers waiting on the Future
			// see the full map.
			reportContribution = contributions;
			LOGGER.debug("{} certificate problems found{}", problems.size(), problems.isEmpty() ? "" : ", first: " + problems.get(0));
			return problems;
		});

	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		this.factory = factory;
	}

	/**
	 * Needs setValidationDescriptionFactory to have been called first. The field name, source ref
	 * and additional source ref are always passed as empty strings.
	 */
	private ValidationDescription createValidationDescription(Integer code, String message, String content,
			boolean fatal) {
		return factory.create(code, "", message, content, "", fatal, "");
	}


	/**
	 * Waits for a running check so the map placed under REPORT_KEY is complete; if waiting fails,
	 * nothing is added, but the key is still returned.
	 */
	public String addContribution(Map<String, Object> reportContext) {
		try {
			if (certificateProblems != null) {
				certificateProblems.get();
			}
			reportContext.put(REPORT_KEY, reportContribution);
		} catch (InterruptedException | ExecutionException e) {
			LOGGER.error("Fetching expired certificates failed.", e);
		}
		return REPORT_KEY;
	}

	public void setCertificateChecker(CertificateChecker certificateChecker) {
		this.certificateChecker = certificateChecker;
	}

	public void setPvgService(PVGService pvgService) {
		this.pvgService = pvgService;
	}

	public void setPseudonymTypeListener(GeneralXMLProcessor pseudonymTypeListener) {
		this.pseudonymTypeListener = pseudonymTypeListener;
	}

	/**
	 * Pairs a destination with its certificate and checked status for the report; the certificate
	 * is null when it could not be loaded.
	 */
	public static class CertificateStatusHolder extends CertificateInfo {
		private final CertificateChecker.Status status;
		private final Destination destination;

		public CertificateStatusHolder(Destination destination, X509Certificate certificate,
				CertificateChecker.Status status) {
			super(certificate);
			this.status = status;
			this.destination = destination;
		}

		public Destination getDestination() {
			return this.destination;
		}

		public CertificateChecker.Status getStatus() {
			return this.status;
		}

		@Override
		public String toString() {
			return "[" + (certificate == null ? "null" : certificate.getSubjectX500Principal()) + ", " + status + "]";
		}
	}

	/**
	 * Every unset code gets the default 1099 and a warning, and the result is false if any was
	 * missing. Because the defaults are assigned, a second call returns true.
	 */
	private boolean allCodesSet() {
		boolean valid = true;
		int defaultCode = 1099;
		if (this.codeInvalidSignature == null) {
			this.codeInvalidSignature = defaultCode;
			LOGGER.warn("Invalid Signature code not set");
			valid = false;
		}
		if (this.codeNotYetValidCertificate == null) {
			this.codeNotYetValidCertificate = defaultCode;
			LOGGER.warn("Not yet valid code not set");
			valid = false;
		}
		if (this.codeExpiredCertificate == null) {
			this.codeExpiredCertificate = defaultCode;
			LOGGER.warn("Expired certificate code not set");
			valid = false;
		}
		if (this.codeRevokedOCSP == null) {
			this.codeRevokedOCSP = defaultCode;
			LOGGER.warn("Revoked by OCSP code not set");
			valid = false;
		}
		if (this.codeRevokedCRL == null) {
			this.codeRevokedCRL = defaultCode;
			LOGGER.warn("Revoked by CRL code not set");
			valid = false;
		}
		if (this.codeUnknown == null) {
			this.codeUnknown = defaultCode;
			LOGGER.warn("Error code 'unknown' not set");
			valid = false;
		}
		if (this.codeConfigurationError == null) {
			this.codeConfigurationError = defaultCode;
			LOGGER.warn("Error code for configuration errors not set");
			valid = false;
		}
		return valid;
	}

	private Integer mapToErrorCode(CertificateChecker.Status certStatus) {
		switch (certStatus) {
			case VALID:
				return null;

			case INVALID:
				return codeInvalidSignature;

			case NOTYETVALID:
				return codeNotYetValidCertificate;

			case EXPIRED:
				return codeExpiredCertificate;

			case REVOKED_OCSP:
				return codeRevokedOCSP;

			case REVOKED_CRL:
				return codeRevokedCRL;

			default:
				return codeUnknown;
		}
	}

	/**
	 * Lower positions in the list are more important. For example, with the expired-certificate
	 * code stored, a later invalid-signature code (position 0 against 2) replaces it, but a later
	 * 'unknown' code (position 6) does not.
	 */
	private void setValidationErrorCode(Integer errorCode) {
		if (this.validationErrorCode == null) {
			this.validationErrorCode = errorCode;
		} else {
			List<Integer> inOrderOfImportance = Arrays.asList(this.codeInvalidSignature, this.codeNotYetValidCertificate,
					this.codeExpiredCertificate, this.codeRevokedOCSP, this.codeRevokedCRL, this.codeConfigurationError, this.codeUnknown);

			if (inOrderOfImportance.indexOf(errorCode) < inOrderOfImportance.indexOf(this.validationErrorCode) ) {
				this.validationErrorCode = errorCode;
			}
		}
	}

	public void setCodeInvalidSignature(Integer codeInvalidSignature) {
		this.codeInvalidSignature = codeInvalidSignature;
	}

	public void setCodeNotYetValidCertificate(Integer codeNotYetValidCertificate) {
		this.codeNotYetValidCertificate = codeNotYetValidCertificate;
	}

	public void setCodeExpiredCertificate(Integer codeExpiredCertificate) {
		this.codeExpiredCertificate = codeExpiredCertificate;
	}

	public void setCodeRevokedOCSP(Integer codeRevokedOCSP) {
		this.codeRevokedOCSP = codeRevokedOCSP;
	}

	public void setCodeRevokedCRL(Integer codeRevokedCRL) {
		this.codeRevokedCRL = codeRevokedCRL;
	}

	public void setCodeConfigurationError(Integer codeConfigurationError) {
		this.codeConfigurationError = codeConfigurationError;
	}

	public void setCodeUnknown(Integer codeUnknown) {
		this.codeUnknown = codeUnknown;
	}

	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}

	public void setCertificateRepository(CertificateRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
	}
}
