package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Lets the user pick call, chat or message, sends that as a request to the contact, and reports
 * the reply.
 */
public class ContactOptionsScreen
  extends ChatView
  implements StanzaListener, Callback
{
  private SelectList optionList;
  private RosterContact contact;
  /**
   * True while a pending notice is shown. Dismissing it then leaves the screen.
   */
  private boolean awaitingResult = false;
  
  public boolean isKeyHandled(int paramInt1, int paramInt2)
  {
    return false;
  }
  
  public ContactOptionsScreen(RosterContact paramContact2)
  {
    this.contact = paramContact2;
    this.showHint = true;
  }
  
  public void paintOverlay(Graphics paramGraphics) {}
  
  public void onDialogChanged(MenuCommand paramCommand2) {}
  
  public void onFire() {}
  
  public void onRightSoftKey()
  {
    this.app.closeScreen();
  }
  
  public void onDialogCancel(int paramInt)
  {
    this.app.closeDialog();
  }
  
  public void onDialogTimeout(int paramInt)
  {
    this.app.closeDialog();
  }
  
  public void onDialogOk(int paramInt)
  {
    // Code 3 closes the dialog. If a request was pending, the screen goes back first.
    if (paramInt == 3)
    {
      if (this.awaitingResult) {
        this.app.goBack();
      }
      this.app.closeDialog();
    }
  }
  
  /**
   * Only IQ packets are handled. paramInt 3 marks the pending stage and 4 the final result.
   */
  public void handleStanza(XmlElement paramXmlElement, int paramInt)
  {
    if ((paramXmlElement instanceof IqPacket))
    {
      IqPacket localIqPacket = (IqPacket)paramXmlElement;
      if (Account.needsDefaultHandling(localIqPacket))
      {
        this.app.handleStanza(paramXmlElement, paramInt);
      }
      else if (Account.isInviteResult(localIqPacket))
      {
        if (paramInt == 3)
        {
          this.awaitingResult = true;
          this.app.showDialog(3, null, MainController.getText(TextIds.REQUEST_PENDING, this.contact.getDisplayName()), this);
        }
        else if (paramInt == 4)
        {
          this.awaitingResult = false;
          int i = Account.getResultType(localIqPacket);
          int j = Account.getResultCode(localIqPacket);
          String str = null;
          // Each (code j, type i) pair picks a message. Other pairs use the packet's error text,
          // or a fixed English fallback when that is null.
          if ((j == 2) && (i == 5)) {
            str = MainController.getText(TextIds.SERVICE_ERROR) + " " + MainController.getText(TextIds.TRY_LATER);
          } else if ((j == 2) && (i == 1)) {
            str = MainController.getText(TextIds.REQUEST_DECLINED, this.contact.getDisplayName());
          } else if ((j == 3) && (i == 5)) {
            str = MainController.getText(TextIds.CONTACT_OFFLINE, this.contact.getDisplayName()) + " " + MainController.getText(TextIds.TRY_LATER);
          } else if ((j == 4) && (i == 5)) {
            str = MainController.getText(TextIds.CONTACT_BUSY, this.contact.getDisplayName()) + " " + MainController.getText(TextIds.TRY_LATER);
          } else if ((j == 5) && (i == 1)) {
            str = MainController.getText(TextIds.REQUEST_TIMEOUT, this.contact.getDisplayName());
          } else if ((j == 6) && (i == 1)) {
            str = MainController.getText(TextIds.REQUEST_CANCELLED, this.contact.getDisplayName());
          } else {
            str = Account.getErrorText(localIqPacket);
          }
          if (str != null) {
            this.app.showDialog(3, null, str, this);
          } else {
            this.app.showDialog(3, null, "Unknown error.", this);
          }
        }
      }
    }
  }
  
  public void buildItems()
  {
    String str = ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(TextIds.CONTACT_TITLE, this.contact.getDisplayName()));
    setConnectionText(str);
    this.optionList = new SelectList(this.width, this.listHeight, 4, this, 2, this.itemFont);
    addItem(this.optionList);
    this.optionList.setTitle(MainController.getText(TextIds.CHOOSE_OPTION, this.contact.getDisplayName()), this.itemFont);
    String[] arrayOfString;
    // Call is offered only while the call client runs. onLeftSoftKey maps indices in the same
    // order, so both lists must match.
    if (this.app.getSession().running)
    {
      arrayOfString = new String[3];
      arrayOfString[0] = MainController.getText(TextIds.OPTION_CALL);
      arrayOfString[1] = MainController.getText(TextIds.OPTION_CHAT);
      arrayOfString[2] = MainController.getText(TextIds.OPTION_MESSAGE);
    }
    else
    {
      arrayOfString = new String[2];
      arrayOfString[0] = MainController.getText(TextIds.OPTION_CHAT);
      arrayOfString[1] = MainController.getText(TextIds.OPTION_MESSAGE);
    }
    this.optionList.setItems(arrayOfString);
    // The first option starts checked.
    this.optionList.setChecked(0, true);
    setStatusText(MainController.getText(TextIds.SELECT));
    setRightText(MainController.getText(TextIds.CANCEL));
  }
  
  public void onLeftSoftKey()
  {
    this.app.showDialog(1, null, null, MainController.getText(TextIds.SENDING_REQUEST, this.contact.getDisplayName()), this, null);
    // Registering as listener before sending ensures the reply reaches handleStanza. The last
    // argument names the request kind.
    this.app.getSession().setStanzaListener(this);
    if (this.app.getSession().running)
    {
      switch (this.optionList.getSelectedIndex())
      {
      case 0: 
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
