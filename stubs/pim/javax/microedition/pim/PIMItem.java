// Stand-in for JSR-75 PIM, which MicroEmulator 2.0.4 does not have (see PIM.java).
// Only the members the phonebook reader calls.
package javax.microedition.pim;

/**
 * Only four of PIMItem's methods.
 */
public interface PIMItem {

	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	int getAttributes(int field, int index);
}
