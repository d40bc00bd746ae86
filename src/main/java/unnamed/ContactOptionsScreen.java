/*
 * Lets the user pick call, chat or message for one roster contact, sends that request and reports
 * the reply. buildItems fills a list whose options depend on whether the session is running.
 * onLeftSoftKey shows a sending dialog, registers this screen as stanza listener and sends the
 * request for the chosen option. handleStanza then shows a pending dialog or a final-result
 * dialog, both with code 3. awaitingResult is set between those two stages, and onDialogOk reads
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ContactOptionsScreen
  extends ChatView
  implements StanzaListener, Callback
{
  private SelectList optionList;
  private RosterContact contact;
  /**
   * True from the pending stage until the final result arrives. While it is set, confirming a
   * code-3 dialog also goes back a screen.
   */
  private boolean awaitingResult = false;
  
  public boolean isKeyHandled(int keyCode, int gameAction)
  {
    return false;
  }
  
  public ContactOptionsScreen(RosterContact contact)
  {
    this.contact = contact;
    // The hint is on from construction, since this screen only ever shows the option list.
    this.showHint = true;
  }
  
  public void paintOverlay(Graphics g) {}
  
  public void onDialogChanged(MenuCommand command) {}
  
  public void onFire() {}
  
  public void onRightSoftKey()
  {
    this.app.closeScreen();
  }
  
  public void onDialogCancel(int code)
  {
    this.app.closeDialog();
  }
  
  public void onDialogTimeout(int code)
  {
    this.app.closeDialog();
  }
  
  public void onDialogOk(int code)
  {
    // Only code 3 is acted on; this screen shows its pending and result dialogs with 3.
    if (code == 3)
    {
      if (this.awaitingResult) {
        this.app.goBack();
      }
      this.app.closeDialog();
    }
  }
  
  /**
   * Only IQ packets are handled. stage 3 marks the pending stage and 4 the final result.
   */
  public void handleStanza(XmlElement stanza, int stage)
  {
    if ((stanza instanceof IqPacket))
    {
      IqPacket iq = (IqPacket)stanza;
      // Packets that need default handling go to the app, so this screen acts only on invite
      // results.
      if (Account.needsDefaultHandling(iq))
      {
        this.app.handleStanza(stanza, stage);
      }
      else if (Account.isInviteResult(iq))
      {
        // Stages other than 3 and 4 are ignored.
        if (stage == 3)
        {
          this.awaitingResult = true;
          this.app.showDialog(3, null, MainController.getText(TextIds.REQUEST_PENDING, this.contact.getDisplayName()), this);
        }
        else if (stage == 4)
        {
          this.awaitingResult = false;
          // Example: code 5 with type 1 gives the timeout message naming the contact, while code 5
          // with type 5 falls through to the packet's error text.
          int type = Account.getResultType(iq);
          int code = Account.getResultCode(iq);
          String message = null;
          // Each (code, type) pair picks a message. Other pairs use the packet's error text,
          // or a fixed English fallback when that is null.
          if ((code == 2) && (type == 5)) {
            message = MainController.getText(TextIds.SERVICE_ERROR) + " " + MainController.getText(TextIds.TRY_LATER);
          } else if ((code == 2) && (type == 1)) {
            message = MainController.getText(TextIds.REQUEST_DECLINED, this.contact.getDisplayName());
          } else if ((code == 3) && (type == 5)) {
            message = MainController.getText(TextIds.CONTACT_OFFLINE, this.contact.getDisplayName()) + " " + MainController.getText(TextIds.TRY_LATER);
          } else if ((code == 4) && (type == 5)) {
            message = MainController.getText(TextIds.CONTACT_BUSY, this.contact.getDisplayName()) + " " + MainController.getText(TextIds.TRY_LATER);
          } else if ((code == 5) && (type == 1)) {
            message = MainController.getText(TextIds.REQUEST_TIMEOUT, this.contact.getDisplayName());
          } else if ((code == 6) && (type == 1)) {
            message = MainController.getText(TextIds.REQUEST_CANCELLED, this.contact.getDisplayName());
          } else {
            message = Account.getErrorText(iq);
          }
          if (message != null) {
            this.app.showDialog(3, null, message, this);
          } else {
            this.app.showDialog(3, null, "Unknown error.", this);
          }
        }
      }
    }
  }
  
  public void buildItems()
  {
    // The title is cut to the screen width with the title font.
    String title = ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(TextIds.CONTACT_TITLE, this.contact.getDisplayName()));
    setHeaderText(title);
    this.optionList = new SelectList(this.width, this.listHeight, 4, this, 2, this.itemFont);
    addItem(this.optionList);
    this.optionList.setTitle(MainController.getText(TextIds.CHOOSE_OPTION, this.contact.getDisplayName()), this.itemFont);
    String[] options;
    // Call is offered only while the call client runs. onLeftSoftKey maps indices in the same
    // order, so both lists must match.
    if (this.app.getSession().running)
    {
      options = new String[3];
      options[0] = MainController.getText(TextIds.OPTION_CALL);
      options[1] = MainController.getText(TextIds.OPTION_CHAT);
      options[2] = MainController.getText(TextIds.OPTION_MESSAGE);
    }
    else
    {
      options = new String[2];
      options[0] = MainController.getText(TextIds.OPTION_CHAT);
      options[1] = MainController.getText(TextIds.OPTION_MESSAGE);
    }
    this.optionList.setItems(options);
    // The first option starts checked.
    this.optionList.setChecked(0, true);
    setLeftText(MainController.getText(TextIds.SELECT));
    setRightText(MainController.getText(TextIds.CANCEL));
  }
  
  public void onLeftSoftKey()
  {
    // The sending dialog goes up before the listener is set and the request is sent.
    this.app.showDialog(1, null, null, MainController.getText(TextIds.SENDING_REQUEST, this.contact.getDisplayName()), this, null);
    // Registered before the request goes out, so the reply is passed to handleStanza.
    this.app.getSession().setStanzaListener(this);
    if (this.app.getSession().running)
    {
      // Index mapping mirrors buildItems: with the session running, index 0 is call, 1 chat and 2
      // message.
      switch (this.optionList.getSelectedIndex())
      {
      case 0: 
        // Each request carries the shown option text and a type string of "call", "chat" or
        // "message".
        this.app.getSession().sendContactRequest(this.contact.jid, MainController.getText(TextIds.OPTION_CALL), "call");
        break;
      case 1: 
        this.app.getSession().sendContactRequest(this.contact.jid, MainController.getText(TextIds.OPTION_CHAT), "chat");
        break;
      case 2: 
        this.app.getSession().sendContactRequest(this.contact.jid, MainController.getText(TextIds.OPTION_MESSAGE), "message");
      }
    }
    else
    {
      switch (this.optionList.getSelectedIndex())
      {
      case 0: 
        this.app.getSession().sendContactRequest(this.contact.jid, MainController.getText(TextIds.OPTION_CHAT), "chat");
        break;
      case 1: 
        this.app.getSession().sendContactRequest(this.contact.jid, MainController.getText(TextIds.OPTION_MESSAGE), "message");
      }
    }
  }
}
