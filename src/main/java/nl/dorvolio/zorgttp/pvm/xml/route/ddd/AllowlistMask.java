package nl.dorvolio.zorgttp.pvm.xml.route.ddd;

/**
 * Mask used for allow lists: values found in the list pass,
 * all other values are masked.
 *
 */
public class AllowlistMask extends AbstractListBasedMask {

	public AllowlistMask() {
		super.setAllow(true);
	}

	@Override
	public void setAllow(boolean allow) {
		// The allow mode is fixed by the constructor and cannot be changed.
		throw new IllegalArgumentException("Niet aankomen!");
	}

}
