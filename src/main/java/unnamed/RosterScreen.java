/*
 * Runs a chat screen that switches between a conversation panel and two name lists for a room: the
 * room's participants, and the occupants eligible for a chosen moderation action. Menu commands
 * arrive in onDialogChanged. Each one either sends text or a contact action through the app
 * session, or registers this screen as the session listener and asks the server for a list.
 * handleStanza parses the reply into participants and sets state. After each change of state the
 * code calls resetAndRepaint, and buildItems adds the component for that state. pendingAction and
 * roomId carry the chosen command and the room from the menu step to onLeftSoftKey. chatPanel must
 * exist, and only buildItems in STATE_CHAT creates it, before onStart, the message adders or the
 * chat-state menu use it.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen with three states. STATE_CHAT shows chatPanel, and the two participant states show
 * participantList filled from participants. Most overrides switch on state to delegate to the visible
 * component.
 */
public class RosterScreen extends ChatView implements StanzaListener, TextCallback, Callback, MessageListener {

    // Named text resource ids, resolved through MainController.getText (blocks of 500 ids per file)
    // /title.txt
    public static final int TXT_MEMORY_TITLE = 618;
    // /command.txt
    public static final int TXT_CLOSE_COMMAND = 1120;
    public static final int TXT_SUMMARY_COMMAND = 1121;
    // /text_authorization.txt
    public static final int TXT_INVITE_SENT = 1535;
    public static final int TXT_REQUEST_SENT = 1536;
    // /text_quabedor.txt
    public static final int TXT_MEMORY_TEXT = 2007;
    public static final int TXT_NEW_VERSION = 2008;
    // /text_chatrooms.txt
    public static final int TXT_BANNED_FROM_ROOM = 3551;
    public static final int TXT_KICKED_FROM_ROOM = 3552;
    public static final int TXT_ROOMS_GROUP = 3553;
    public static final int TXT_ROOM_EMPTY = 3554;
    public static final int TXT_ROOM_ERROR = 3555;
    public static final int TXT_ROOM_ERROR_CODE_11 = 3556;
    public static final int TXT_ROOM_ERROR_CODE_2 = 3557;
    public static final int TXT_ROOM_ERROR_CODE_6 = 3558;
    public static final int TXT_ROOM_ERROR_CODE_8 = 3559;
    public static final int TXT_ROOM_ERROR_CODE_9 = 3560;
    public static final int TXT_ROOM_EXISTS = 3561;
    public static final int TXT_ROOM_MEMBERS = 3562;
    public static final int TXT_ROOM_MEMBERS_ONLY = 3563;
    public static final int TXT_ROOM_MODERATOR = 3564;
    public static final int TXT_ROOM_NOT_FOUND = 3565;
    // /text_serverconnection.txt
    public static final int TXT_CONNECTION_ALTERNATIVE = 4504;
    public static final int TXT_CONNECTION_CHOICE = 4505;
    public static final int TXT_CONNECTION_TYPE = 4506;
    public static final int TXT_LOGIN_FAILED = 4507;
    public static final int TXT_PRIMARY = 4508;
    public static final int TXT_REGISTRATION_FAILED = 4509;
    public static final int TXT_SECONDARY = 4510;
    // /text_settings.txt
    public static final int TXT_NO_LANGUAGES = 5104;
    // /text_contact.txt
    public static final int TXT_CONTACT_EXISTS = 5572;
    public static final int TXT_CONTACT_UNAVAILABLE = 5573;
    public static final int TXT_ROSTER_CACHED = 5574;
    // /text_info.txt
    public static final int TXT_CONFIRM_NO = 6098;
    public static final int TXT_SHARE_LOCATION_QUESTION = 6099;
    public static final int TXT_CONFIRM_YES = 6100;
    public static final int TXT_PICTURE_SIZE_QUESTION = 6101;
    // /text_error.txt
    public static final int TXT_GENERIC_ERROR = 9517;
    public static final int TXT_LINK_FAILED = 9518;
    public static final int TXT_OPEN_URL_FAILED = 9519;
    public static final int TXT_PERMISSION_DENIED = 9520;
    public static final int TXT_UPGRADE_FAILED = 9521;
    public static final int TXT_VOICE_UNAVAILABLE = 9522;
    // /text_groups.txt
    public static final int TXT_DEFAULT_GROUP = 10012;
    public static final int TXT_GROUP_CHAT_INVITED = 10013;
    public static final int TXT_GROUP_CHAT_STARTED = 10014;
    // /text_phonelist.txt
    public static final int TXT_PHONEBOOK_GROUP = 12035;
    // /text_file.txt
    public static final int TXT_AUDIO_UNSUPPORTED = 12540;
    public static final int TXT_LOADING_PROFILE = 12541;
    public static final int TXT_PROFILE_UNAVAILABLE = 12542;
    public static final int TXT_SAVING_PROFILE = 12543;
    public static final int TXT_TRANSFER_WAIT = 12544;
    // /text_voicemail.txt
    public static final int TXT_RECORD_IO_ERROR = 13017;
    public static final int TXT_RECORD_MEDIA_ERROR = 13018;
    public static final int TXT_RECORD_PERMISSION = 13019;
    // /text_testaudio.txt
    public static final int TXT_VOICE_TEST_CANCELLED = 13506;
    // /text_popupnotification.txt
    public static final int TXT_UNREAD_CALLS = 14007;
    public static final int TXT_UNREAD_HEADER = 14008;
    public static final int TXT_UNREAD_MESSAGES = 14009;
    public static final int TXT_UNREAD_NOTIFICATIONS = 14010;
    public static final int TXT_UNREAD_FILES = 14011;
    public static final int TXT_UNREAD_VOICEMAIL = 14012;
    // /text_popupdisconnection.txt
    public static final int TXT_RECONNECTING = 14502;
    public static final int TXT_RECONNECT_COMMAND = 14503;

    /**
     * The three state values only need to be distinct. Each override that switches on state uses
     * them to pick which component is drawn, measured and given the keys.
     */
    private static final int STATE_CHAT = 1;
    private static final int STATE_PARTICIPANTS = 2;
    private static final int STATE_CHOOSE_PARTICIPANT = 3;

    /**
     * Names from the last parsed member or moderation list, or null when that parse returned null.
     * Both list states index it with participantList.getSelectedIndex(), so it must stay the same
     * array that buildItems passed to setItems.
     */
    private String[] participants;

    /**
     * A new SelectList is built on every entry into either list state. The old one is kept after
     * returning to the chat, but it is only read again while a list state is active.
     */
    private SelectList participantList;

    /**
     * Created once in buildItems and reused afterwards. Most methods below use it without a null
     * check, so they must not run before the first chat-state build.
     */
    private ChatPanel chatPanel;

    /**
     * Id of the room that the last member or moderation request went to. It is the target of the
     * moderation calls in onLeftSoftKey and the text of the member-list header.
     */
    private String roomId;

    /** The screen starts in the chat view. */
    private int state = STATE_CHAT;

