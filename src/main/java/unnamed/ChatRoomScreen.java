/*
 * Runs the chat room flow on one screen: browsing or searching the room list, paging through
 * results, naming a room to create, setting a room password and asking for a join password.
 * buildItems adds the items and soft-key labels for the current mode. onLeftSoftKey,
 * onRightSoftKey and onFire check input and send session requests. When this screen must see the
 * reply, for room lists and room configuration, it makes itself the session listener; for joins
 * the app is made the listener. handleStanza stores list replies in parallel arrays, changes mode
 * and calls resetAndRepaint. roomName and savedMode are static, so every instance shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One screen whose mode picks what is shown: 1 browse rooms, 2 and 3 room name entry, 4 set
 * password, 5 search rooms, 6 and 7 room result lists, 8 room password prompt. buildItems
 * builds the items for the mode and onLeftSoftKey submits the current form.
 */
public class ChatRoomScreen extends ChatView implements StanzaListener, Callback {

    /**
     * Parallel arrays from the last room-list reply: index i of roomNames, userCounts, maxUsers
     * and lockedFlags describes the same room. handleStanza fills all four from one reply, and
     * buildItems and onFire read them.
     */
    private String[] roomNames;
    private String[] userCounts;
    private String[] maxUsers;
    private String[] lockedFlags;
    /**
     * total is the room count taken from the reply, and offset is the zero-based position of the
     * first shown room within that total.
     */
    private int total;
    private int offset;
    private boolean hasMore;
    /**
     * Shared by all instances; set by the name forms, onTypedText and joinRoom, and read by the
     * mode 4 progress text and the mode 8 join.
     */
    private static String roomName;
    private int mode;
    private InputField nameField;
    private InputField searchField;
    private SelectList roomList;
    private InputField passwordField;
    private InputField confirmField;
    /**
     * The mode that was active when onTypedText switched to 8; back in mode 8 returns to it, or
     * closes the screen when it is 8 itself.
     */
    private static int savedMode;
    /**
     * Set in mode 4 only after both fields match; handleStanza also sends it when a config form
     * result arrives in mode 2.
     */
    private String password;
    /**
     * Built in mode 1 or 5; modes 6 and 7 build no new checkbox and reuse its state when fetching
     * further pages.
     */
    private CheckBox visibilityToggle;

