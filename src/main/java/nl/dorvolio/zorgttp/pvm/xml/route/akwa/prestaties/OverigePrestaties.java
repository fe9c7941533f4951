package nl.dorvolio.zorgttp.pvm.xml.route.akwa.prestaties;

import nl.dorvolio.zorgttp.pvm.xml.route.akwa.PrestatieInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prestaties with no specific type: only the duration is read, all type flags stay false.
 */
public class OverigePrestaties extends PrestatieInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(OverigePrestaties.class);

	public OverigePrestaties(String[] parameters) {
		super(parameters);
		setOverigePrestatiesFields(parameters);
	}

	/**
	 * Sets the duration from the Prestatie Tabel for Overige Prestaties, when present.
	 *
	 * @param parameters with the values from the prestatie tabel.
	 */
	private void setOverigePrestatiesFields(String[] parameters) {
		try {
			// Duration is read from the second column, but only when the row has at least three
			// columns; otherwise the default 5 stays.
			if (parameters.length > 2 && !StringUtils.isBlank(parameters[1])) {
				setDuration(Integer.parseInt(parameters[1]));
			}
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			// do not accept this duration, create with default duration instead.
			LOGGER.info("{} thrown while determining duration for PrestatieInfo - overige prestaties, " +
					"creating with default duration. Message: {}", e.getClass().getSimpleName(), e.getMessage());
		}
	}
}
