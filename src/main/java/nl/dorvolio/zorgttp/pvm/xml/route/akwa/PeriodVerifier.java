/*
 * Base period check that accepts any start and end and only logs them; subclasses override verify
 * to throw DocumentHeaderPeriodException.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodVerifier {
	private static final Logger LOGGER = LoggerFactory.getLogger(PeriodVerifier.class);

	void verify(LocalDate start, LocalDate end) throws DocumentHeaderPeriodException {
		LOGGER.info("Period in document: {} - {}", start, end);
	}
}