    public void buildItems() {
        scrollThumbHeight = -1;
        switch (mode) {
        case 1:
            setHeaderText(truncateToWidth(titleFont, width, MainController.getText(Strings.BROWSE_ROOMS_TITLE)));
            addItem(new WrappedTextItem(0, 20, 2, 0, 2, 2, this, MainController.getText(Strings.BROWSE_ROOMS_INFO), itemFont));
            visibilityToggle = new CheckBox(0, 20, 4, 0, 2, 2, this, itemFont, 1, MainController.getText(Strings.PUBLIC_ROOM_LABEL));
            addItem(visibilityToggle);
            break;
        case 2:
        case 3:
            setHeaderText(truncateToWidth(titleFont, width, MainController.getText(Strings.ROOM_TITLE)));
            String prompt;
            if (mode == 2)
                prompt = MainController.getText(Strings.ROOM_NAME_PROMPT);
            else
                prompt = MainController.getText(Strings.PROTECTED_ROOM_NAME_PROMPT);
            addItem(new WrappedTextItem(0, 20, 2, 0, 2, 2, this, prompt, itemFont));
            nameField = new InputField(0, 20, 8, 0, 2, 2, this, itemFont, 0, 50, MainController.getText(Strings.ROOM_NAME_LABEL), titleFont);
            addItem(nameField);
            break;
        case 4:
        	setHeaderText(truncateToWidth(titleFont, width, MainController.getText(Strings.ROOM_TITLE)));
        	addItem(new WrappedTextItem(0, 20, 2, 0, 2, 2, this, MainController.getText(Strings.SET_PASSWORD_INFO), itemFont));
        	passwordField = new InputField(0, 20, 4, 0, 2, 2, this, itemFont, TextField.PASSWORD, 25, MainController.getText(Strings.PASSWORD_LABEL), titleFont);
        	addItem(passwordField);
        	confirmField = new InputField(0, 20, 2, 0, 2, 2, this, itemFont, TextField.PASSWORD, 25, MainController.getText(Strings.CONFIRM_PASSWORD_LABEL), titleFont);
        	addItem(confirmField);
        	break;
        case 5:
            setHeaderText(truncateToWidth(titleFont, width, MainController.getText(Strings.SEARCH_ROOMS_TITLE)));
            addItem(new WrappedTextItem(0, 20, 2, 0, 2, 2, this, MainController.getText(Strings.SEARCH_ROOMS_INFO), itemFont));
            searchField = new InputField(0, 20, 8, 0, 2, 2, this, itemFont, 0, 50, MainController.getText(Strings.SEARCH_TERM_LABEL), titleFont);
            addItem(searchField);
            visibilityToggle = new CheckBox(0, 20, 4, 0, 2, 2, this, itemFont, 1, MainController.getText(Strings.PUBLIC_ROOM_LABEL));
            addItem(visibilityToggle);
            break;
        case 6:
        case 7:
            setHeaderText(truncateToWidth(titleFont, width, MainController.getText(Strings.ROOM_LIST_TITLE)));
            Image joinedIcon = app.getUiHelper().loadImage("chatroomjoined");
            Image lockIcon = app.getUiHelper().loadImage("lock");
            roomList = new SelectList(width, listHeight, 4, this, joinedIcon, lockIcon, true, itemFont);
            addItem(roomList);
            // Header numbers are one-based. For example, offset 10 with 10 names and total 23
            // gives "11", "20" and "23" with the range header. A last page holding one room at
            // offset 20 gives "21" twice, so the single header with first and count is used.
            String first = String.valueOf(offset + 1);
            String last = String.valueOf(offset + roomNames.length);
            String count = String.valueOf(total);
            if (!first.equals(last)) {
                String rangeArgs[] = {
                    first, last, count
                };
                roomList.setHeader(MainController.getText(Strings.ROOM_RANGE_HEADER, rangeArgs), itemFont);
            } else {
                String singleArgs[] = {
                    first, count
                };
                roomList.setHeader(MainController.getText(Strings.ROOM_SINGLE_HEADER, singleArgs), itemFont);
            }
            String labels[] = new String[roomNames.length];
            // Each label is the name followed by users/max in parentheses, for example "lounge
            // (3/20)". This needs userCounts and maxUsers to be at least as long as roomNames.
            for (int i = 0; i < labels.length; i++)
                labels[i] = (new StringBuffer()).append(roomNames[i]).append(" (").append(userCounts[i]).append("/").append(maxUsers[i]).append(")").toString();

            roomList.setItems(labels);
            // A room is shown locked only when its flag reads "true" in any letter case; any other
            // text, such as "1", shows it unlocked.
            for(int i = 0; i < lockedFlags.length; i++)
            	roomList.setLocked(i, lockedFlags[i].toLowerCase().equals("true"));
            
            roomList.setMarkersVisible(true);
            // The 10 matches the page size passed to requestRoomList. With total 23, offset 10
            // gives 20 < 23, so a further page exists; offset 20 gives 30 < 23, so none does.
            hasMore = offset + 10 < total;
            break;
        case 8:
            setHeaderText(truncateToWidth(titleFont, width, MainController.getText(Strings.ROOM_PASSWORD_TITLE)));
            addItem(new WrappedTextItem(0, 20, 2, 0, 2, 2, this, MainController.getText(Strings.ROOM_PASSWORD_INFO), itemFont));
            passwordField = new InputField(0, 20, 8, 0, 2, 2, this, itemFont, TextField.PASSWORD, 25, MainController.getText(Strings.PASSWORD_LABEL), titleFont);
            addItem(passwordField);
            break;
        }
        // The left label names what onLeftSoftKey does in this mode, and the right label names
        // what onRightSoftKey does.
        switch (mode) {
        case 1:
        	setLeftText(MainController.getText(Strings.SEARCH_COMMAND));
        	setRightText(MainController.getText(Strings.CANCEL_COMMAND));
        	break;
        case 5:
            setLeftText(MainController.getText(Strings.SEARCH_COMMAND));
            setRightText(MainController.getText(Strings.CANCEL_COMMAND));
            break;
        case 2:
        case 3:
            setLeftText(MainController.getText(Strings.JOIN_COMMAND));
            setRightText(MainController.getText(Strings.CANCEL_COMMAND));
            break;
            
        case 4:
        	setLeftText(MainController.getText(Strings.OK_COMMAND));
        	setRightText(MainController.getText(Strings.CANCEL_COMMAND));
        	break;
            
        case 6:
        case 7:
            // With no further page the status command is cleared, and onLeftSoftKey then does
            // nothing in these modes.
            if (hasMore)
                setLeftText(MainController.getText(Strings.MORE_COMMAND));
            else
                setLeftText(null);
            setRightText(MainController.getText(Strings.BACK_COMMAND));
            break;
        case 8:
            setLeftText(MainController.getText(Strings.OK_COMMAND));
            setRightText(MainController.getText(Strings.CANCEL_COMMAND));
            break;
        }
    }

