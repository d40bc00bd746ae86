// Stand-in for JSR-75 PIM, which MicroEmulator 2.0.4 does not have (see PIM.java).
package javax.microedition.pim;

/**
 * Declares no methods, unlike JSR-75.
 */
public interface ContactList extends PIMList {
}
