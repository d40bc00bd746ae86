/*
 * Lets the user check which roster contacts belong to one contact group, then writes the changes
 * back. The constructor sets up a type-ahead bar: onTypedText jumps the list to the first label
 * with the typed prefix, and onStart and onStop grow and shrink listHeight by the bar's width.
 * buildItems fills a checkable list from the sorted contacts and pre-checks the current members.
 * onLeftSoftKey then compares the checked set with the group, edits each changed contact's group
 * names and the group itself, and saves all changed contacts in one session call. Only mode 1 does
 * anything in buildItems and the soft keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ContactSelectScreen extends ChatView implements Callback, StatusListener {
	
	public boolean isKeyHandled(int keyCode, int gameAction)
  {
    return false;
  }
  
  public void paintOverlay(Graphics g)
  {}
  
  public void onDialogChanged(MenuCommand command)
  {}
  
  public void onFire() {}
  
  
  private int mode;
  private ContactGroup group;
  
  private SelectList contactList;
  private Vector contacts;

  public ContactSelectScreen(int mode, ContactGroup group) {
    this.mode = mode;
    this.group = group;
    super.typeAheadBar = new MenuCommand(1, super.itemFont, super.bottomBarHeight, this);
    super.typeAheadBar.setActive(true);
    super.showHint = true;
  }
  
  public synchronized void onTypedText(String keyword)
  {
    if (contactList != null) {
      String[] labels = contactList.getLabels();
      if (labels != null) {
        // idx is the first label starting with keyword, or -1; on -1 the selection and the display
        // stay as they were.
        int idx = ChatView.indexOfPrefix(labels, keyword);
        if (idx != -1) {
          contactList.setSelectedIndex(idx);
          contactList.refresh();
          super.app.repaint();
        }
      }
    }
  }

  public synchronized void onStop()
  {
    // onStart and onStop move listHeight by the same amount in opposite directions, so each
    // onStart must be matched by one onStop or the list height drifts.
    super.listHeight -= super.typeAheadBar.getWidth();
    if (contactList != null)
      contactList.setHeight(super.listHeight);
  }

  public synchronized void onStart()
  {
    super.listHeight += super.typeAheadBar.getWidth();
    if (contactList != null) {
      contactList.setHeight(super.listHeight);
      // Resizing on start also scrolls the list back to its first row.
      contactList.setTopIndex(0);
      contactList.refresh();
    }
  }

  public int getContentHeight()
  {
    if (contactList != null)
      return contactList.getContentHeight();
    else
      return super.getContentHeight();
  }

  public int getScrollOffset()
  {
    if (contactList != null)
      return contactList.getScrollOffset();
    else
      return super.getScrollOffset();
  }

  public void onRightSoftKey() {
    switch (mode) {
    case 1:
      // Leaving with back removes a group that has no members from the app's group list; other
      // modes ignore the key.
      if (group.getEntryCount() == 0) {
        Vector groups = super.app.getGroups();
        groups.removeElement(group);
      }

      super.app.showMainScreen();
    }
  }

  public void buildItems()
  {
    switch (mode)
    {
    case 1:
      String text = MainController.getText(Strings.GROUP_CONTACTS_TITLE, group.title);
      setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width, text));
      
      contactList = new SelectList(super.width, super.listHeight, 4, this, 1, super.itemFont);
      addItem(contactList);
      contactList.setTitle(MainController.getText(Strings.GROUP_CONTACTS_LIST), super.itemFont);
      contacts = super.app.getSortedContacts(false);
      if (contacts == null)
        contacts = new Vector(); // no contacts yet (getSortedContacts gives null): an empty picker
      // Entry i of the label array is contact i of the sorted vector. onLeftSoftKey relies on this
      // to map checked states back to contacts.
      String[] list = new String[contacts.size()];
      int count = contacts.size();
      for (int i = 0; i < count; i++) {
        RosterContact contact = (RosterContact)contacts.elementAt(i);
        list[i] = contact.getDisplayName();
        // Only contacts on the transport named here show the bare display name; all others show it
        // followed by their network name in parentheses.
        if (!contact.transport.equals("quabedor"))
          list[i] = (contact.getDisplayName() + " (" + contact.networkName + ")");
      }
      contactList.setItems(list);
      Vector contactInGroup = group.getAllEntries();
      int size = contactInGroup.size();
      for (int i = 0; i < size; i++) {
        RosterContact contact = (RosterContact)contactInGroup.elementAt(i);
        // A member missing from the sorted vector has no row, so it is simply not checked.
        int index = contacts.indexOf(contact);
        if (index != -1) {
          contactList.setChecked(index, true);
        }
      }

      setLeftText(MainController.getText(Strings.GROUP_CONTACTS_LEFT_KEY));
      setRightText(MainController.getText(Strings.GROUP_CONTACTS_RIGHT_KEY));
      break;
    }
  }

  public void onLeftSoftKey()
  {
    switch (mode)
    {
    case 1:
      Vector contactInGroup = group.getAllEntries();
      // selected gathers the contacts to keep in the group: the list's selected items plus the
      // contact of each checked row, found by row index.
      Vector selected = new Vector(contactList.getSelectedItems());
      boolean[] states = contactList.getCheckedStates();
      for (int i = 0; i < states.length; i++)
      {
        if (states[i])
          selected.addElement(contacts.elementAt(i));
      }
      Vector modifiedContacts = new Vector();
      for (int i = 0; i < contactInGroup.size(); i++)
      {
        RosterContact contact = (RosterContact)contactInGroup.elementAt(i);
        int idx = selected.indexOf(contact);
        if (idx != -1) continue;
        // To drop the group title from a contact with two or more groups, a copy one shorter is
        // built from every name not equal to the title, e.g. {Work, Friends} minus Work gives
        // {Friends}; with fewer groups the contact's groups become null.
        if (contact.groups.length >= 2)
        {
          int count = 0;
          String[] groups = new String[contact.groups.length - 1];
          for (int j = 0; j < contact.groups.length; j++)
          {
            if (contact.groups[j].equals(group.title)) continue;
            groups[count] = contact.groups[j];
            count++;
          }

          contact.groups = groups;
        }
        else {
          contact.groups = null;
        }

        group.removeEntry(contact);
        modifiedContacts.addElement(contact);
        // the contact left the group vector, so the same index is checked again
        i--;
      }

      int count = selected.size();
      for (int i = 0; i < count; i++)
      {
        RosterContact contact = (RosterContact)selected.elementAt(i);
        // Checked contacts that are not yet members get the title appended, e.g. null becomes
        // {Work} and {Friends} becomes {Friends, Work}, and they join the group.
        if (contactInGroup.indexOf(contact) == -1) {
          String[] groups;
          if (contact.groups != null)
          {
            groups = new String[contact.groups.length + 1];
            System.arraycopy(contact.groups, 0, groups, 0, contact.groups.length);
          }
          else {
            groups = new String[1];
          }
          groups[(groups.length - 1)] = group.title;
          contact.groups = groups;
          group.addEntry(contact);
          modifiedContacts.addElement(contact);
        }
      }

      int modified = modifiedContacts.size();
      if (modified > 0) {
        // Changed contacts go out as three parallel arrays, where entry i of each describes the
        // same contact, so the session gets one save call for all of them.
        String[] jids = new String[modified];
        String[] fullNames = new String[modified];
        String[][] groups = new String[modified][];
        for (int i = 0; i < modified; i++)
        {
          RosterContact contact = (RosterContact)modifiedContacts.elementAt(i);
          jids[i] = contact.jid;
          fullNames[i] = contact.getAlias();
          groups[i] = contact.groups;
        }
        BoshSession session = super.app.getSession();
        session.save(jids, fullNames, groups);
      }
      // As with back, a group left with no members is removed from the app's group list.
      if (group.getEntryCount() == 0) {
        Vector groups = super.app.getGroups();
        groups.removeElement(group);
      }

      if (super.app.getCurrentScreen() != null)
      {
        super.app.getCurrentScreen().refreshMenu();
      }

      super.app.showMainScreen();
    }
  }
}
