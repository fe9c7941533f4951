package nl.dorvolio.zorgttp.pvm.xml.route.ddd;

/**
 * Mask used for deny lists: values found in the list are masked,
 * all other values pass.
 *
 */
public class DenylistMask extends AbstractListBasedMask {

	public DenylistMask() {
		super.setAllow(false);
	}

	@Override
	public void setAllow(boolean allow) {
		// The deny mode is fixed by the constructor and cannot be changed.
		throw new IllegalArgumentException("Niet aankomen!");
	}

}
