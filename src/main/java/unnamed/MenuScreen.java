package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Behaviour depends on type. Type 4 shows the hint, and type 25 lists the emoticons as checkboxes
 * (the insert command of the text box; the chosen code goes back to it).
 */
public class MenuScreen extends ChatView implements StanzaListener, Callback, SelectListener {
    private int type;

    public MenuScreen(int type) {
        this.type = type;
        switch (this.type) {
            case 4:
                super.showHint = true;
                break;
            default:
                super.showHint = false;
                break;
        }
    }

    public boolean isKeyHandled(int keyCode, int mapped) {
        return false;
    }

    public void paintOverlay(Graphics graphics) {
    }

    public void onDialogChanged(MenuCommand dialog) {
    }

    public void onDeactivate() {
    }

    /**
     * This screen sends no requests, so every reply is left to MainController.
     */
    public void handleStanza(XmlElement element, int type) {
        super.app.handleStanza(element, type);
    }

    /**
     * Session change notices need nothing here: the hint and the account list show no session
     * data.
     */
    public void onSessionChange(int type) {
    }

    /**
     * Type 25 assumes selectedItem indexes getEmoticonCodes(false) in the same order the checkboxes
     * were added.
     */
    public void onFire() {
        switch (this.type) {
            case 25:
                Vector codes = Account.getEmoticonCodes(false);
                String code = (String) codes.elementAt(super.selectedItem);
                if (MainController.getTextForm() != null) {
                    MainController.getTextForm().onEmoticonPicked(code);
                }
                break;
        }
    }

    public void buildItems() {
        super.setLeftText(null);
        super.setRightText(MainController.getText(Strings.RIGHT_SOFT_KEY));
        switch (this.type) {
            case 4:
                break;
            case 25:
                // Adds one checkbox per emoticon; null entries get no row.
                super.setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width, MainController.getText(Strings.EMOTICONS_TITLE)));
                Vector codes = Account.getEmoticonCodes(false);
                for (int i = 0; i < codes.size(); ++i) {
                    String[] entry = Account.getEmoticonEntry(i);
                    if (entry != null) {
                        CheckBox checkbox = new CheckBox(0, 20, 1, 0, 2, 2, this, super.itemFont, Account.getEmoticonImage(entry[1]), null, null, entry[0]);
                        super.addItem(checkbox);
                    }
                }
                break;
        }

    }

    /**
     * Type 25 reports a cancelled selection by passing null to the selector; every other type goes
     * back.
     */
    public void onRightSoftKey() {
        switch (this.type) {
            case 4:
                super.app.goBack();
                return;
            case 25:
                MainController.getTextForm().onEmoticonPicked(null);
                return;
            default:
                super.app.goBack();
                return;
        }
    }
}
