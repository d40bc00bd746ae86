package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Account list screen. Mode 1 adds, renames and deletes accounts; mode 2 hands the picked account
 * to the callback.
 */
public class TemplateListScreen extends Screen implements TextCallback,
        DialogListener
{

    private int mode;
    private Vector accounts;
    private SelectList accountList;
    private Account selectedAccount, editingAccount;
    private boolean deleteMode;
    private TemplateListener callback;

    public boolean isKeyHandled(int keyCode, int gameAction)
    {
        return false;
    }

    public void paintOverlay(Graphics g)
    {}

    public int getContentHeight()
    {
        if (accountList != null)
        {
            return accountList.getContentHeight();
        }
        else
            return 0;
    }

    public int getScrollOffset()
    {
        if (accountList != null)
        {
            return accountList.getScrollOffset();
        }
        else
            return 0;
    }

    /**
     * A cancel or a timeout closes the current screen.
     */
    public void onDialogCancel(int num)
    {
        app.goBack();
    }

    public void onDialogTimeout(int num)
    {
        app.goBack();
    }

    /**
     * Code 2 only closes the screen. Every other code, including unknown ones through the default
     * label, is taken as confirming the pending delete.
     */
    public void onDialogOk(int num)
    {

        switch (num)
        {
        case 2:
            app.goBack();
            break;
        default:
        case 1:

            if (deleteMode)
            {
                Account.deleteTemplates();
                resetAndRepaint();
            }
            else
            {
                Account.deleteTemplate(selectedAccount);
                resetAndRepaint();
            }

            app.goBack();
            break;
        }

    }

    public TemplateListScreen(int mode, TemplateListener callback)
    {
        this.mode = mode;
        this.callback = callback;
        this.showHint = true;
    }

    /**
     * Null or empty input changes nothing, but the title is still refreshed.
     */
    public void accept(String t)
    {
        if (t != null && t.length() > 0)
        {
            Account account;
            // A null editingAccount means a new account is created; otherwise the selected one is
            // renamed.
            if (editingAccount == null)
            {
                account = new Account("", t);
            }
            else
            {
                account = editingAccount;
                account.label = t;
            }

            Account.saveTemplate(account);
            resetAndRepaint();
        }
        app.repaint();
    }

    public void stopPlayback()
    {
        switch (mode)
        {
        case 1: // editing the list
            // At most 50 accounts. The add command in onDialogChanged uses the same limit.
            if (accounts == null || accounts.size() < 50)
            {
                editingAccount = null;
                app.showTextForm(null, this,
                        MainController.getText(Texts.TEMPLATE_LABEL), null,
                        250, 0, false, null, null, false);
            }
            break;
        default:
        case 2: // picking an entry
            break;
        }
    }

    public void releasePlayer()
    {

        // Accounts are reloaded each time. With none, accountList stays null, and the height and
        // offset getters then return 0.
        accounts = Account.loadTemplates();

        if ((accounts != null) && accounts.size() > 0)
        {
            Image focusedTemplate = app.getUiHelper().loadImage("template");
            accountList = new SelectList(width, listHeight,
                    0, this, focusedTemplate,
                    focusedTemplate, itemFont);
            addItem(accountList);
            // Label i belongs to account i. Selection indices from the list are used directly as
            // indices into accounts.
            String[] labels = new String[accounts.size()];
            for (int i = 0, size = accounts.size(); i < size; i++)
            {
                labels[i] = ((Account) accounts.elementAt(i)).label;
            }
            accountList.setItems(labels);
        }
        else
        {
            showHint = false;
        }

        String connectionText = "";
        switch (mode)
        {
        case 1:
            connectionText = MainController.getText(Texts.EDIT_TEMPLATES_TITLE);
            // set the top bar text
            setConnectionText(Screen.truncateToWidth(titleFont,
                    width, connectionText));
            break;
        case 2:
            connectionText = MainController.getText(Texts.CHOOSE_TEMPLATE_TITLE);
            // set the top bar text
            setConnectionText(Screen.truncateToWidth(titleFont,
                    width, connectionText));
            break;
        }
        setRightText(MainController.getText(Texts.ACCOUNTS_RIGHT_KEY));

        switch (mode)
        {
        case 1:
            // The add, delete and delete-all commands exist only when there are accounts.
            // Otherwise the status text offers adding one.
            if (accounts != null && accounts.size() > 0)
            {
                setDialogs(new MenuCommand[] {
                        new MenuCommand(1, MainController
                                .getText(Texts.ADD_TEMPLATE)),
                        new MenuCommand(2, MainController
                                .getText(Texts.DELETE_TEMPLATE)),
                        new MenuCommand(3, MainController
                                .getText(Texts.DELETE_ALL_TEMPLATES)) });
            }
            else
            {
                setDialogs((MenuCommand[]) null);
                setStatusText(MainController
                        .getText(Texts.ADD_TEMPLATE));
            }
            break;
        default:
        case 2:
            setDialogs((MenuCommand[]) null);
            break;
        }
    }

    /**
     * In mode 2, back reports null to the callback, meaning no account was picked.
     */
    public void onHintRequested()
    {
        this.selectedAccount = null;
        switch (mode)
        {
        case 1:
            app.showMainScreen();
            break;
        case 2:
            selectedAccount = null;
            if (callback != null)
                callback.onTemplatePicked(selectedAccount);
            break;
        }

    }

    public void onMenuRequested()
    {

        selectedAccount = null;
        // A selection of -1 leaves selectedAccount null. Mode 2 then passes null to the callback,
        // and mode 1 opens no rename dialog.
        if (accounts != null && accounts.size() > 0
                && accountList.getSelection() != -1)
        {
            selectedAccount = (Account) accounts.elementAt(accountList
                    .getSelection());
        }

        switch (mode)
        {
        case 1:

            if (selectedAccount != null)
            {
                editingAccount = selectedAccount;
                app.showTextForm(null, this,
                        MainController.getText(Texts.TEMPLATE_LABEL),
                        editingAccount.label,
                        250, 0, false, null, null, false);
            }

            break;

        case 2:
            if (callback != null)
                callback.onTemplatePicked(selectedAccount);
            break;
        }
    }

    // add, delete and delete-all commands
    public void onDialogChanged(MenuCommand m)
    {

        switch (m.id)
        {
        case 1: // add
            // below the account limit
            if (accounts == null || accounts.size() < 50)
            {

                editingAccount = null;
                app.showTextForm(null, this,
                        MainController.getText(Texts.TEMPLATE_LABEL), null,
                        250, 0, false, null, null, false);
            }
            else
            {
                app.showDialog(2, null,
                        MainController.getText(Texts.TEMPLATE_LIMIT_REACHED), this);
            }

            break;
        // delete
        case 2:
            // deleteMode and selectedAccount are set now, because onDialogOk acts on them only
            // after the user confirms.
            deleteMode = false;
            selectedAccount = (Account) accounts.elementAt(accountList
                    .getSelection());
            app.showDialog(7, null,
                    MainController.getText(Texts.DELETE_TEMPLATE_CONFIRM), this);
            break;
        case 3: // delete all
            deleteMode = true;
            app.showDialog(7, null,
                    MainController.getText(Texts.DELETE_ALL_TEMPLATES_CONFIRM), this);
            break;
        default:
        case 0:
            break;
        }

    }

}
