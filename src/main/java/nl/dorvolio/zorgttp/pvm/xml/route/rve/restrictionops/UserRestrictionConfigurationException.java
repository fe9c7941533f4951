/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops;

public class UserRestrictionConfigurationException extends RuntimeException {

	public UserRestrictionConfigurationException(String message) {
		super(message);
	}
}
