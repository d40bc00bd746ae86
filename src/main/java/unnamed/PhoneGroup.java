/*
 * Holds the phonebook contacts shown as one group of the main list. setContacts rebuilds the whole
 * list in sorted order, and getContacts, getItems and getEntryCount all read that same Vector.
 */
package unnamed;

import java.util.Vector;

/**
 * The phonebook group of the main list: the device's phone contacts (ContactInfo), read through
 * BoshSession.loadPhoneContacts and kept sorted by name.
 */
public class PhoneGroup extends BaseList {
	private Vector contacts;

	public PhoneGroup(String title) {
		super(title);
		this.contacts = new Vector();
	}

	/**
	 * Replaces the entries with the given ones, sorted case-insensitively by full name. A null
	 * array leaves the group empty.
	 */
	public void setContacts(ContactInfo[] phoneContacts) {
		this.contacts.removeAllElements();
		if (phoneContacts == null) {
			return;
		}
		for (int i = 0; i < phoneContacts.length; i++) {
			ContactInfo info = phoneContacts[i];
			if (info == null) {
				continue;
			}
			String key = sortKey(info);
			// Insertion sort: the new entry goes before the first entry whose key is strictly
			// greater, or at the end. Equal keys therefore keep their input order, so two "ann"
			// entries stay in array order.
			int position = this.contacts.size();
			for (int j = 0; j < this.contacts.size(); j++) {
				if (key.compareTo(sortKey((ContactInfo) this.contacts.elementAt(j))) < 0) {
					position = j;
					break;
				}
			}
			this.contacts.insertElementAt(info, position);
		}
	}

	private static String sortKey(ContactInfo info) {
		String name = info.getFullName();
		// A null name sorts as "", ahead of every named entry.
		return name != null ? name.toLowerCase() : "";
	}

	/**
	 * The live Vector of ContactInfo entries.
	 */
	public Vector getContacts() {
		return this.contacts;
	}

	public Vector getItems() {
		return this.contacts;
	}

	public int getEntryCount() {
		return this.contacts.size();
	}
}
