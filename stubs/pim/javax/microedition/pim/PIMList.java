// Stand-in for JSR-75 PIM, which MicroEmulator 2.0.4 does not have (see PIM.java).
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Two of PIMList's methods.
 */
public interface PIMList {

	Enumeration items() throws PIMException;

	void close() throws PIMException;
}
