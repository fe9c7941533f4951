package nl.dorvolio.zorgttp.pvm.xml.route.rve;

/**
 * Pass through all messages;
 * no need to segregate sensitive data.
 */
public class PassThroughState extends VaultWriterState {

	/**
	 * Final state: it never changes.
	 */
	@Override
	VaultWriterState nextState() {
		return this;
	}
}
