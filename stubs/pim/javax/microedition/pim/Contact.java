// Stand-in for JSR-75 PIM, which MicroEmulator 2.0.4 does not have (see PIM.java).
// The field and attribute numbers are the ones JSR-75 defines.
package javax.microedition.pim;

/**
 * Declares only a few Contact constants.
 */
public interface Contact extends PIMItem {

	int FORMATTED_NAME = 105;

	int NAME = 106;

	int TEL = 115;

	int NAME_FAMILY = 0;

	int NAME_GIVEN = 1;

	int ATTR_HOME = 8;

	int ATTR_MOBILE = 16;

	int ATTR_WORK = 512;
}