    public void onLeftSoftKey() {
        // Modes 1 and 6 never assign term, so browsing requests the list with no search text. Only
        // the search paths read searchField.
        String term = "";
        switch (mode) {
        case 1:
        case 5:
            if (mode == 5)
                term = searchField.getText();
            // A new query starts at the first page. The listener is set before the request so that
            // the list reply reaches handleStanza here.
            offset = 0;
            app.showDialog(1, null, null, MainController.getText(Strings.SEARCHING_MESSAGE), this, null);
            app.getSession().setListener(this);
            app.getSession().requestRoomList(term, 10, offset, visibilityToggle.isChecked());
            break;
        case 2:
        case 3:
            roomName = nameField.getText();
            // The empty-name check comes first, then the character check; modes 2 and 3 share this
            // path and differ only in their prompt.
            if (roomName.length() != 0) {
                if (hasNoSpecialChars(roomName)) {
                    app.showDialog(1, null, null, MainController.getText(Strings.CREATING_ROOM_MESSAGE, roomName), this, null);
                    app.setNewRoomName(roomName);
                    Contact contact = new Contact(roomName);
                    app.setCurrentRoom(contact);
                    app.setRoomPassword(null);
                    // The join reply goes to the app listener, not to this screen. The join
                    // password is cleared first so an earlier one is not sent with the new room.
                    // The own role in the new room comes with its first presence.
                    app.markCurrentRoom();
                    app.getSession().setListener(app);
                    app.getSession().joinRoom(contact.id);
                } else {
                    app.showMessage(MainController.getText(Strings.INVALID_ROOM_NAME_MESSAGE), true, false);
                }
            } else {
                app.showMessage(MainController.getText(Strings.EMPTY_ROOM_NAME_MESSAGE), true, false);
            }
            break;
        case 4:
        	// Three checks run in order: password present, confirmation present, then equal. On
        	// each failure focus moves to the field to fix and a type 3 dialog explains why. Only
        	// a matching pair is stored and sent for the current room.
        	String newPassword = passwordField.getText();
   		 	String confirm = confirmField.getText();
   		 	if(newPassword.length() != 0)
   		 	{
   		 		if(confirm.length() != 0)
   		 		{
   		 			if(confirm.equals(newPassword))
   		 			{
   		 				password = newPassword;
   		 				app.showDialog(1, null, null, MainController.getText(Strings.SETTING_PASSWORD_MESSAGE, roomName), this, null);
   		 				app.getSession().setRoomPassword(app.getCurrentRoom().id, password);
   		 			}
   		 			else
   		 			{
   		 				// On a mismatch focus goes to the first field, not the confirmation, so
   		 				// both can be retyped.
   		 				selectItem(passwordField);
	                    app.showDialog(3, null, MainController.getText(Strings.PASSWORD_MISMATCH_MESSAGE), this);
   		 			}
   		 		}
   		 		else
   		 		{
   		 			selectItem(confirmField);
   		 			String label = MainController.getText(Strings.CONFIRM_PASSWORD_LABEL);
   		 			app.showDialog(3, null, MainController.getText(Strings.ROOM_FIELD_REQUIRED_FORMAT, label), this);
   		 		}
   		 	}
   		 	else
   		 	{
   		 		selectItem(passwordField);
   		 		String label = MainController.getText(Strings.PASSWORD_LABEL);
   		 		app.showDialog(3, null, MainController.getText(Strings.ROOM_FIELD_REQUIRED_FORMAT, label), this);
   		 	}
   		 	break;
        case 6:
        case 7:
            // With no further page this key does nothing, which matches the cleared label.
            if (hasMore) {
                if (mode == 7)
                    term = searchField.getText();
                // Advance by the number of rooms actually returned, not by 10. The search term and
                // visibilityToggle still hold the fields built by the earlier form, since only
                // buildItems assigns them.
                offset += roomNames.length;
                app.showDialog(1, null, null, MainController.getText(Strings.SEARCHING_MESSAGE), this, null);
                app.getSession().setListener(this);
                app.getSession().requestRoomList(term, 10, offset, visibilityToggle.isChecked());
            }
            break;     
        case 8:
            // Only emptiness is checked here; a wrong password shows up only in the join reply.
            String typed = passwordField.getText();
            if (typed.length() == 0) {
                selectItem(passwordField);
                String label = MainController.getText(Strings.PASSWORD_LABEL);
                app.showDialog(3, null, MainController.getText(Strings.ROOM_FIELD_REQUIRED_FORMAT, label), this);
            } else {
                // Join with the typed password. roomName still holds the name given to
                // onTypedText.
                joinRoom(roomName, typed);
            }
            break;
        }
    }