    /**
     * Code of the last menu entry chosen in onDialogChanged. Values 15 to 18 select both the left
     * label in buildMenu and the server call in onLeftSoftKey.
     */
    private int pendingAction;

    /**
     * All three dialog outcomes do the same thing whatever the code is: the app goes back one
     * screen. Any dialog opened with this screen as its callback therefore closes the same way
     * whether it is confirmed, cancelled or left to time out.
     */
    public void onDialogTimeout(int code) {
        super.app.goBack();
    }

    public void onDialogCancel(int code) {
        super.app.goBack();
    }

    public void onDialogOk(int code) {
        super.app.goBack();
    }

    /**
     * Returns whatever the panel returns. This throws if called before buildItems has created
     * chatPanel.
     */
    public Vector getItems() {
        return chatPanel.getItems();
    }

    public Object getCurrentChat() {
        return chatPanel.getCurrentItem();
    }

    /**
     * Vector.indexOf compares with equals, so an object equal to a panel item counts even when it
     * is a different instance.
     */
    public boolean containsItem(Object item) {
        if (chatPanel.getItems().indexOf(item) != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The current item is cast to Contact, so this may only run while a room Contact is current. A
     * null affiliation would throw. Both "admin" and "owner" count, and the match is
     * case-sensitive.
     */
    private boolean isAdmin() {
        String affiliation = ((Contact) chatPanel.getCurrentItem()).affiliation;
        if (affiliation.equals("admin") || affiliation.equals("owner")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Only the exact role "moderator" counts. Affiliation is not looked at, so an owner whose role
     * is something else returns false here.
     */
    private boolean isModerator() {
        String role = ((Contact) chatPanel.getCurrentItem()).role;
        if (role.equals("moderator")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Rebuilds the soft-key labels from the current state and chat item. In the chat state it also
     * replaces the menu entries, while the list states only set the two labels and leave the menu
     * entries as they were.
     */
    public void buildMenu() {
        switch (state) {

        // State : Chat
        case STATE_CHAT	: {
            // current is null when no conversation is open. The condition below sends null to the
            // two-entry fallback.
            Object current = chatPanel.getCurrentItem();
            // extendedMenu is read once here and only decides whether the photo entry appears for
            // an online roster contact.
            boolean extended = super.app.extendedMenu;

            // The full menu is built only for a ContactGroup, or for a RosterContact whose display
            // state is not 5 or which is available. Everything else, including null, gets the
            // participant menu or the two-entry fallback.
            if (current == null || !(current instanceof ContactGroup || (current instanceof RosterContact &&
                    (((RosterContact)current).getDisplayState() != 5
                            || ((RosterContact)current).isAvailable())))) {
                // The first argument of each MenuCommand is the code that onDialogChanged switches
                // on. Here 8 opens the emoticon menu, 1 the template chooser, 5 the member
                // request, 19 the role submenu, 2 closes and 3 returns to the contacts.
                if (current != null && current instanceof Contact) {
                    MenuCommand[] commands = new MenuCommand[8];
                    commands[0] = new MenuCommand(
                            8,
                            MainController.getText(Strings.EMOTICONS),
                            null, true, true);
                    commands[1] = new MenuCommand(
                            1,
                            MainController.getText(Strings.TEMPLATES));
                    commands[2] = new MenuCommand(
                            5,
                            MainController.getText(Strings.PARTICIPANTS));
                    commands[3] = new MenuCommand(false);
                    // Change-role is passed as true in both flags only when the participant is a
                    // moderator, an admin or an owner.
                    commands[4] = new MenuCommand(
                            19,
                            MainController.getText(Strings.CHANGE_ROLE),
                            null, isModerator() || isAdmin(),
                                    isModerator() || isAdmin());
                    commands[5] = new MenuCommand(false);
                    commands[6] = new MenuCommand(2,
                            MainController.getText(Strings.LEAVE_ROOM));
                    commands[7] = new MenuCommand(3,
                            MainController.getText(Strings.BACK_TO_CONTACTS));

                    // This branch and the fallback return early, so the shared setMenuEntries at
                    // the end of the case only runs for the full menu. This branch sets the roster
                    // title on the right, and the fallback clears it.
                    setMenuEntries(commands);
                    setRightText(MainController.getText(Strings.TITLE_ROSTER));
                    return;
                } else {
                    // This is reached by a null item or by any item that is neither a Contact nor
                    // one that qualifies for the full menu. It offers only close and back to
                    // contacts.
                    MenuCommand[] commands = new MenuCommand[2];

                    commands[0] = new MenuCommand(2,
                            MainController.getText(Strings.CLOSE_CHAT));
                    commands[1] = new MenuCommand(3,
                            MainController.getText(Strings.BACK_TO_CONTACTS));

                    setMenuEntries(commands);
                    setRightText(null);
                    return;
                }
            }

            MenuCommand[] commands;
            // Only a ContactGroup or a RosterContact that passes the display-state test reaches
            // this point. The group branch below always builds the same eight entries.
            if (current instanceof RosterContact) {
                boolean hasSeparator = false;
                boolean hasName = false;
                // Entries are counted before the array is built, so the fill order below must
                // match these increments exactly. The base 2 is Close chat and Back to contacts.
                // The buzz entry with the name adds 1, Emoticons and Templates add 2, Send voice
                // message adds 1 when online, Send photo adds 1 when online and extended, and the
                // separator adds 1. For example, an online contact with a name and extended gives
                // 2+1+2+1+1+1 = 8. An offline contact without a name gives 5: Emoticons,
                // Templates, separator, Close chat, Back to contacts.
                int count = 2;
                // Fill cursor for the array. The last assignment does not increment it, so it ends
                // at count - 1.
                int startIdx = 0;

                // The buzz entry needs both conditions: isKeyMissing() must be true and the
                // contact must report a display name.
                if(Quabedor.isKeyMissing() && ((RosterContact) current).hasDisplayName()) {
                    count++;
                    hasName = true;
                }
                // Emoticons and Templates entries
                count += 2;
                // needsAttention() is what this menu treats as online. It gates the voice entry,
                // and together with extended it gates the photo entry.
                boolean isOnline = ((RosterContact) current).needsAttention();
                if (extended && isOnline) {
                    ++count;
                }
                if (isOnline) {
                    ++count;
                }

                // count is at least 4 at this point because of the two entries added above, so
                // this branch always runs and the separator is always present.
                if (count > 2) {
                    ++count;
                    hasSeparator = true;
                }

                commands = new MenuCommand[count];

                // Emoticons and Templates always come first, before the buzz entry, even though
                // the counting above adds the buzz entry first. Only the total matters for the
                // array size.
                commands[startIdx++] = new MenuCommand(8,
                        MainController.getText(Strings.EMOTICONS),
                        null, true, true);
                commands[startIdx++] = new MenuCommand(1,
                        MainController.getText(Strings.TEMPLATES),
                        null, true, false);

                if (hasName) {
                    String name = ((RosterContact) current).getDisplayName();
                    if(name != null) {
                        // A name of 23 or more characters is cut to its first 20 characters plus
                        // "...", so it shows as 23 characters. A 22-character name stays whole. A
                        // null name becomes empty, so the label is just the buzz text and a space.
                        if (name.length() >= 23) {
                            name = name.substring(0, 20) + "...";
                        }
                    } else {
                        name = "";
                    }
                    // Code 6 is handled in onDialogChanged by showing the contact's details when
                    // the network is available. Nothing is sent to the contact.
                    commands[startIdx++] = new MenuCommand(6, MainController.getText(Strings.SEND_BUZZ_TO) + " " + name);
                }
                if (isOnline) {
                    // isOnline is always true inside this block, so the flag passed in the fourth
                    // argument is true.
                    commands[startIdx++] = new MenuCommand(9,
                            MainController.getText(Strings.SEND_VOICE_MESSAGE),
                            null, isOnline, false);
                }

                if (extended && isOnline) {
                    commands[startIdx++] = new MenuCommand(10,
                            MainController.getText(Strings.SEND_PHOTO),
                            null, true, false);
                }


                if (hasSeparator) {
                    commands[startIdx++] = new MenuCommand(false);
                }
                // Close chat and Back to contacts always fill the last two slots, whatever
                // optional entries came before them.
                commands[startIdx++] = new MenuCommand(2,
                        MainController.getText(Strings.CLOSE_CHAT));
                commands[startIdx] = new MenuCommand(3,
                        MainController.getText(Strings.BACK_TO_CONTACTS));
            } else {
                // Group codes are 7 for the group chat, 4 to invite and 5 for members.
                // onDialogChanged acts on 4, 5 and 7 only while the current item is still a
                // ContactGroup.
                commands = new MenuCommand[8];
                commands[0] = new MenuCommand(8,
                        MainController.getText(Strings.EMOTICONS),
                        null, true, true);
                commands[1] = new MenuCommand(1,
                        MainController.getText(Strings.TEMPLATES));
                commands[2] = new MenuCommand(7,
                        MainController.getText(Strings.GROUP_CHAT));
                commands[3] = new MenuCommand(4,
                        MainController.getText(Strings.INVITE));
                commands[4] = new MenuCommand(5,
                        MainController.getText(Strings.MEMBERS));
                commands[5] = new MenuCommand(false);
                commands[6] = new MenuCommand(2,
                        MainController.getText(Strings.LEAVE_GROUP));
                commands[7] = new MenuCommand(3,
                        MainController.getText(Strings.BACK_TO_CONTACTS));
            }

            setMenuEntries(commands);
            setRightText(MainController.getText(Strings.TITLE_ROSTER));
            return;
        }
        // Both list states share this labelling. The left text names the pending moderation
        // action, and any other code, such as 5 for the member list, clears it. onLeftSoftKey acts
        // only in STATE_CHOOSE_PARTICIPANT.
        case STATE_PARTICIPANTS :
        case STATE_CHOOSE_PARTICIPANT : {
            switch (pendingAction) {
            default			: setLeftText(null);
            break;

            case 15		: setLeftText(MainController
                    .getText(Strings.STATUS_KICKED));
            break;
            case 16		: setLeftText(MainController
                    .getText(Strings.STATUS_BANNED));
            break;
            case 17		: setLeftText(MainController
                    .getText(Strings.MAKE_MODERATOR_LABEL));
            break;
            case 18		: setLeftText(MainController
                    .getText(Strings.REMOVE_MODERATOR_LABEL));
            break;
            }
            // The right label reads Back. onRightSoftKey calls backToChat in both list states.
            setRightText(MainController.getText(Strings.LABEL_BACK));
        }
        }
    }

    /**
     * Handles every chosen menu entry by its code. The submenus pushed from here come back through
     * this same method with their own codes: 50 for an emoticon, 15 to 18 for moderation, and 11,
     * 12 and 14 from the participant menu.
     */
    public void onDialogChanged(MenuCommand cur) {
        int command = cur.code;
        // pendingAction is stored before dispatch, because buildMenu and onLeftSoftKey read it
        // later to choose the status text and the server call.
        pendingAction = command;

        switch (pendingAction) {
        case 1						:
        case 8						: {
            // Before the template chooser or the emoticon menu opens, a RosterContact is sent
            // contact action 12. Rooms and groups skip this step.
            if (chatPanel.getCurrentItem() instanceof RosterContact) {
                app.getSession().sendContactAction(
                        (RosterContact) chatPanel.getCurrentItem(), null,
                        12, false);
            }
            if (command == 1) {
                // Code 1 opens chooser 2 with this screen as its listener, and nothing else
                // happens in this method.
                app.showChooser(2, this);
            } else {
                // Menu slot i matches emoticon index i in getEmoticonCodes(false), and case 50 maps
                // cur.index back through that same list. Both must use the same list and order.
                // Slots whose entry is null stay null in the array.
                int entries = Account.getEmoticonCodes(false).size();
                MenuCommand[] commands = new MenuCommand[entries];
                for (int i = 0; i < entries; i++) {
                    String[] info = Account.getEmoticonEntry(i);
                    if (info != null) {
                        Image image = app.getUi().loadImage(info[1]);
                        commands[i] = new MenuCommand(50,
                                info[0],
                                image, true, false);
                    }
                }
                pushDialog(commands, cur,
                        MainController.getText(Strings.CHOOSE_EMOTICON));
            }
            return;
        }
        case 2						: {
            // Passing false means a room or group is really left on the server, not just closed
            // locally.
            goBack(false);
            return;
        }
        case 3 							: {

            // Action 14 is sent to every RosterContact in the panel before returning to the main
            // screen. Other item types are skipped.
            Vector chats = chatPanel.getItems();
            int n = chats.size();
            for (int m = 0; m < n; m++) {
                if (chats.elementAt(m) instanceof RosterContact) {
                    app.getSession().sendContactAction((RosterContact)chats.elementAt(m), null,
                            14, false);
                }
            }

            // Nothing is removed from the panel here. The chats stay open while the main screen is
            // shown.
            app.showMainScreen();
            return;
        }
        case 4					: {
            // Inviting works only when a ContactGroup is current. For any other item the case
            // reaches break and does nothing.
            Object current = chatPanel.getCurrentItem();
            if (current instanceof ContactGroup) {
                ContactGroup group = (ContactGroup) current;
                Vector members = group.getAllEntries();
                // Every candidate is cast to RosterContact below, so the vector returned by
                // filterContacts must hold only RosterContact objects.
                Vector candidates = ChatView.filterContacts(app.getSortedContacts(false),
                        true, null, true);
                int candidateCount = candidates.size();
                if (candidateCount > 0) {

                    // Keep only Quabedor contacts that are not yet in the group
                    for (int i = candidateCount - 1; i >= 0; i--) {
                        RosterContact contact = (RosterContact) candidates
                        .elementAt(i);
                        // A contact is dropped if it is not on the "quabedor" transport, is already
                        // in the group, or has a jid equal to the group title. The && binds
                        // tighter than ||, so the null check only guards the indexOf test.
                        if (!contact.transport.equals("quabedor")
                                || members != null && members.indexOf(contact) != -1
                                || contact.jid.equals(group.title)) {
                            candidates.removeElement(contact);
                        }
                    }
                    int remaining = candidates.size();
                    // If every candidate is removed, nothing is shown and the chat stays on
                    // screen.
                    if (remaining > 0) {
                        RosterContact[] contactList = new RosterContact[remaining];
                        candidates.copyInto(contactList);
                        app.showContactScreen(11, null, contactList);

                    }
                }
            }
            break;
        }
        case 5					: {

            Object current = chatPanel.getCurrentItem();
            if (current instanceof ContactGroup) {
                ContactGroup group = (ContactGroup) current;

                Vector visible = group.getVisibleEntries();
                // contacts stays null when the group has no visible entries, and that null is
                // passed on to showContactScreen.
                RosterContact[] contacts = null;
                if (visible != null && visible.size() > 0) {
                    contacts = new RosterContact[visible.size()];
                    visible.copyInto(contacts);
                }
                app.showContactScreen(10, null, contacts);
                return;
            } else
                if (current instanceof Contact) {
                    // roomId is kept for onLeftSoftKey and for the STATE_PARTICIPANTS header built
                    // in buildItems.
                    roomId = ((Contact) current).id;
                    // The wait dialog has this screen as its callback. handleStanza later calls
                    // app.goBack when the member list arrives.
                    app.showDialog(1,
                            null, null,
                            MainController
                            .getText(Strings.PLEASE_WAIT), this,
                            null);
                    // The listener is set before the request is sent, so the reply is routed to
                    // handleStanza.
                    app.getSession().setListener(this);
                    app.getSession().requestMembers(
                            roomId);
                    return;
                }

            break;
        }
        case 6		: {
            Object current = getCurrentChat();
            if (current instanceof RosterContact) {
                RosterContact contact = (RosterContact) current;
                if (contact != null) {
                    // Without a network a not-connected dialog appears. Its callback is the app,
                    // not this screen, so the dialog methods above do not handle it.
                    if (!super.app.getSettings().hasNetwork) {
                        super.app.showDialog(46, null, null, MainController.getText(Strings.NOT_CONNECTED), super.app, null);
                        return;
                    }
                    super.app.showContactDetails(contact);
                    return;
                }
            }
            break;
        }
        case 7				: {
            Object selected = getCurrentChat();
            if (selected instanceof ContactGroup) {
                ContactGroup group = (ContactGroup) selected;
                // max is one less than the setting. With maxRecipients 10, max is 9: a group with
                // 9 matching members opens a chat, and one with 10 gets the limit dialog showing
                // 9.
                int max = app.getSettings().maxRecipients - 1;

                Vector members = group.getAllEntries();
                // Only the members that pass filterContacts with the two limited-chat feature
                // names count toward the limit and the empty check.
                Vector contactsWithQuabedorId = ChatView.filterContacts(
                        members, true, new String[]{Account.FEATURE_LIMITED_CHAT,
                                Account.FEATURE_LIMITED_CHAT_ALT}, true);
                if (contactsWithQuabedorId.size() <= max) {
                    // An empty filtered list shows a no-contacts message instead of opening a
                    // group chat.
                    if (contactsWithQuabedorId.size() <= 0) {
                        app.showMessage(
                                MainController.getText(Strings.NO_CONTACTS),
                                false, false);
                        return;
                    }
                    app.openGroupChat(
                            group);
                    return;
                }
                String countString = String.valueOf(max);
                // This dialog uses this screen as its callback, so any outcome leads to app.goBack
                // through the dialog methods.
                app.showDialog(3, null,
                        MainController.getText(
                                Strings.INVITE_LIMIT_FORMAT,
                                countString), this);
                return;
            }
            break;
        }
        case 9			: {
            Object current = getCurrentChat();
            if (current instanceof RosterContact) {
                RosterContact contact = (RosterContact) current;
                if (contact != null) {
                    // The single recipient and this screen as the return target are stored on the
                    // app before the voice flow starts.
                    app.setVoiceRecipients(new RosterContact[]{contact});
                    app.setPreviousChatScreen(this);
                    app.startVoiceMessageAfterCheck();
                    return;
                }
            }
            break;
        }
        case 10				: {
            Object current = getCurrentChat();
            if (current instanceof RosterContact) {
                RosterContact contact = (RosterContact) current;
                if (contact != null) {
                    app.setPreviousChatScreen(this);
                    // Opens the composer for this one contact, with this screen recorded as the
                    // screen to return to.
                    app.showComposer(32,
                            null, false, new RosterContact[]{contact}, null,
                            0L);
                    return;
                }
            }
            break;
        }

        case 11					:
        case 12					:
        case 14					: {
            // Entries 11, 12 and 14 are created in onFire while in STATE_PARTICIPANTS, where
            // participants and participantList are set. The address is the lower-cased selected entry
            // plus "@" plus the server domain, so "Bob" becomes "bob@" followed by the server
            // domain.
            String address = new StringBuffer().append(
                    participants[participantList.getSelectedIndex()].toLowerCase())
                    .append("@").append(MainController.getDomain()).toString();
            // app.getContacts() must return an array with no null elements, because each element's
            // matchesJid is called.
            boolean isKnown = false;
            RosterContact[] entries = app.getContacts();
            RosterContact contact = null;
            // This is a linear search, and the first contact matching the address wins. isKnown
            // and contact are set together, so contact is non-null whenever isKnown is true.
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].matchesJid(address)) {
                    contact = entries[i];
                    isKnown = true;
                    break;
                }
            }

            switch (command) {
            case 11	: {
                // An unknown address is asked for a subscription (presence type 5) and the view
                // returns to the roster. A known address instead asks for confirmation through showDialog.
                if (!isKnown) {
                    app.getSession().sendPresence(5, address, null,
                            0);
                    state = STATE_CHAT;
                    showHint = true;
                    resetAndRepaint();
                    return;
                }
                // contactName fills the already-in-contacts text. The dialog's callback is this
                // screen, so closing it calls app.goBack.
                String contactName = contact.getDisplayName();
                String message = MainController.getText(
                        Strings.ALREADY_IN_CONTACTS, contactName);
                app.showDialog(3, null, message,
                        this);
                return;
            }
            case 12					: {
                if (!isKnown) {
                    // An unknown address is wrapped in a new RosterContact that carries only the
                    // address. It is not looked up again.
                    contact = new RosterContact(address, null, null,
                            null, 0, null);
                }
                // openChat makes the contact current and rebuilds the menu. The state change then
                // returns the view to the conversation, scrolled by updateScroll.
                openChat(contact);
                state = STATE_CHAT;
                chatPanel.updateScroll();
                showHint = true;
                resetAndRepaint();
                return;
            }
            case 14		: {
                if (!isKnown) {
                    contact = new RosterContact(address, null, null,
                            null, 0, null);
                }
                app.setPreviousChatScreen(this);
                // Only the jid is passed on, so an unknown participant's profile is requested for
                // the address built above.
                app.requestProfile(contact.jid,
                        4);
                return;
            }
            default:
                return;
            }
        }
        case 15			:
        case 16			:
        case 17			:
        case 18			: {
            // The room id is taken again from the current Contact, which must be a Contact here.
            // It is kept for the moderation call in onLeftSoftKey once the list of eligible
            // occupants arrives.
            roomId = ((Contact) chatPanel.getCurrentItem()).id;
            app.showDialog(1, null, null,
                    MainController.getText(Strings.LOADING_PARTICIPANTS), this, null);
            app.getSession().setListener(this);
            // Each action makes a different session request. handleStanza recognises kick, ban,
            // grant and revoke lists and passes them to showOrFail.
            switch (command) {
            case 15				: {
                app.getSession().kickUser(roomId);
                return;
            }
            case 16					: {
                app.getSession().banUser(roomId);
                return;
            }
            case 17				: {
                app.getSession().grantModerator(roomId);
                return;
            }
            case 18			: {
                app.getSession().revokeModerator(roomId);
                return;
            }
            default:
                return;
            }
        }

        case 19				: {

            int count = 0;
            // count is pre-incremented, so the four entries land in slots 0 to 3 and fill the
            // array exactly. Kick passes isModerator() and the other three pass isAdmin(), so the
            // current item must be a room Contact.
            MenuCommand[] commands = new MenuCommand[4];
            commands[count] = new MenuCommand(
                    15,
                    MainController.getText(Strings.OPTION_KICK),
                    null, isModerator(), false);
            commands[++count] = new MenuCommand(
                    16,
                    MainController.getText(Strings.OPTION_BAN),
                    null, isAdmin(), false);
            commands[++count] = new MenuCommand(
                    17,
                    MainController.getText(Strings.OPTION_MAKE_MODERATOR),
                    null, isAdmin(), false);
            commands[++count] = new MenuCommand(
                    18,
                    MainController.getText(Strings.OPTION_REMOVE_MODERATOR),
                    null, isAdmin(), false);
            pushDialog(commands, cur);
            return;

        }

        case 50			: {
            String code = null;
            // The index is looked up with elementAt, which throws if it lies outside the code
            // list, for example if that list has become shorter since the menu was built.
            int index = cur.index;
            // The index is resolved against the same getEmoticonCodes(false) list that built the
            // emoticon menu in case 8.
            code = (String) Account
            .getEmoticonCodes(false).elementAt(index);
            // The unread flag is cleared and the conversation shown before sending. A null code
            // still reaches sendToCurrentChat, with null text.
            MainController.setHasUnreadChats(false);

            app.showConversation(chatPanel.getCurrentItem());
            String text = null;
            if (code != null) {
                addOwnMessage(code);
                text = code;
            }
            sendToCurrentChat(text);

            return;
        }

        }
    }

    /**
     * The left key acts only while choosing an occupant. In every other state it does nothing
     * here.
     */
    public void onLeftSoftKey() {
        switch (state) {

        case STATE_CHOOSE_PARTICIPANT				: {
            // The selected name is lower-cased and used bare. jidFull adds "@" and the server
            // domain, so "Bob" gives "bob" and "bob@" followed by the domain.
            String jid = participants[participantList.getSelectedIndex()]
                                                                 .toLowerCase();
            String jidFull = new StringBuffer().append(jid).append("@")
            .append(MainController.getDomain()).toString();

            // Kick and revoke take the bare name, while ban and grant take the full address.
            switch (pendingAction) {
            case 15				: {
                app.getSession().kickOccupant(roomId, jid);
                break;
            }
            case 16		: {
                app.getSession().banOccupant(roomId, jidFull);
                break;
            }
            case 17		: {
                app.getSession().grantModeratorTo(roomId, jidFull);
                break;
            }
            case 18			: {
                app.getSession().revokeModeratorFrom(roomId, jid);
                break;
            }
            }
            // The view returns to the chat after any pendingAction, including one that matched no
            // case above.
            state = STATE_CHAT;
            showHint = true;
            resetAndRepaint();

        }
        }
    }

    /**
     * Asks for a new message to the current item by opening a text form with this screen as its
     * callback. The prompt names the contact's display name, or the id of a group or room.
     */
    private void promptMessage() {
        boolean send = true;
        Object current = chatPanel.getCurrentItem();
        String message = null;

        if (current instanceof RosterContact) {
            RosterContact contact = (RosterContact) current;
            // A RosterContact in display state 5 that is not available gets no prompt at all. The same
            // condition gates the full menu in buildMenu.
            if (contact != null && (contact.getDisplayState() != 5
                    || contact.isAvailable())) {
                app.getSession().sendContactAction(
                        contact, null,
                        12,
                        false);
            } else {
                send = false;
            }
            // The display name is read even when the prompt is suppressed. It is used only when
            // send is true.
            message = contact.getDisplayName();
        } else if (current instanceof ContactGroup) {
            // A group is named by its id in this prompt, but accept and sendToCurrentChat send to
            // it by its name.
            message = ((ContactGroup) current).id;
        } else if (current instanceof Contact) {
            message = ((Contact) current).id;
        }

        // When send is false nothing happens at all: no form is shown and no action is sent.
        if (send) {
            app.showTextForm(null, this,
                    MainController.getText(Strings.MESSAGE_TO_FORMAT,
                            message), null, 250, 0,
                            true, null, null, Account.isInputModeEnabled());
        }
    }

    /**
     * Null or empty text sends nothing, but the screen is still shown again and repainted.
     */
    public void accept(String value) {
        MainController.setHasUnreadChats(false);

        if (value != null && value.length() > 0) {
            addOwnMessage(value);
            // A non-roster item sends to a room: a ContactGroup by its name, a plain Contact by
            // its id. A RosterContact gets contact action 11 carrying the text.
            if (!(chatPanel.getCurrentItem() instanceof RosterContact)) {
                String room = null;
                if (chatPanel.getCurrentItem() instanceof ContactGroup) {
                    room = ((ContactGroup) chatPanel.getCurrentItem()).name;
                } else {
                    if (chatPanel.getCurrentItem() instanceof Contact) {
                        room = ((Contact) chatPanel.getCurrentItem()).id;
                    }
                }
                if (room != null) {
                    app.getSession().sendToRoom(room, value);
                }
            } else {
                app.getSession().sendContactAction(
                        (RosterContact) chatPanel.getCurrentItem(), value,
                        11, false);
            }
        }
        // The screen is shown again after every entry, so the user returns here whether or not a
        // message was sent.
        app.showScreen(this);
        app.repaint();
    }

    public void goBack(boolean silent) {
        // A RosterContact gets action 15. A room is left unless silent is true. In both cases the panel
        // pops one level.
        if (chatPanel.getCurrentItem() instanceof RosterContact) {
            app.getSession()
            .sendContactAction(
                    (RosterContact) chatPanel.getCurrentItem(),
                    null, 15, false);
        } else {
            if (chatPanel.getCurrentItem() instanceof Contact
                    || chatPanel.getCurrentItem() instanceof ContactGroup) {
                String room = null;
                if (chatPanel.getCurrentItem() instanceof ContactGroup) {
                    room = ((ContactGroup) chatPanel.getCurrentItem()).name;
                } else {
                    if (chatPanel.getCurrentItem() instanceof Contact) {
                        room = ((Contact) chatPanel.getCurrentItem()).id;
                    }
                }
                if (room != null) {
                    if (!silent) {
                        app.getSession().leaveRoom(room);
                    }
                }
            }
        }
        chatPanel.startLogin();
        // If no chats remain the main screen is shown. Otherwise the menu is rebuilt for whichever
        // item is now current.
        if (chatPanel.getItems().size() <= 0) {
            app.showMainScreen();
        } else {
            buildMenu();
        }
    }

    /**
     * Sends text to the current chat with the same routing as accept. text may be null, and a null
     * current item sends nothing.
     */
    private void sendToCurrentChat(String text) {
        Object cur = chatPanel.getCurrentItem();
        // RosterContact is tested first, so a RosterContact is never sent to a room even if it
        // would also pass the Contact test.
        if (cur instanceof RosterContact) {
            app.getSession().sendContactAction(
                    (RosterContact) cur, text,
                    11,false);
        } else if (cur instanceof ContactGroup) {
            app.getSession().sendToRoom(
                    ((ContactGroup) cur).name, text);
        } else if (cur instanceof Contact) {
            app.getSession().sendToRoom(
                    ((Contact) cur).id, text);
        }
    }

    /**
     * Finds an open chat by name in panel order, and the first match wins. Groups match on name
     * and contacts on id, both ignoring case. name must be non-null whenever the panel has items.
     */
    public Object findChat(String name) {
        Vector list = chatPanel.getItems();
        if (list != null) {
            int count = list.size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    Object object = list.elementAt(i);
                    if (object instanceof ContactGroup) {
                        ContactGroup group = (ContactGroup) object;
                        // Both sides are lower-cased, so "Team" matches a group named "team".
                        if (group.name.toLowerCase().equals(name.toLowerCase())) {
                            return group;
                        }
                    } else if (object instanceof Contact) {
                        Contact contact = (Contact) object;
                        if (contact.id.toLowerCase().equals(name.toLowerCase())) {
                            return contact;
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Finds an open chat by id. Groups match their id exactly, case-sensitively, while contacts
     * match ignoring case. "Room1" finds a group with id "Room1" but not one with id "room1", yet
     * it does find a contact with id "room1".
     */
    public Object findChatById(String id) {
        Vector list = chatPanel.getItems();
        if (list != null) {
            int count = list.size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    Object object = list.elementAt(i);
                    if (object instanceof ContactGroup) {
                        ContactGroup group = (ContactGroup) object;
                        if (group.id.equals(id)){
                            return group;
                        }
                    } else if (object instanceof Contact) {
                        Contact user = (Contact) object;
                        if (user.id.toLowerCase().equals(id.toLowerCase())) {
                            return user;
                        }
                    }
                }
            }
        }
        return null;
    }

    public void handleStanza(XmlElement stanza, int type) {
        // Stanzas that are not IqPacket are ignored here and reach no other handler.
        if (stanza instanceof IqPacket) {
            IqPacket query = (IqPacket) stanza;
            // Packets that isNotModerationReply accepts go to the app's own handler. Only the rest
            // are examined below.
            if (Account.isNotModerationReply(query)) {
                super.app.handleStanza(stanza, type);
                return;
            } else {
                // type 4 is checked before the response type, so every such reply ends as an
                // error dialog.
                if (type == 4) {
                    // When no error text can be read from the packet, a no-address message is
                    // shown instead.
                    String errorText = Account.getErrorText(query);
                    if (errorText != null) {
                        super.app.showMessage(errorText, true, false);
                    } else {
                        super.app.showMessage(
                                MainController.getText(Strings.ERROR_NO_ADDRESS),
                                true, false);
                    }
                    return;
                } else if (Account.isMemberList(query)) {
                    // A member list switches to STATE_PARTICIPANTS only when parsing gave a
                    // non-null array. If it returned null, the state and participants view stay
                    // unchanged.
                    participants = Account.parseMemberList(query);
                    if (participants != null) {
                        state = STATE_PARTICIPANTS;
                        showHint = true;
                        resetAndRepaint();
                    }
                    // app.goBack runs whether or not the member list parsed.
                    super.app.goBack();
                    return;
                } else if (Account.isKickList(query)) {
                    // The four moderation list types share showOrFail, and each passes its own
                    // text for an empty result.
                    participants = Account.parseKickList(query);
                    showOrFail(MainController.getText(Strings.NOBODY_TO_KICK));
                    return;
                } else if (Account.isBanList(query)) {
                    participants = Account.parseBanList(query);
                    showOrFail(MainController.getText(Strings.NOBODY_TO_BAN));
                    return;
                } else if (Account.isGrantList(query)) {
                    participants = Account.parseGrantList(query);
                    showOrFail(MainController.getText(Strings.NOBODY_TO_MAKE_MODERATOR));
                    return;
                } else if (Account.isRevokeList(query)) {
                    participants = Account.parseRevokeList(query);
                    showOrFail(MainController.getText(Strings.NO_MODERATOR));
                    return;
                }
            }
        }
    }

    /**
     * A non-null list switches to STATE_CHOOSE_PARTICIPANT and then calls app.goBack. A null list
     * shows the given text and does not call goBack, so the wait dialog is left to the message
     * call.
     */
    private void showOrFail(String error) {
        if (participants != null) {
            state = STATE_CHOOSE_PARTICIPANT;
            showHint = true;
            resetAndRepaint();
            super.app.goBack();
        } else {
            app.showMessage(error, false, false);
        }
    }

    /**
     * In the chat it opens the message prompt. In either list state it returns to the chat without
     * sending anything.
     */
    public void backToChat() {
        switch (state) {
        case STATE_CHAT			: {
            promptMessage();
            break;
        }
        case STATE_CHOOSE_PARTICIPANT		:
        case STATE_PARTICIPANTS	: {
            state = STATE_CHAT;
            showHint = true;
            resetAndRepaint();
            break;
        }
        }
    }

    /**
     * The right soft key: from a chat to the contact list, from a list back to the chat.
     */
    public void onRightSoftKey() {
        if (state == STATE_CHAT) {
            app.showMainScreen();
        } else {
            backToChat();
        }
    }

    /**
     * In the chat, fire prompts for a message. In STATE_PARTICIPANTS it opens the participant
     * action menu. In STATE_CHOOSE_PARTICIPANT it does nothing, and the left key confirms instead.
     */
    public void onFire() {
        switch (state) {

        case STATE_CHAT				: {
            promptMessage();
            break;
        }
        case STATE_PARTICIPANTS			: {
            // count is pre-incremented, so the codes 11, 12 and 14 land in slots 0, 1 and 2.
            int count = 0;
            MenuCommand[] commands = new MenuCommand[3];
            commands[count] = new MenuCommand(11,
                    MainController.getText(Strings.ADD_CONTACT), null, true, false);
            commands[++count] = new MenuCommand(12,
                    MainController.getText(Strings.PRIVATE_CHAT), null, true, false);
            commands[++count] = new MenuCommand(14,
                    MainController.getText(Strings.VIEW_PROFILE), null, true, false);
            // The dialog is titled with the selected name. onDialogChanged reads participantList's
            // selection again, so the selection must not change before an entry is chosen.
            pushDialog(MenuCommand.create(commands, this, this,
                    participants[participantList.getSelectedIndex()]));
            break;
        }
        }
    }

    public void buildItems() {
        switch (state) {
        // State : Chat
        case STATE_CHAT	: {
            setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width,MainController.getText(Strings.TITLE_CHAT)));

            // chatPanel is created once and reused on later visits. participantList is rebuilt on
            // every visit to either list state.
            if (chatPanel == null) {
                chatPanel = new ChatPanel(super.width, super.listHeight,this);
            }
            addItem(chatPanel);
            buildMenu();
            return;
        }
        case STATE_PARTICIPANTS		: {
            setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width,MainController.getText(Strings.PARTICIPANTS_TITLE)));

            // The list is recreated on every visit to this state, so it starts from a fresh
            // selection each time.
            participantList = new SelectList(super.width, super.listHeight, 4,this, 3, super.itemFont);
            addItem(participantList);
            // Only the member list gets a header, built from roomId. The choose list below has
            // none.
            participantList.setHeader(MainController.getText(Strings.HEADER_FORMAT, roomId), super.itemFont);
            // The same participants array is given to the list and later indexed by
            // onDialogChanged and onLeftSoftKey with the list's selected index.
            participantList.setItems(participants);
            buildMenu();
            return;
        }
        case STATE_CHOOSE_PARTICIPANT			: {
            setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width,MainController.getText(Strings.CHOOSE_PARTICIPANT)));

            participantList = new SelectList(super.width, super.listHeight, 4,
                    this, 3, super.itemFont);
            addItem(participantList);
            participantList.setItems(participants);
            buildMenu();
            return;
        }
        }
    }

    public void onStart() {
        // Chat Handler
        // chatPanel is dereferenced without a null check here. In this class only buildItems
        // creates it.
        chatPanel.initLayout(this);
        chatPanel.setViewHeight(super.listHeight);
        chatPanel.updateScroll();

        // Screen Setup
        clearItems();
        // The menu entries and both labels are cleared before the panel is added back. buildMenu
        // then sets them again for the current state and item.
        setMenuEntries(null);
        setLeftText(null);
        setRightText(null);
        resetSelection();
        setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width,MainController.getText(Strings.TITLE_CHAT)));
        addItem(chatPanel);
        selectFirstEnabled();
        buildMenu();
    }

    /**
     * Mirrors the emoticon path. It clears the unread flag, shows the conversation, echoes the
     * label in the panel and then sends it. A null template still calls sendToCurrentChat, with
     * null.
     */
    public void onTemplatePicked(Account template) {
        MainController.setHasUnreadChats(false);

        app.showConversation(chatPanel.getCurrentItem());
        String text = null;
        if (template != null) {
            text = template.label;
            addOwnMessage(template.label);
        }

        sendToCurrentChat(text);

    }

    public void drawDivider(Graphics g, int x) {
        switch (state) {

        // State : Chat
        case STATE_CHAT	: {
            // The vertical line runs from 2 px below the chat bar to the top of the bottom
            // bar. These are the same 2 px that getVisibleHeight subtracts.
            g.drawLine(
                    x,
                    super.topY + chatPanel.getChatBar().getHeight() + 2,
                    x,
                    super.height - super.bottomBarHeight);
            return;
        }
        default		: super.drawDivider(g, x);
        return;
        }
    }

    public int getThumbY() {
        switch (state) {

        // State : Chat
        case STATE_CHAT	: {
            // The thumb top subtracts offset times visible height over content height from topY.
            // With offset 50, visible 100 and content 400, this gives topY minus 12 (integer
            // division).
            int dragHeight = getVisibleHeight();
            int dragTop = super.topY
            - (getScrollOffset() * dragHeight)
            / getContentHeight();
            // The bar height and the 2-pixel gap are added only when both the panel and its bar
            // exist, the same condition getVisibleHeight uses.
            if (chatPanel != null && chatPanel.getChatBar() != null) {
                dragTop += chatPanel.getChatBar().getHeight()
                + 2;
            }
            // If the thumb would end within one pixel of the bottom bar, it moves up by exactly
            // one pixel. This correction is applied once only.
            if (dragTop + super.scrollThumbHeight > super.height
                    - super.bottomBarHeight - 1) {
                dragTop -= 1;
            }
            return dragTop;
        }
        default		: return super.getThumbY();
        }
    }

    public int getThumbLength() {
        switch (state) {

        // State : Chat
        case STATE_CHAT	: {
            // Returns 0 when all the content fits or there is none. Otherwise the length is
            // visible height squared over content height, with a minimum of 1.
            int visibleHeight = getVisibleHeight();
            if (getContentHeight() == 0 || getContentHeight() <= visibleHeight) {
                return 0;
            }
            // With visible 100 and content 400 the length is 25. With visible 20 and content 1000
            // the division gives 0, which is raised to 1.
            int thumbLength = (visibleHeight * visibleHeight)
            / getContentHeight();
            return thumbLength < 1 ? 1 : thumbLength;
        }
        default		: return super.getThumbLength();
        }
    }

    public void updateItems() {
        switch (state) {

        // State : Chat
        case STATE_CHAT: {
            // In the chat state without a panel nothing is updated, and the superclass is not
            // called either.
            if (chatPanel != null) {
                chatPanel.clampLimit();
                chatPanel.computeLimit();
                // The layout is refreshed again after the chat bar position is reset, so the final
                // pass uses the reset position.
                if (chatPanel.getChatBar() != null) {
                    chatPanel.getChatBar().clampLimit();
                    chatPanel.computeLimit();
                    return;
                }
            }
            break;
        }
        default: {
            super.updateItems();
            break;
        }
        }
    }

    public int getContentHeight() {
        switch (state) {

        // State : Chat
        case STATE_CHAT	: {
            // Without a panel, the break leads to the final return of 0.
            if (chatPanel != null) {
                return chatPanel.getTotalContentHeight();
            }
            break;
        }
        // STATE_CHOOSE_PARTICIPANT falls to the superclass, not to participantList. A missing component yields
        // 0.
        case STATE_PARTICIPANTS	: {
            if (participantList != null) {
                return participantList.getContentHeight();
            }
            break;
        }
        default		: return super.getContentHeight();
        }
        return 0;
    }

    /**
     * Uses the same component for each state as getContentHeight. getThumbY combines the two
     * values, so they must describe the same content.
     */
    public int getScrollOffset() {
        switch (state) {

        // State : Chat
        case STATE_CHAT: {
            if (chatPanel != null) {
                return chatPanel.getScrollY();
            }
            break;
        }
        case STATE_PARTICIPANTS	: {
            if (participantList != null) {
                return participantList.getScrollOffset();
            }
            break;
        }
        default		: return super.getScrollOffset();
        }
        return 0;
    }

    /**
     * The list height minus the chat bar and a 2-pixel gap. A listHeight of 200 with a bar of 20
     * gives 178. Without a panel or bar only the 2 pixels are subtracted.
     */
    private int getVisibleHeight() {
        int headerHeight = 0;
        if (chatPanel != null && chatPanel.getChatBar() != null) {
            headerHeight = chatPanel.getChatBar().getHeight();
        }
        return super.listHeight - headerHeight - 2;
    }

    /**
     * The user's own text is added through addSystemMessage. Null or empty text is skipped.
     */
    public void addOwnMessage(String text) {
        if (!(text == null || text.length() <= 0)) {
            chatPanel.addSystemMessage(text);
        }
    }

    public void addMessage(Object chat, String senderName, String text, String time) {
        // text must be non-null. An empty text adds nothing.
        if (text.length() > 0) {
            chatPanel.addMessage(chat, senderName, text, null);
        }
    }

    /**
     * Null or empty text is skipped. Otherwise the line is added under the given tag, the same
     * kind of tag that removeLinesByTag clears for a contact.
     */
    public void addNotice(Object chat, String tag, String text) {
        if (!(text == null || text.length() <= 0)) {
            chatPanel.addPrefixedMessage(chat, tag, text);
        }
    }

    /**
     * The parameter named state hides the screen's state field inside this method.
     */
    public void setChatState(RosterContact contact, int state) {
        // Any earlier chat-state line for this contact is removed first, so at most one is shown.
        // Only value 12 adds a new line, and any other value just clears the old one.
        chatPanel.removeLinesByTag(contact,"CHATSTATE");
        if(state == 12) {
            chatPanel.addPrefixedMessage(contact,"CHATSTATE",MainController.getText(Strings.CHAT_STATE_TEXT, contact.getDisplayName()));
        }
    }

    /**
     * The panel's membership for the group is updated first. Then a GROUP line naming the contact
     * is added to that group's conversation.
     */
    public void addMember(ContactGroup group, RosterContact contact) {
        chatPanel.addContactTo(group,contact);
        chatPanel.addPrefixedMessage(group,"GROUP",MainController.getText(Strings.GROUP_ADDED, contact.getDisplayName()));
    }

    public void removeMember(Object object,RosterContact contact) {
        chatPanel.removeContactFrom(object,contact);
        chatPanel.addPrefixedMessage(object,"GROUP",MainController.getText(Strings.GROUP_REMOVED, contact.getDisplayName()));
    }

    /**
     * Each room label setter adds one more GROUP-tagged line from a format text and the given
     * value. None of them removes earlier lines, so repeated changes pile up in the conversation.
     */
    public void setSubjectLabel(Contact room, String text) {
        chatPanel.addPrefixedMessage(room,"GROUP",MainController.getText(Strings.SUBJECT_FORMAT, text));
    }

    public void setRoleLabel(Contact room, String text) {
        chatPanel.addPrefixedMessage(room,"GROUP",MainController.getText(Strings.ROLE_LABEL, text));
    }

    public void setNickLabel(Contact room, String text) {
        chatPanel.addPrefixedMessage(room,"GROUP",MainController.getText(Strings.NICK_LABEL, text));
    }

    public void setStatusLabel(Contact room, String text) {
        chatPanel.addPrefixedMessage(room,"GROUP",MainController.getText(Strings.STATUS_LABEL, text));
    }

    public void setAffiliationLabel(Contact room, String text) {
        chatPanel.addPrefixedMessage(room,"GROUP", MainController.getText(Strings.AFFILIATION_LABEL, text));
    }

    /**
     * The menu is rebuilt because buildMenu's entries depend on the contact's display state, its
     * availability and needsAttention.
     */
    public void showStatusMessage(RosterContact contact) {
        chatPanel.addPrefixedMessage(contact,"STATUS",
                MainController.getText(Strings.STATUS_CHANGED_FORMAT, contact.getDisplayName()));
        buildMenu();
    }

    /**
     * Every STATUS line for the contact is removed, and the menu is rebuilt for the same reason as
     * in showStatusMessage.
     */
    public void clearStatus(RosterContact contact) {
        chatPanel.removeLinesByTag(contact,"STATUS");
        buildMenu();
    }

    // Sets the current object of the chat panel.
    public void openChat(Object item) {
        // buildMenu follows, so the menu entries match the newly current item.
        chatPanel.setCurrentObject(item);
        buildMenu();
    }

    public void ensureConversation(Object contact) {
        chatPanel.ensureConversation(contact);
    }

    public boolean isKeyHandled(int keyCode, int action) {
        // LEFT with any key but 4, or RIGHT with any key but 6, rebuilds the menu and
        // consumes the event. Every other combination is left unhandled.
        // On the occupant and moderation lists LEFT goes back to the chat, as Back does.
        if (state != STATE_CHAT && action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
            backToChat();
            return true;
        }
        if (action == Canvas.LEFT
                && keyCode != Canvas.KEY_NUM4
                || action == Canvas.RIGHT
                && keyCode != Canvas.KEY_NUM6) {
            buildMenu();
            return true;
        }

        return false;
    }

    /**
     * chatPanel stays null until buildItems runs in STATE_CHAT. onStart and the message methods
     * need it before they are called.
     */
    public RosterScreen() {
        super.showHint = true;
    }

    // Room occupant notices: each is a line tagged "GROUP" in the room's conversation, like the
    // member notices of group chats above.
    public void occupantJoined(Contact room, String nick) {
        chatPanel.addPrefixedMessage(room, "GROUP", MainController.getText(Strings.GROUP_ADDED, nick));
    }

    public void occupantLeft(Contact room, String nick) {
        chatPanel.addPrefixedMessage(room, "GROUP", MainController.getText(Strings.GROUP_REMOVED, nick));
    }

    public void occupantKicked(Contact room, String nick) {
        // Kicked and banned lines put the nick, a colon and a space before the status text. A nick
        // "guest" gives "guest: " followed by the kicked text.
        chatPanel.addPrefixedMessage(room, "GROUP", nick + ": " + MainController.getText(Strings.STATUS_KICKED));
    }

    public void occupantBanned(Contact room, String nick) {
        chatPanel.addPrefixedMessage(room, "GROUP", nick + ": " + MainController.getText(Strings.STATUS_BANNED));
    }

    /**
     * A moderator is announced as joined and then with its role.
     */
    public void moderatorJoined(Contact room, String nick) {
        // The role line reuses setRoleLabel with the nick and a literal " (moderator)" suffix, so
        // two GROUP lines are added.
        occupantJoined(room, nick);
        setRoleLabel(room, nick + " (moderator)");
    }

    /**
     * Gives the keys back to the chat screen (or takes them away) and shows it again.
     */
    public void setActive(boolean active) {
        // Only activation repaints. Deactivation just clears the flag.
        super.inputEnabled = active;
        if (active) {
            resetAndRepaint();
        }
    }

    /**
     * Lays the conversations out again with the current fonts; initLayout must run first.
     */
    public void reset() {
        // Without a panel only the repaint happens.
        if (chatPanel != null) {
            chatPanel.initLayout(this);
        }
        resetAndRepaint();
    }
}
