package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen with two states. State 1 shows the account's name, a text and a command list chosen by
 * mode. State 2 shows a checkable list of contacts to invite.
 */
public class InboxEntryScreen
  extends Screen
  implements DialogListener, StatusListener
{
  private int mode;
  private int state;
  private SelectList listBox;
  private BoshSession account;
  private Vector contacts;
  private Contact selectedContact;
  private String phoneNumber;
  private boolean readOnly;
  private int returnIndex = -1;
  
  public boolean isKeyHandled(int paramInt1, int paramInt2)
  {
    return false;
  }
  
  /**
   * returnIndex picks the screen shown on leaving. -1 means screen 8.
   */
  public InboxEntryScreen(int paramInt, BoshSession paramAccount, int paramInt2)
  {
    this(paramInt, paramAccount, false);
    this.returnIndex = paramInt2;
  }
  
  public InboxEntryScreen(int paramInt, BoshSession paramAccount, boolean paramBoolean)
  {
    this.mode = paramInt;
    this.account = paramAccount;
    this.state = 1;
    this.readOnly = paramBoolean;
    applyState();
    refreshCommands();
  }
  
  public void paintOverlay(Graphics paramGraphics) {}
  
  public void onMenuRequested() {}
  
  /**
   * onStop and onStart subtract and add the popup height, so calls must pair or listHeight drifts.
   */
  public synchronized void onStop()
  {
    listHeight -= popup.getHeight();
    if (listBox != null) {
      listBox.setHeight(this.listHeight);
    }
  }
  
  public synchronized void onStart()
  {
    this.listHeight += this.popup.getHeight();
    if (this.listBox != null)
    {
      this.listBox.setHeight(this.listHeight);
      this.listBox.setScrollOffset(0);
      this.listBox.refresh();
    }
  }
  
  /**
   * Moves the selection to the item indexOfPrefix finds for the text. A result of -1 leaves the
   * selection unchanged.
   */
  public synchronized void onStatusText(String paramString)
  {
    if (this.listBox != null)
    {
      String[] arrayOfString = this.listBox.getItems();
      if (arrayOfString != null)
      {
        int i = Screen.indexOfPrefix(arrayOfString, paramString);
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
    if (this.state != 1) {
      return true;
    }
    return false;
  }
  
  /**
   * In state 2, scrolling comes from the list box. It is 0 until that box exists.
   */
  public int getScrollOffset()
  {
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
  
  /**
   * The popup is built once on first entry to state 2, then only shown or hidden.
   */
  private void refreshCommands()
  {
    switch (this.state)
    {
    case 2: 
      if (this.popup == null) {
        this.popup = new MenuCommand(1, this.itemFont, this.bottomBarHeight, this);
      }
      this.popup.setVisible(true);
      break;
    default: 
      if (this.popup != null) {
        this.popup.setVisible(false);
      }
      break;
    }
  }
  
  private void applyState()
  {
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
   * filtered contacts in the same order. phoneNumber is sent with each invite.
   */
  public void stopPlayback()
  {
    if (this.state == 2)
    {
      if (this.listBox.getCheckedCount() != 0)
      {
        boolean[] arrayOfBoolean = this.listBox.getCheckedFlags();
        for (int i = 0; i < arrayOfBoolean.length; i++) {
          if (arrayOfBoolean[i]) {
            this.app.getSession().sendInvite(((Contact)this.contacts.elementAt(i)).jid, this.phoneNumber);
          }
        }
        this.app.showDialog(2, null, MainController.getText(ContactOptionTexts.INVITES_SENT), this);
      }
      else
      {
        this.app.showDialog(2, null, MainController.getText(ContactOptionTexts.NO_CONTACT_SELECTED), this);
      }
    }
  }
  
  /**
   * Builds the content for the current state. It runs again on every rebuild after a state change.
   */
  public void releasePlayer()
  {
    String str1;
    if (this.mode != 3) {
      str1 = Screen.truncateToWidth(this.titleFont, this.width, MainController.getText(ContactOptionTexts.INVITE_TITLE, this.account.gender));
    } else {
      str1 = Screen.truncateToWidth(this.titleFont, this.width, MainController.getText(ContactOptionTexts.CONTACT_TITLE, this.account.gender));
    }
    setConnectionText(str1);
    switch (this.state)
    {
    case 1: 
      addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, this.account.region + " " + this.account.address, this.titleFont));
      // phoneNumber holds the text shown under the name. Mode 7 sets nothing here, so it keeps its
      // earlier value.
      if ((this.mode != 4) && (this.mode != 7)) {
        this.phoneNumber = Account.getFormattedText(this.mode, this.account.kind);
      } else if (this.mode == 4) {
        this.phoneNumber = MainController.getText(ContactOptionTexts.REQUEST_INFO, this.account.gender);
      }
      if (this.phoneNumber != null) {
        addItem(new WrappedTextItem(0, 20, 8, 4, 2, 2, this, this.phoneNumber, this.itemFont));
      }
      MenuCommand[] arrayOfCommand2 = null;
      // Command ids: 1 opens the contact menu, 2 switches to state 2, 3 asks to dismiss. A mode
      // without a case passes null.
      switch (this.mode)
      {
      case 1: 
        arrayOfCommand2 = new MenuCommand[4];
        arrayOfCommand2[0] = new MenuCommand(1, MainController.getText(ContactOptionTexts.CONTACT_MENU), null, true, true);
        arrayOfCommand2[1] = new MenuCommand(2, MainController.getText(ContactOptionTexts.SELECT_CONTACTS));
        arrayOfCommand2[2] = new MenuCommand(false);
        arrayOfCommand2[3] = new MenuCommand(3, MainController.getText(ContactOptionTexts.DISMISS));
        break;
      case 2: 
        arrayOfCommand2 = new MenuCommand[3];
        arrayOfCommand2[0] = new MenuCommand(2, MainController.getText(ContactOptionTexts.SELECT_CONTACTS));
        arrayOfCommand2[1] = new MenuCommand(false);
        arrayOfCommand2[2] = new MenuCommand(3, MainController.getText(ContactOptionTexts.DISMISS));
        break;
      case 3: 
        arrayOfCommand2 = new MenuCommand[1];
        arrayOfCommand2[0] = new MenuCommand(3, MainController.getText(ContactOptionTexts.DISMISS));
        break;
      case 4: 
        arrayOfCommand2 = new MenuCommand[3];
        arrayOfCommand2[0] = new MenuCommand(1, MainController.getText(ContactOptionTexts.CONTACT_MENU), null, true, true);
        arrayOfCommand2[1] = new MenuCommand(false);
        arrayOfCommand2[2] = new MenuCommand(3, MainController.getText(ContactOptionTexts.DISMISS));
      }
      setDialogs(arrayOfCommand2);
      break;
    case 2: 
      this.contacts = this.app.getSortedContacts(false);
      if (this.contacts != null)
      {
        this.listBox = new SelectList(this.width, this.listHeight, 4, this, 1, this.itemFont);
        addItem(this.listBox);
        this.listBox.setTitle(MainController.getText(ContactOptionTexts.CONTACT_LIST_TITLE), this.itemFont);
        // keep only other contacts on the quabedor transport
        int i = 0;
        while (i < this.contacts.size())
        {
          Contact localContact2 = (Contact)this.contacts.elementAt(i);
          // Removes the account's own entry and contacts on other transports.
          if ((localContact2.matchesJid(this.account.birthMonth)) || (!localContact2.transport.equals("quabedor"))) {
            this.contacts.removeElementAt(i);
          } else {
            // The index advances only when nothing was removed, because removeElementAt shifts the
            // next element into slot i.
            i++;
          }
        }
        if (this.contacts.size() > 0)
        {
          String[] arrayOfString = new String[this.contacts.size()];
          int j = this.contacts.size();
          for (int k = 0; k < j; k++) {
            arrayOfString[k] = ((Contact)this.contacts.elementAt(k)).getDisplayName();
          }
          this.listBox.setItems(arrayOfString);
          setStatusText(MainController.getText(ContactOptionTexts.SEND));
        }
        else
        {
          addItem(new WrappedTextItem(0, 20, 8, 0, 2, 2, this, MainController.getText(ContactOptionTexts.NO_CONTACTS), this.itemFont));
          this.showHint = false;
        }
      }
      else
      {
        addItem(new WrappedTextItem(0, 20, 8, 0, 2, 2, this, MainController.getText(ContactOptionTexts.NO_CONTACTS), this.itemFont));
        this.showHint = false;
      }
      // The contact list has no command list.
      setDialogs(null);
    }
    String str2 = MainController.getText(ContactOptionTexts.BACK);
    setRightText(str2);
  }
  
  public void onDialogChanged(MenuCommand paramCommand2)
  {
    switch (paramCommand2.id)
    {
    case 1: 
      // account.birthMonth is used as the contact's jid. If the roster lacks it, a temporary
      // Contact is built.
      Contact localContact2 = this.app.findContact(this.account.birthMonth);
      if (localContact2 == null) {
        localContact2 = new Contact(this.account.birthMonth, this.account.gender, null, null, 0, null);
      }
      boolean bool1 = localContact2.isCallable();
      String str = MainController.getText(ContactOptionTexts.ADD_CONTACT);
      ChatScreen chatScreen = this.app.getChatScreen();
      boolean bool2 = false;
      if (chatScreen != null)
      {
        // Being in the roster changes the first entry from "add" to "open" and is passed to
        // shouldShow.
        bool2 = chatScreen.containsItem(localContact2);
        if (bool2) {
          str = MainController.getText(ContactOptionTexts.OPEN_CONTACT);
        }
      }
      boolean bool3 = localContact2.shouldShow(bool2);
      boolean bool4 = localContact2.isQuabedorOnline();
      // Three fixed entries plus one when calls are supported. k keeps the entries packed, so
      // without call support the order is open/add, send file, send message.
      int i = 3;
      boolean bool5 = localContact2.isQuabedorPending();
      if (Quabedor.isCallSupported()) {
        i++;
      }
      int k = 0;
      MenuCommand[] arrayOfCommand2 = new MenuCommand[i];
      arrayOfCommand2[(k++)] = new MenuCommand(12, str, null, bool3, false);
      if (Quabedor.isCallSupported()) {
        arrayOfCommand2[(k++)] = new MenuCommand(11, MainController.getText(ContactOptionTexts.CALL), null, bool1, false);
      }
      arrayOfCommand2[(k++)] = new MenuCommand(13, MainController.getText(ContactOptionTexts.SEND_FILE), null, bool4, false);
      arrayOfCommand2[(k++)] = new MenuCommand(14, MainController.getText(ContactOptionTexts.SEND_MESSAGE), null, bool5, false);
      pushDialog(arrayOfCommand2, paramCommand2, localContact2.getDisplayName());
      break;
    case 2: 
      this.state = 2;
      refreshCommands();
      applyState();
      resetAndRepaint();
      break;
    case 3: 
      this.app.showDialog(7, null, MainController.getText(ContactOptionTexts.DISMISS_CONFIRM), this);
      break;
    case 11: 
    case 12: 
    case 13: 
    case 14: 
      Contact localContact3 = this.app.findContact(this.account.birthMonth);
      if (localContact3 == null) {
        localContact3 = new Contact(this.account.birthMonth, this.account.gender, null, null, 0, null);
      }
      this.selectedContact = localContact3;
      this.app.getContactActions().setContact(this.selectedContact);
      this.app.getContactActions().reset();
      // Ids 11 to 14 map to BoshSession modes 3, 1, 2 and 4 before the contact actions start. Only
      // file sending sets reserved.
      switch (paramCommand2.id)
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
        this.reserved = 3;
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
   * history, any other goes to returnIndex or screen 8.
   */
  public void onHintRequested()
  {
    if (this.state == 2)
    {
      this.state = 1;
      refreshCommands();
      applyState();
      resetAndRepaint();
    }
    else if (!this.readOnly)
    {
      if (this.returnIndex != -1) {
        this.app.showList(this.returnIndex);
      } else {
        this.app.showList(8);
      }
    }
    else {
      this.app.closeScreen();
    }
  }
  
  /**
   * Any code other than 2 records the choice and leaves. Code 2 shows screen mode in state 2, and
   * otherwise only closes the dialog.
   */
  public void onDialogOk(int paramInt)
  {
    if (paramInt != 2)
    {
      Account.removeEntry(this.mode, this.account.kind);
      if (this.returnIndex != -1) {
        this.app.showList(this.returnIndex);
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
  
  /**
   * In state 2 with mode 3, this does nothing.
   */
  public void onDialogTimeout(int paramInt)
  {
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
  
  public void onDialogCancel(int paramInt)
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
