/*
 * Holds a group row's title, server id and expanded flag, and leaves the entry count and the shown
 * entries to each subclass.
 */
package unnamed;

import java.util.Vector;

/**
 * A group row of the main contact list (RosterList): the contact groups (ContactGroup), the
 * visited rooms (RecentList) and the phonebook (PhoneGroup). The list shows the row with its
 * title and, while expanded is set, the entries of getItems() below it.
 */
public abstract class BaseList {
	public String title;
	/**
	 * The id the server knows the group by. It starts as the title; a ContactGroup keeps it equal
	 * to its generated room name.
	 */
	public String id;
	/**
	 * The list reads this to decide whether getItems() is drawn under the row.
	 */
	public boolean expanded;

	public BaseList(String title) {
		this.title = title;
		// id starts equal to title, and only setId changes it, so a later change to title leaves
		// id as it was.
		this.id = title;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Every entry the group holds, shown or not.
	 */
	public abstract int getEntryCount();

	/**
	 * The entries shown under the group row, in display order. The Vector is the group's own.
	 */
	public abstract Vector getItems();
}
