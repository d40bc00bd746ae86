/*
 * Shows one BoshSession entry and lets the user act on it or invite contacts to it. In state 1,
 * buildItems shows the entry's region and address, a text and a command list chosen by mode. Those
 * commands come back through onDialogChanged, which opens a per-contact action menu, switches to
 * state 2, or asks to dismiss. State 2 lists the other quabedor contacts with check boxes and a
 * type-ahead bar, and the left soft key sends invites. The dialog callbacks then either remove the
 * entry and return to a list, or close the dialog.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen with two states. State 1 shows the entry's name, a text and a command list chosen by
 * mode. State 2 shows a checkable list of contacts to invite.
 */
public class ContactListScreen
  extends ChatView
  implements Callback, StatusListener
{
  /**
   * Entry type: it picks the title, the text and the state-1 commands, and it is the list shown
   * after invites are sent.
   */
  private int mode;
  /**
   * 1 shows the entry and 2 the invite list. Only onDialogChanged id 2 and onRightSoftKey change
   * it after construction.
   */
  private int state;
  private SelectList listBox;
  private BoshSession entry;
  /**
   * Contacts kept by the filter in buildItems, in the same order as the list labels, so list index
   * i is element i.
   */
  private Vector contacts;
  /**
   * The contact last handed to the contact actions by a menu id from 11 to 14.
   */
  private RosterContact selectedContact;
  private String entryText;
  /**
   * When true, leaving from state 1 closes this screen instead of showing a list.
   */
  private boolean readOnly;
  private int returnMode = -1;
  
  public boolean isKeyHandled(int keyCode, int gameAction)
  {
    return false;
  }
  
  /**
   * returnMode is the list mode (showList) shown on leaving. -1 means list 8.
   */
  public ContactListScreen(int mode, BoshSession entry, int returnMode)
  {
    // Delegates with readOnly false, so returnMode decides where leaving from state 1 goes.
    this(mode, entry, false);
    this.returnMode = returnMode;
  }
  
  public ContactListScreen(int mode, BoshSession entry, boolean readOnly)
  {
    this.mode = mode;
    this.entry = entry;
    this.state = 1;
    this.readOnly = readOnly;
    // At construction state is 1, so the hint is off and no type-ahead bar is created yet.
    applyState();
    refreshCommands();
  }
  
  public void paintOverlay(Graphics g) {}
  
  public void onFire() {}
  
  public synchronized void onStop()
  {
    // Takes the type-ahead bar height off the list height, and onStart adds it back. The two calls
    // must alternate, or listHeight drifts by the bar height each time.
    listHeight -= typeAheadBar.getHeight();
    if (listBox != null) {
      listBox.setHeight(this.listHeight);
    }
  }
  
  public synchronized void onStart()
  {
    this.listHeight += this.typeAheadBar.getHeight();
    if (this.listBox != null)
    {
      this.listBox.setHeight(this.listHeight);
      // Scrolls back to the top and refreshes, so the list is drawn again at its new height.
      this.listBox.setScrollOffset(0);
      this.listBox.refresh();
    }
  }
  
  public synchronized void onTypedText(String text)
  {
    if (this.listBox != null)
    {
      String[] labels = this.listBox.getItems();
      if (labels != null)
      {
        // Looks up the label index that the typed text matches as a prefix. With -1 the current
        // selection and display stay as they are.
        int i = ChatView.indexOfPrefix(labels, text);
        if (i != -1)
        {
          this.listBox.select(i);
          this.listBox.refresh();
          this.app.repaint();
        }
      }
    }
  }
  
  public boolean isInputEnabled()
  {
    // Text input, which feeds onTypedText, is on in every state except 1.
    if (this.state != 1) {
      return true;
    }
    return false;
  }
  
  public int getScrollOffset()
  {
    // In state 2 the scroll position belongs to the list; it is 0 while no list exists, such as
    // when no contacts were returned.
    if (this.state != 2) {
      return super.getScrollOffset();
    }
    return this.listBox != null ? this.listBox.getScrollOffset() : 0;
  }
  
  public int getContentHeight()
  {
    if (this.state != 2) {
      return super.getContentHeight();
    }
    return this.listBox != null ? this.listBox.getContentHeight() : 0;
  }
  
  private void refreshCommands()
  {
    // In state 2 the type-ahead bar is created on first use and then shown. In any other state it
    // is hidden if it exists.
    switch (this.state)
    {
    case 2: 
      if (this.typeAheadBar == null) {
        this.typeAheadBar = new MenuCommand(1, this.itemFont, this.bottomBarHeight, this);
      }
      this.typeAheadBar.setVisible(true);
      break;
    default: 
      if (this.typeAheadBar != null) {
        this.typeAheadBar.setVisible(false);
      }
      break;
    }
  }
  
  private void applyState()
  {
    // The hint shows only in state 2. buildItems turns it off again when there are no contacts to
    // list.
    switch (this.state)
    {
    case 1: 
      this.showHint = false;
      break;
    case 2: 
      this.showHint = true;
      break;
    }
  }
  
  /**
   * Checked flag i refers to contacts element i, because the list items were built from the
   * filtered contacts in the same order. entryText is sent with each invite.
   */
  public void onLeftSoftKey()
  {
    // Does nothing in state 1. Both outcome dialogs use code 2, which onDialogOk handles in state
    // 2 by showing the list for mode.
    if (this.state == 2)
    {
      if (this.listBox.getCheckedCount() != 0)
      {
        boolean[] checked = this.listBox.getCheckedFlags();
        for (int i = 0; i < checked.length; i++) {
          if (checked[i]) {
            this.app.getSession().sendInvite(((RosterContact)this.contacts.elementAt(i)).jid, this.entryText);
          }
        }
        this.app.showDialog(2, null, MainController.getText(TextIds.INVITES_SENT), this);
      }
      else
      {
        this.app.showDialog(2, null, MainController.getText(TextIds.NO_CONTACT_SELECTED), this);
      }
    }
  }
  
  public void buildItems()
  {
    String title;
    if (this.mode != 3) {
      // Every mode except 3 gets the invite title, formatted with entry.gender.
      title = ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(TextIds.INVITE_TITLE, this.entry.gender));
    } else {
      title = ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(TextIds.CONTACT_TITLE, this.entry.gender));
    }
    setHeaderText(title);
    switch (this.state)
    {
    case 1: 
      // The first line shows the entry's region and address, separated by a space.
      addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, this.entry.region + " " + this.entry.address, this.titleFont));
      // entryText holds the text shown under the name. Mode 7 sets nothing here, so it keeps its
      // earlier value.
      if ((this.mode != 4) && (this.mode != 7)) {
        this.entryText = Account.getRecordText(this.mode, this.entry.kind);
      } else if (this.mode == 4) {
        this.entryText = MainController.getText(TextIds.MISSED_CALL_TEXT, this.entry.gender);
      }
      if (this.entryText != null) {
        addItem(new WrappedTextItem(0, 20, 8, 4, 2, 2, this, this.entryText, this.itemFont));
      }
      // Modes other than 1 to 4 leave commands null, so setMenuEntries receives null.
      MenuCommand[] commands = null;
      switch (this.mode)
      {
      // Id 1 opens the contact menu, 2 switches to state 2 and 3 asks to dismiss. onDialogChanged
      // handles each of them.
      case 1: 
        commands = new MenuCommand[4];
        commands[0] = new MenuCommand(1, MainController.getText(TextIds.CONTACT_MENU), null, true, true);
        commands[1] = new MenuCommand(2, MainController.getText(TextIds.SELECT_CONTACTS));
        commands[2] = new MenuCommand(false);
        commands[3] = new MenuCommand(3, MainController.getText(TextIds.DISMISS));
        break;
      case 2: 
        commands = new MenuCommand[3];
        commands[0] = new MenuCommand(2, MainController.getText(TextIds.SELECT_CONTACTS));
        commands[1] = new MenuCommand(false);
        commands[2] = new MenuCommand(3, MainController.getText(TextIds.DISMISS));
        break;
      case 3: 
        commands = new MenuCommand[1];
        commands[0] = new MenuCommand(3, MainController.getText(TextIds.DISMISS));
        break;
      case 4: 
        commands = new MenuCommand[3];
        commands[0] = new MenuCommand(1, MainController.getText(TextIds.CONTACT_MENU), null, true, true);
        commands[1] = new MenuCommand(false);
        commands[2] = new MenuCommand(3, MainController.getText(TextIds.DISMISS));
      }
      setMenuEntries(commands);
      break;
    case 2: 
      // Fetched again on each build. The filter below removes elements from this same vector.
      this.contacts = this.app.getSortedContacts(false);
      if (this.contacts != null)
      {
        this.listBox = new SelectList(this.width, this.listHeight, 4, this, 1, this.itemFont);
        addItem(this.listBox);
        this.listBox.setTitle(MainController.getText(TextIds.CONTACT_LIST_TITLE), this.itemFont);
        // keep only other contacts on the quabedor transport
        int i = 0;
        // i advances only when a contact stays, so a removal does not skip the element that moves
        // into its place. Example: [own, B, other transport, D] ends as [B, D].
        while (i < this.contacts.size())
        {
          RosterContact contact = (RosterContact)this.contacts.elementAt(i);
          // Removes the entry's own contact and contacts on other transports.
          if ((contact.matchesJid(this.entry.birthMonth)) || (!contact.transport.equals("quabedor"))) {
            this.contacts.removeElementAt(i);
          } else {
            i++;
          }
        }
        if (this.contacts.size() > 0)
        {
          String[] labels = new String[this.contacts.size()];
          int count = this.contacts.size();
          for (int k = 0; k < count; k++) {
            labels[k] = ((RosterContact)this.contacts.elementAt(k)).getDisplayName();
          }
          this.listBox.setItems(labels);
          // Send is offered only when at least one contact is listed. With none checked,
          // onLeftSoftKey shows the no-contact dialog instead.
          setLeftText(MainController.getText(TextIds.SEND));
        }
        else
        {
          addItem(new WrappedTextItem(0, 20, 8, 0, 2, 2, this, MainController.getText(TextIds.NO_CONTACTS), this.itemFont));
          this.showHint = false;
        }
      }
      else
      {
        addItem(new WrappedTextItem(0, 20, 8, 0, 2, 2, this, MainController.getText(TextIds.NO_CONTACTS), this.itemFont));
        this.showHint = false;
      }
      // In state 2 this clears the command list built for state 1.
      setMenuEntries(null);
    }
    // Back is set in both states, and onRightSoftKey decides where it leads.
    setRightText(MainController.getText(TextIds.BACK));
  }
  
  public void onDialogChanged(MenuCommand command)
  {
    switch (command.id)
    {
    case 1: 
      // entry.birthMonth is used as the contact's jid. If the roster lacks it, a temporary
      // RosterContact is built.
      RosterContact contact = this.app.findContact(this.entry.birthMonth);
      if (contact == null) {
        contact = new RosterContact(this.entry.birthMonth, this.entry.gender, null, null, 0, null);
      }
      // Each flag enables one entry below: canOpen the first, callable the call entry, canSendFile
      // the file entry and canMessage the message entry.
      boolean callable = contact.isCallable();
      String firstLabel = MainController.getText(TextIds.ADD_CONTACT);
      RosterScreen chatScreen = this.app.getChatScreen();
      boolean chatOpen = false;
      if (chatScreen != null)
      {
        // An open chat with the contact changes the first entry from "add" to "open", and is passed
        // to shouldShow.
        chatOpen = chatScreen.containsItem(contact);
        if (chatOpen) {
          firstLabel = MainController.getText(TextIds.OPEN_CONTACT);
        }
      }
      boolean canOpen = contact.shouldShow(chatOpen);
      boolean canSendFile = contact.isQuabedorOnline();
      // Three fixed entries plus one when calls are supported. next keeps the entries packed, so
      // without call support the order is open/add, send file, send message.
      int count = 3;
      boolean canMessage = contact.isQuabedorPending();
      if (Quabedor.isCallSupported()) {
        count++;
      }
      int next = 0;
      MenuCommand[] commands = new MenuCommand[count];
      commands[(next++)] = new MenuCommand(12, firstLabel, null, canOpen, false);
      if (Quabedor.isCallSupported()) {
        commands[(next++)] = new MenuCommand(11, MainController.getText(TextIds.CALL), null, callable, false);
      }
      commands[(next++)] = new MenuCommand(13, MainController.getText(TextIds.SEND_FILE), null, canSendFile, false);
      commands[(next++)] = new MenuCommand(14, MainController.getText(TextIds.SEND_MESSAGE), null, canMessage, false);
      pushDialog(commands, command, contact.getDisplayName());
      break;
    case 2: 
      // refreshCommands shows the type-ahead bar and applyState turns the hint on, before the
      // screen is reset and repainted.
      this.state = 2;
      refreshCommands();
      applyState();
      resetAndRepaint();
      break;
    case 3: 
      // The confirmation uses code 7. Because that is not 2, confirming it in onDialogOk removes
      // the entry.
      this.app.showDialog(7, null, MainController.getText(TextIds.DISMISS_CONFIRM), this);
      break;
    case 11: 
    case 12: 
    case 13: 
    case 14: 
      // The contact is looked up again instead of being kept from id 1, so a temporary contact is
      // rebuilt when the roster lacks it.
      RosterContact target = this.app.findContact(this.entry.birthMonth);
      if (target == null) {
        target = new RosterContact(this.entry.birthMonth, this.entry.gender, null, null, 0, null);
      }
      this.selectedContact = target;
      // The contact actions receive the contact and are reset before a BoshSession mode is set and
      // start is called.
      this.app.getContactActions().setContact(this.selectedContact);
      this.app.getContactActions().reset();
      // Ids 11 to 14 map to BoshSession modes 3, 1, 2 and 4 before the contact actions start. Only
      // file sending sets pendingPrompt.
      switch (command.id)
      {
      case 11: 
        BoshSession.setMode(3);
        this.app.getContactActions().start();
        break;
      case 12: 
        BoshSession.setMode(1);
        this.app.getContactActions().start();
        break;
      case 13: 
        this.pendingPrompt = 3;
        BoshSession.setMode(2);
        this.app.getContactActions().start();
        break;
      case 14: 
        BoshSession.setMode(4);
        this.app.getContactActions().start();
      }
      break;
    }
  }
  
  /**
   * From state 2 this returns to state 1. Otherwise it leaves: a read-only screen goes back in
   * history, any other goes to list returnMode or list 8.
   */
  public void onRightSoftKey()
  {
    if (this.state == 2)
    {
      // Same steps as entering state 2, which hides the type-ahead bar and turns the hint off.
      this.state = 1;
      refreshCommands();
      applyState();
      resetAndRepaint();
    }
    else if (!this.readOnly)
    {
      if (this.returnMode != -1) {
        this.app.showList(this.returnMode);
      } else {
        this.app.showList(8);
      }
    }
    else {
      this.app.closeScreen();
    }
  }
  
  public void onDialogOk(int code)
  {
    // Any code other than 2, such as the dismiss confirmation (7), removes the record for mode and
    // entry.kind through Account before leaving to list returnMode or list 8.
    if (code != 2)
    {
      Account.removeEntry(this.mode, this.entry.kind);
      if (this.returnMode != -1) {
        this.app.showList(this.returnMode);
      } else {
        this.app.showList(8);
      }
    }
    else if (this.state == 2)
    {
      this.app.showList(this.mode);
    }
    else
    {
      this.app.closeDialog();
    }
  }
  
  public void onDialogTimeout(int code)
  {
    // In state 2 with mode 3 this takes no action, and onDialogCancel behaves the same way.
    if (this.state == 2)
    {
      if (this.mode != 3) {
        this.app.showList(this.mode);
      }
    }
    else {
      this.app.closeDialog();
    }
  }
  
  public void onDialogCancel(int code)
  {
    if (this.state != 2)
    {
      this.app.closeDialog();
    }
    else if (this.mode != 3) {
      this.app.showList(this.mode);
    }
  }
}
