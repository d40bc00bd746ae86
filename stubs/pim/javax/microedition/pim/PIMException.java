// Stand-in for JSR-75 PIM, which MicroEmulator 2.0.4 does not have (see PIM.java).
package javax.microedition.pim;

/**
 * Lacks JSR-75's reason codes.
 */
public class PIMException extends Exception {

	public PIMException() {
		super();
	}

	public PIMException(String detail) {
		super(detail);
	}
}
