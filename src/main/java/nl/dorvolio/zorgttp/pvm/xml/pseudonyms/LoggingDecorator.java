package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import jakarta.xml.bind.DatatypeConverter;

import nl.zorgttp.core.domain.Pseudonym;
import nl.zorgttp.core.domain.PseudonymImpl;
import nl.zorgttp.core.util.PseudonymPrefixUtil;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This generator wraps another generator to allow logging of the pseudonym.
 * <b><u><em>DO NOT USE THIS WITH REAL DATA</em></u></b>
 */
public class LoggingDecorator implements PseudonymGenerator {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoggingDecorator.class);

	private PseudonymGenerator generator;

	/**
	 * Generates and logs a pseudonym, for testing/debugging only. 
	 */
	@Override
	public String generate(PseudonimizationRecordContext pc) {
		String pseudonym = generator.generate(pc);
		// The first 100 calls are logged, each after a five-second pause. The 101st call logs one
		// error. After that, calls pass through silently.
		if (selfDestruct > 0) {
			// Sleep for effect
			sleep();

			if (pseudonym != null) {
				Pseudonym pseudonymObject = new PseudonymImpl (pseudonym);
				// Decode payload when VWS pseudonym
				if (!pseudonymObject.isEmpty() && PseudonymPrefixUtil.isVwsPseudonymPrefix (pseudonymObject.getPrefix().toString())) {
					LOGGER.debug (pseudonym + " " + decodePseudonym (pseudonym));
				} else {
					LOGGER.debug (pseudonym);
				}
			}

			// Self destruct prevents us from disclosing data by accident
			selfDestruct--;
		} else if (selfDestruct == 0) {
			// Report once when the log limit is reached
			LOGGER.error("LoggingDecorator can not be used in production.", new Exception("log limit reached."));
			selfDestruct--;
		}
		// Every branch returns the wrapped generator's result unchanged.
		return pseudonym;
	}

	/**
	 * Show the details of the pseudonym
	 *
	 * @param pseudonym the pseudonym.
	 * @return the decoded elements of the pseudonym
	 */
	private String decodePseudonym(final String pseudonym) {
		// The last 32 Base64 characters decode to 24 bytes, which is 48 hex characters. These are
		// split into groups of 2, 4, 32 and 10.
		String authenticatedPayload = pseudonym.substring(pseudonym.length() - 32, pseudonym.length());
		String decodedAuthenticatedPayload = decodeBase64String (authenticatedPayload);
		// TODO: Now directly depending on structure of AuthenticatedPayload
		return "(Decoded: [" + decodedAuthenticatedPayload.substring(0, 2) + "]["
				+ decodedAuthenticatedPayload.substring(2, 6) + "]["
				+ decodedAuthenticatedPayload.substring(6, 38) + "]["
				+ decodedAuthenticatedPayload.substring(38) + "])";
	}

	/**
	 * Self denial limit of 100 pseudonyms.
	 */
	private long selfDestruct = 100;

	/**
	 * Wait five seconds
	 */
	private void sleep() {
		try {
			LOGGER.trace("Sleeping...");
			// An interruption ends the wait early, and generation continues.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setGenerator(PseudonymGenerator generator) {
		// This error is logged every time a generator is set.
		LOGGER.error("DO NOT USE THIS LOGGING DECORATOR IN PRODUCTION.");

		this.generator = generator;
	}

	private String decodeBase64String(String base64String) {
		byte[] decodedBytes = Base64.decodeBase64(base64String);
		// The hex output is upper-case.
		return DatatypeConverter.printHexBinary(decodedBytes);
	}
}
