package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The message template list. Mode 1 adds, edits and deletes templates; mode 2 hands the picked
 * template to the callback.
 */
public class AccountSelectScreen extends ChatView implements TextCallback,
        Callback
{

    private int mode;
    private Vector templates;
    private SelectList templateList;
    private Account selectedTemplate, editingTemplate;
    private boolean deleteAll;
    private MessageListener callback;

    public boolean isKeyHandled(int keyCode, int gameAction)
    {
        return false;
    }

    public void paintOverlay(Graphics g)
    {}

    public int getContentHeight()
    {
        if (templateList != null)
        {
            return templateList.getContentHeight();
        }
        else
            return 0;
    }

    public int getScrollOffset()
    {
        if (templateList != null)
        {
            return templateList.getScrollOffset();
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

            if (deleteAll)
            {
                Account.deleteTemplates();
                resetAndRepaint();
            }
            else
            {
                Account.deleteTemplate(selectedTemplate);
                resetAndRepaint();
            }

            app.goBack();
            break;
        }

    }

    public AccountSelectScreen(int mode, MessageListener callback)
    {
        this.mode = mode;
        this.callback = callback;
        this.showHint = true;
    }

    /**
     * Null or empty input changes nothing, but the title is still refreshed.
     */
    public void accept(String text)
    {
        if (text != null && text.length() > 0)
        {
            Account template;
            // A null editingTemplate means a new template is created; otherwise the selected one is
            // renamed.
            if (editingTemplate == null)
            {
                template = new Account("", text);
            }
            else
            {
                template = editingTemplate;
                template.label = text;
            }

            Account.saveTemplate(template);
            resetAndRepaint();
        }
        app.repaint();
    }

    public void onLeftSoftKey()
    {
        switch (mode)
        {
        case 1: // editing the list
            // At most 50 templates. The add command in onDialogChanged uses the same limit.
            if (templates == null || templates.size() < 50)
            {
                editingTemplate = null;
                app.showTextForm(null, this,
                        MainController.getText(Strings.TEMPLATE_LABEL), null,
                        250, 0, false, null, null, false);
            }
            break;
        default:
        case 2: // picking an entry
            break;
        }
    }

    public void buildItems()
    {

        // Templates are reloaded each time. With none, templateList stays null, and the height and
        // offset getters then return 0.
        templates = Account.loadTemplates();

        if ((templates != null) && templates.size() > 0)
        {
            Image templateIcon = app.getUiHelper().loadImage("template");
            templateList = new SelectList(width, listHeight,
                    0, this, templateIcon,
                    templateIcon, itemFont);
            addItem(templateList);
            // Label i belongs to template i. Selection indices from the list are used directly as
            // indices into templates.
            String[] labels = new String[templates.size()];
            for (int i = 0, size = templates.size(); i < size; i++)
            {
                labels[i] = ((Account) templates.elementAt(i)).label;
            }
            templateList.setItems(labels);
        }
        else
        {
            showHint = false;
        }

        String headerText = "";
        switch (mode)
        {
        case 1:
            headerText = MainController.getText(Strings.EDIT_TEMPLATES_TITLE);
            // set the top bar text
            setHeaderText(ChatView.truncateToWidth(titleFont,
                    width, headerText));
            break;
        case 2:
            headerText = MainController.getText(Strings.CHOOSE_TEMPLATE_TITLE);
            // set the top bar text
            setHeaderText(ChatView.truncateToWidth(titleFont,
                    width, headerText));
            break;
        }
        setRightText(MainController.getText(Strings.ACCOUNTS_RIGHT_KEY));

        switch (mode)
        {
        case 1:
            // The add, delete and delete-all commands exist only when there are templates.
            // Otherwise the status text offers adding one.
            if (templates != null && templates.size() > 0)
            {
                setMenuEntries(new MenuCommand[] {
                        new MenuCommand(1, MainController
                                .getText(Strings.ADD_TEMPLATE)),
                        new MenuCommand(2, MainController
                                .getText(Strings.DELETE_TEMPLATE)),
                        new MenuCommand(3, MainController
                                .getText(Strings.DELETE_ALL_TEMPLATES)) });
            }
            else
            {
                setMenuEntries(null);
                setLeftText(MainController
                        .getText(Strings.ADD_TEMPLATE));
            }
            break;
        default:
        case 2:
            setMenuEntries(null);
            break;
        }
    }

    /**
     * In mode 2, back reports null to the callback, meaning no template was picked.
     */
    public void onRightSoftKey()
    {
        this.selectedTemplate = null;
        switch (mode)
        {
        case 1:
            app.showMainScreen();
            break;
        case 2:
            selectedTemplate = null;
            if (callback != null)
                callback.onTemplatePicked(selectedTemplate);
            break;
        }

    }

    public void onFire()
    {

        selectedTemplate = null;
        // A selection of -1 leaves selectedTemplate null. Mode 2 then passes null to the callback,
        // and mode 1 opens no rename dialog.
        if (templates != null && templates.size() > 0
                && templateList.getSelection() != -1)
        {
            selectedTemplate = (Account) templates.elementAt(templateList
                    .getSelection());
        }

        switch (mode)
        {
        case 1:

            if (selectedTemplate != null)
            {
                editingTemplate = selectedTemplate;
                app.showTextForm(null, this,
                        MainController.getText(Strings.TEMPLATE_LABEL),
                        editingTemplate.label,
                        250, 0, false, null, null, false);
            }

            break;

        case 2:
            if (callback != null)
                callback.onTemplatePicked(selectedTemplate);
            break;
        }
    }

    // add, delete and delete-all commands
    public void onDialogChanged(MenuCommand m)
    {

        switch (m.id)
        {
        case 1: // add
            // below the template limit
            if (templates == null || templates.size() < 50)
            {

                editingTemplate = null;
                app.showTextForm(null, this,
                        MainController.getText(Strings.TEMPLATE_LABEL), null,
                        250, 0, false, null, null, false);
            }
            else
            {
                app.showDialog(2, null,
                        MainController.getText(Strings.TEMPLATE_LIMIT_REACHED), this);
            }

            break;
        // delete
        case 2:
            // deleteAll and selectedTemplate are set now, because onDialogOk acts on them only
            // after the user confirms.
            deleteAll = false;
            selectedTemplate = (Account) templates.elementAt(templateList
                    .getSelection());
            app.showDialog(7, null,
                    MainController.getText(Strings.DELETE_TEMPLATE_CONFIRM), this);
            break;
        case 3: // delete all
            deleteAll = true;
            app.showDialog(7, null,
                    MainController.getText(Strings.DELETE_ALL_TEMPLATES_CONFIRM), this);
            break;
        default:
        case 0:
            break;
        }

    }

}
