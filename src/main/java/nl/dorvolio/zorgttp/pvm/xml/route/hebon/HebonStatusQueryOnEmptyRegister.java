/*
 * A query already completed with a null status, so it never consults a register.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.hebon;

public class HebonStatusQueryOnEmptyRegister extends HebonStatusQuery {

	public HebonStatusQueryOnEmptyRegister() {
		completed = true;
		status = null;
	}
	
}