    /**
     * Makes the room current and joins it with roomPassword. roomPassword is null when a room
     * not in the roster is picked from the list. The reply goes to the app listener.
     */
    private void joinRoom(String name, String roomPassword) {
        // roomName is overwritten here, so later forms and the mode 4 progress text name the room
        // being joined.
        roomName = name;
        app.showDialog(1, null, null, MainController.getText(Strings.JOINING_ROOM_MESSAGE, roomName), this, null);
        Contact contact = new Contact(roomName);
        app.setCurrentRoom(contact);
        // joinRoom on the session gets only the room id, so the password has to be placed on the
        // app before the call.
        app.setRoomPassword(roomPassword);
        app.getSession().setListener(app);
        app.getSession().joinRoom(contact.id);
    }

    public void handleStanza(XmlElement stanza, int type) {
        // Only IQ stanzas are handled; any other kind is dropped here.
        if (!(stanza instanceof IqPacket))
            return;
        IqPacket iq = (IqPacket) stanza;
        // Replies meant for another handler are passed on to the app, so taking over the listener
        // does not lose that traffic.
        if (Account.isNotRoomScreenReply(iq)) {
        	app.handleStanza(stanza, type);

        } else if (type == 4) {
            String error = Account.getErrorText(iq);
            if (error != null)
                app.showMessage(error, true, false);
            else
                app.showMessage(MainController.getText(Strings.REQUEST_FAILED_MESSAGE), true, false);
        } else if (Account.isRoomConfigFormResult(iq)) {
            // In both config branches only type 3 counts as success; other types are ignored. In
            // mode 2 the stored password is sent straight away and the screen stays as it is;
            // otherwise the password form (mode 4) is shown.
            if (type == 3) {
                if (mode == 2) {
                    app.getSession().setRoomPassword(app.getCurrentRoom().id, password);
                    return;
                }
                mode = 4;
                resetAndRepaint();
                app.goBack(); // closes the progress dialog over the password form
                app.repaint();
            }
        } else if (Account.isRoomConfigResult(iq)) {
            if (type == 3) {
                // On success the chat opens and the room is added and marked joined before the
                // progress dialog is closed.
                Contact contact = app.getCurrentRoom();
                app.showChat(contact);
                app.addRoom(contact);
                contact.joined = true;
                app.goBack(); // closes the progress dialog, as onOwnRoomPresence does after a join
                app.repaint();
            }
        } else if (Account.isRoomListResult(iq)) {
            // Column 1 holds the names, and a null result means no rooms. In that case the other
            // columns, total and mode stay as they were and only a notice appears.
            String names[] = Account.getListValues(iq, 1);
            if (names != null) {
                userCounts = Account.getListValues(iq, 2);
                maxUsers = Account.getListValues(iq, 3);
                lockedFlags = Account.getListValues(iq, 4);

                // total and the arrays are stored before the mode change, so the rebuild computes
                // the header and hasMore from this reply.
                total = Account.getTotalCount(iq);
                roomNames = names;
                // A reply to the search form (mode 5) or to a further page of its results shows
                // mode 7, so back returns to that form. A reply in any other mode shows mode 6.
                if(mode != 5 && mode != 7)
                	mode = 6;
                else
                	mode = 7;
                resetAndRepaint();
                app.goBack(); // closes the "searching" progress dialog over the list
                app.repaint();
            } else {
                app.showMessage(MainController.getText(Strings.NO_ROOMS_FOUND_MESSAGE), false, false);
            }
        }
    }

