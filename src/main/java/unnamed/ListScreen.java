/*
 * Lists stored records for one mode and lets the user switch modes, open a contact action or
 * delete entries. buildItems sets the title and loads entries either from Account storage, from
 * the controller's authorization requests (mode 5) or from all records (mode 8). showEntries then
 * wraps the entries in a MessageListView and rebuilds the menu. onDialogChanged handles the chosen
 * menu command. For deletes it sets deletingAll and shows a confirmation, and onDialogOk then
 * performs the delete that flag selects. Mode 5 entries are removed by sending two session
 * messages per entry rather than through Account.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListScreen extends ChatView
    implements Callback, SelectListener
{
    /**
     * Picks the title, the data source and the menu layout: 2 gets only delete commands, 5 uses
     * authorization requests, 8 combines all groups.
     */
    private int mode;
    private Vector entries;
    /**
     * Null until showEntries runs with non-null entries; the height and scroll accessors return 0
     * until then.
     */
    private MessageListView list;
    private RosterContact selected;
    /**
     * Written in onDialogChanged before the confirmation dialog is shown and read in onDialogOk,
     * so the two must run in that order.
     */
    private boolean deletingAll;

    /**
     * Only registers this screen as the session's select listener; no entries are loaded until
     * buildItems runs.
     */
    public ListScreen(int mode, boolean showBack) {
        this.mode = mode;
        app.getSession().setSelectListener(this);
    }

    public void onDialogCancel(int what) {
        app.goBack();
    }

    public void onRightSoftKey() {
        app.showMainScreen();
    }

    public void onDialogTimeout(int status) {
        app.goBack();
    }

    public int getContentHeight() {
        if (list != null) {
            return list.getTotalContentHeight();
        }
        return 0;
    }

    public int getScrollOffset() {
        if (list != null) {
            return list.getScrollY();
        }
        return 0;
    }

    public boolean isKeyHandled(int key, int flags) {
        return false;
    }

    public void onEnter() {
    }

    public void onLeave() {
    }

    public void updateItems() {
        if (list != null) {
            list.clampLimit();
            list.computeLimit();
        }
    }

    /**
     * For flag 1 the menu is rebuilt only when entries are visible, but the busy indicator is
     * turned on either way. Other flags are ignored.
     */
    public void onSessionChange(int flag) {
        if (flag == 1) {
            if (hasSelection()) {
                buildMenu();
            }
            app.setBusyIndicator(true);
        }
    }

    /**
     * True while the list shows entries: setMessages selects the first row of a non-empty list.
     */
    private boolean hasSelection() {
        return list != null && entries != null && entries.size() > 0;
    }

    /**
     * The list view is created only when entries is non-null. The commands are rebuilt either way.
     */
    private void showEntries() {
        // Each call with non-null entries creates a new list view and adds it with addItem.
        if (entries != null) {
            list = new MessageListView(width, listHeight, this, mode);
            list.setMessages(entries);
            addItem(list);
        }
        buildMenu();
        this.setRightText(MainController.getText(ChatScreen.RIGHT_SOFTKEY_TEXT));
    }

    public void paintOverlay(Graphics g) {
    }

    public void buildMenu() {
        if ((entries != null) && (entries.size() > 0)) {
            // Mode 2 gets just the two delete commands. Other modes add the mode menu, the mode 8
            // item and an entry built with false ahead of them, making five.
            int len = (mode == 2) ? (2) : 5;
            MenuCommand[] commands = new MenuCommand[len];
            int idx = 0;
            if (mode != 2) {
                commands[idx++] = new MenuCommand(4,
                        MainController.getText(ChatScreen.MODE_MENU), null, true, true);
                commands[idx++] = new MenuCommand(11,
                        MainController.getText(ChatScreen.MODE8_ITEM), null, true, false);
                commands[idx++] = new MenuCommand(false);
            }

            commands[idx++] = new MenuCommand(1,
                    MainController.getText(ChatScreen.DELETE_ONE));
            // The last slot is filled without incrementing idx, so len must match the number of
            // commands exactly.
            commands[idx] = new MenuCommand(2,
                    MainController.getText(ChatScreen.DELETE_ALL));
            setMenuEntries(commands);
        }
        else if ((mode != 8) && (mode != 2)) {
            MenuCommand[] commands = new MenuCommand[2];
            commands[0] = new MenuCommand(4,
                    MainController.getText(ChatScreen.MODE_MENU), null, true, true);
            commands[1] = new MenuCommand(11,
                    MainController.getText(ChatScreen.MODE8_ITEM), null, true, false);
            setMenuEntries(commands);
        }
    }

    /**
     * Builds the title for the current mode and reloads entries. An unlisted mode gets an empty
     * title.
     */
    public void buildItems() {
        String title = "";
        switch (mode) {
        case 3:
            title = MainController.getText(ChatScreen.HISTORY_TITLE) + " (" + MainController.getText(ChatScreen.MODE3_NAME) + ")";
            break;
        case 4:
            title = MainController.getText(ChatScreen.HISTORY_TITLE) + " (" + MainController.getText(ChatScreen.MODE4_NAME) + ")";
            break;
        case 5:
            title = MainController.getText(ChatScreen.HISTORY_TITLE) + " (" + MainController.getText(ChatScreen.MODE5_NAME) + ")";
            break;
        case 7:
            title = MainController.getText(ChatScreen.HISTORY_TITLE) + " (" + MainController.getText(ChatScreen.MODE7_NAME) + ")";
            break;
        case 2:
            title = MainController.getText(ChatScreen.MODE2_TITLE);
            break;
        case 1:
            title = MainController.getText(ChatScreen.HISTORY_TITLE) + " (" + MainController.getText(ChatScreen.MODE1_NAME) + ")";
            break;
        case 8:
            title = MainController.getText(ChatScreen.HISTORY_TITLE) + " (" + MainController.getText(ChatScreen.MODE8_NAME) + ")";
            break;
        case 6:
            title = MainController.getText(ChatScreen.HISTORY_TITLE) + " (" + MainController.getText(ChatScreen.MODE6_NAME) + ")";
            break;
        }
        // The title is cut to the screen width using the title font.
        title = ChatView.truncateToWidth(titleFont, width, title);
        this.setHeaderText(title);
        // Mode 8 loads every record, mode 5 converts authorization requests (a null vector gives
        // null entries), and any other mode loads its own group from Account sorted by date.
        if (mode != 8) {
            if (mode == 5) {
                Vector contacts = MainController.getAuthRequests();
                if (contacts != null) {
                    entries = BoshSession.toRequestRecords(contacts);
                }
                else {
                    entries = null;
                }
                showEntries();
                return;
            }
            entries = BoshSession.sortByDate(Account.loadRecords(mode, false));
            showEntries();
            return;
        }
        entries = app.getAllRecords();
        showEntries();
    }

    public void onDialogChanged(MenuCommand cmd) {
        String title;
        int index;
        switch (cmd.type) {
        case 1: {
            // deletingAll tells onDialogOk whether to delete only the selected entry or the
            // whole group. Commands 1 and 2 are only offered while entries is not empty.
            deletingAll = false;
            // Assumes the list rows follow the order of entries, which holds because setMessages
            // was given that same vector.
            index = list.getSelectedIndex();
            BoshSession entry = (BoshSession)entries.elementAt(index);
            title = MainController.getText(ChatScreen.CONFIRM_DELETE_ONE);
            // The entry's pollingInterval picks the confirmation text: 4, 5, 6 and 7 have their
            // own text, and any other value gets the generic one.
            if (entry.pollingInterval == 4) {
                title = MainController.getText(ChatScreen.CONFIRM_DELETE_ONE_TYPE4);
            }
            else if (entry.pollingInterval == 5) {
                title = MainController.getText(ChatScreen.CONFIRM_DELETE_ONE_TYPE5);
            }
            else if (entry.pollingInterval == 7) {
                title = MainController.getText(ChatScreen.CONFIRM_DELETE_ONE_TYPE7);
            }
            else if (entry.pollingInterval == 6) {
                title = MainController.getText(ChatScreen.CONFIRM_DELETE_ONE_TYPE6);
            }
            app.showDialog(7, null, title, this);
            break;
        }

        case 2:
            deletingAll = true;
            // The screen mode picks the confirmation text for deleting everything; modes 1, 2 and
            // 3 use the generic text.
            title = MainController.getText(ChatScreen.CONFIRM_DELETE_ALL);
            if (mode == 4) {
                title = MainController.getText(ChatScreen.CONFIRM_DELETE_ALL_MODE4);
            }
            else if (mode == 5) {
                title = MainController.getText(ChatScreen.CONFIRM_DELETE_ALL_MODE5);
            }
            else if (mode == 6) {
                title = MainController.getText(ChatScreen.CONFIRM_DELETE_ALL_MODE6);
            }
            else if (mode == 7) {
                title = MainController.getText(ChatScreen.CONFIRM_DELETE_ALL_MODE7);
            }
            else if (mode == 8) {
                title = MainController.getText(ChatScreen.CONFIRM_DELETE_ALL_MODE8);
            }
            app.showDialog(7, null, title, this);
            break;

        case 13:
        case 14:
        case 15:
        case 16: {
            index = list.getSelectedIndex();
            BoshSession entry = (BoshSession)entries.elementAt(index);
            // The contact is looked up by the entry's birthMonth; when none is found, a new one is
            // built from birthMonth and gender alone.
            RosterContact contact = app.findContact(entry.birthMonth);
            if (contact == null) {
                contact = new RosterContact(entry.birthMonth, entry.gender, null, null, 0, null);
            }
            selected = contact;
            app.getContactActions().setContact(selected);
            app.getContactActions().refresh();
            // Each command maps to a chat mode: 13 to 3, 14 to 1, 15 to 2 and 16 to 4. Only 15
            // also sets pendingPrompt.
            switch (cmd.type) {
            case 13:
                BoshSession.setMode(3);
                app.getContactActions().open();
                break;

            case 14:
                BoshSession.setMode(1);
                app.getContactActions().open();
                break;

            case 15:
                super.pendingPrompt = 3;
                BoshSession.setMode(2);
                app.getContactActions().open();
                break;

            case 16:
                BoshSession.setMode(4);
                app.getContactActions().open();
                break;
            }
            break;
        }

        case 5:
            // Commands 5 to 11 switch the mode (5 to 1, 6 to 3, 7 to 5, 8 to 4, 9 to 7, 10 to 6,
            // 11 to 8) and then reset the screen.
            mode = 1;
            resetAndRepaint();
            break;

        case 6:
            mode = 3;
            resetAndRepaint();
            break;

        case 7:
            mode = 5;
            resetAndRepaint();
            break;

        case 8:
            mode = 4;
            resetAndRepaint();
            break;

        case 9:
            mode = 7;
            resetAndRepaint();
            break;

        case 10:
            mode = 6;
            resetAndRepaint();
            break;

        case 11:
            mode = 8;
            resetAndRepaint();
            break;

        case 4:
            // Builds the mode submenu. Its six command types go back through this method and match
            // the mode-switch cases above, and cmd is passed as the submenu's parent command.
            MenuCommand[] choices = new MenuCommand[6];
            int next = 0;
            choices[next++] = new MenuCommand(9,
                    MainController.getText(ChatScreen.MODE7_ITEM));
            choices[next++] = new MenuCommand(5,
                    MainController.getText(ChatScreen.MODE1_ITEM));
            choices[next++] = new MenuCommand(8,
                    MainController.getText(ChatScreen.MODE4_ITEM));
            choices[next++] = new MenuCommand(6,
                    MainController.getText(ChatScreen.MODE3_ITEM));
            choices[next++] = new MenuCommand(10,
                    MainController.getText(ChatScreen.MODE6_ITEM));
            choices[next++] = new MenuCommand(7,
                    MainController.getText(ChatScreen.MODE5_ITEM));
            pushDialog(choices, cmd, MainController.getText(ChatScreen.MODE_MENU));
            break;
        }
    }

    /**
     * Sends messages 8 and 6 with "0" for each entry whose pollingInterval is 5, then empties both
     * entries and the authorization request vector. Account storage is not touched.
     */
    private void removeAll() {
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                BoshSession entry = (BoshSession)entries.elementAt(i);
                if (entry.pollingInterval == 5) {
                    app.getSession().send(8, entry.birthMonth,
                            "0", 0);
                    app.getSession().send(6, entry.birthMonth,
                            "0", 0);
                }
            }
            entries.removeAllElements();
            Vector contacts = MainController.getAuthRequests();
            if (contacts != null) {
                contacts.removeAllElements();
            }
        }
    }

    public void onDialogOk(int what) {
        if (!deletingAll) {
            if ((list != null) && (entries != null)) {
                // The same index is used for entries and for the saved-contacts vector.
                int index = list.getSelectedIndex();
                BoshSession entry = (BoshSession)entries.elementAt(index);
                // A type 5 entry is dropped at the same index from the authorization vector, e.g.
                // index 2 there and in entries. Any other entry is removed from Account by
                // pollingInterval and kind.
                if (entry.pollingInterval == 5) {
                    app.getSession().send(8, entry.birthMonth,
                            "0", 0);
                    app.getSession().send(6, entry.birthMonth,
                            "0", 0);
                    Vector contacts = MainController.getAuthRequests();
                    if (contacts != null) {
                        contacts.removeElementAt(index);
                    }
                }
                else {
                    Account.removeEntry(entry.pollingInterval,
                            entry.kind);
                }
                entries.removeElementAt(index);
            }
        }
        else if (mode == 8) {
            Account.clearGroup(3);
            Account.clearGroup(1);
            Account.clearGroup(6);
            Account.clearGroup(7);
            Account.clearGroup(4);
            removeAll();
        }
        else if (mode == 5) {
            removeAll();
        }
        else {
            // Other modes clear only their own stored group and the in-memory entries.
            Account.clearGroup(mode);
            if (entries != null) {
                entries.removeAllElements();
            }
        }
        // Needs a non-null list. After refreshing it, the menu is rebuilt, so an emptied list
        // falls into buildMenu's empty branch.
        list.setMessages(entries);
        app.goBack();
        buildMenu();
        resetAndRepaint();
    }
}