    public void onDialogTimeout(int code) {
        app.goBack(); // the notice or progress over this screen closes
    }

    public void onFire() {
        switch (mode) {
        case 6:
        case 7:
            Object obj = null;
            // The selected index addresses roomNames directly, because buildItems made the labels
            // in the same order.
            String name = roomNames[roomList.getSelectedIndex()];
            // With no roster, every picked room counts as not in the roster and is joined without
            // a password.
            if (app.getRoster() != null)
                obj = app.getRoster().findContact(name);
            if (obj != null) {
                Contact contact = (Contact) obj;
                // A room already in the roster is opened only when joined, and one not joined is
                // left alone. A name not in the roster is joined without a password.
                if (contact.joined)
                    app.showChat(contact);
            } else {
                joinRoom(name, null);
            }
            break;
        }
    }

    /**
     * Form modes close the screen. The list modes go back to the form they came from: 6 always to
     * browse (1) and 7 to search (5). offset is kept as it was.
     */
    public void onRightSoftKey() {
        switch (mode) {
        case 1:
        case 2:
        case 3:
        case 5:
        case 4:
            app.closeScreen();
            break;

        case 6:
            mode = 1;
            resetAndRepaint();
            break;
        case 7:
            mode = 5;
            resetAndRepaint();
            break;
        case 8:
            if (savedMode == 8) {
                app.closeScreen();
            } else {
                mode = savedMode;
                resetAndRepaint();
            }
            break;
        // Any other mode value leaves the screen unchanged.
        default:
            break;
        }
    }

    public void onDialogOk(int code) {
        app.goBack(); // OK on a notice over this screen closes it
    }

    /**
     * Claims no keys, so the screen adds no key handling of its own.
     */
    public boolean isKeyHandled(int keyCode, int gameAction) {
        return false;
    }

    public void onDialogChanged(MenuCommand command) {
    }

    /**
     * mode picks the first form shown.
     */
    public ChatRoomScreen(int mode) {
        // The constructor only stores the mode; fields such as roomNames stay null until a list
        // reply arrives, so it must not start in mode 6 or 7.
        this.mode = mode;
        showHint = true;
    }

    /**
     * Saving the current mode lets back from the password prompt return here. If the prompt is
     * opened again while already in mode 8, savedMode becomes 8 and back then closes the screen.
     */
    public void onTypedText(String name) {
        roomName = name;
        savedMode = mode;
        mode = 8;
        resetAndRepaint();
    }

    /**
     * Only code 1 acts: the next room presence is flagged to be ignored, the session listener is
     * cleared and a leave is sent for the current room. Every code ends with a repaint.
     */
    public void onDialogCancel(int code) {
        switch (code) {
        case 1:
            app.ignoreNextRoomPresence = true;
            app.getSession().setListener(null);
            app.getSession().leaveRoom(app.getCurrentRoom().id);
            app.goBack(); // the cancelled progress dialog closes
            break;
        default:
            break;
        }
        app.repaint();
    }

    public void paintOverlay(Graphics g) {
    }
    
    /**
     * The list supplies the height only in modes 6 and 7. roomList can remain from an earlier list
     * after back, so the mode check keeps the form modes at 0.
     */
    public int getContentHeight() {
        if (roomList == null || (mode != 7 && mode != 6)) {
            return 0;
        } else {
			return roomList.getContentHeight();
		}
    }

    /**
     * Uses the same rule as getContentHeight, so the scroll offset is 0 outside the list modes.
     */
    public int getScrollOffset() {
        if (roomList == null || (mode != 7 && mode != 6)) {
            return 0;
        } else {
			return roomList.getScrollOffset();
		}
    }

    /**
     * Shows the password prompt (mode 8) for the room; roomName is shared by all instances.
     */
    public void setRoomName(String name) {
        onTypedText(name);
    }
}
