/*
 * Runs one form screen whose mode picks the items buildItems adds, the soft key labels it sets,
 * and what onFire, onLeftSoftKey and onRightSoftKey do. The modes cover answering a contact
 * request, adding a contact by network and address, editing an alias, picking contacts from a
 * SelectList for sending, resending, group actions and media, and inviting phone numbers in a
 * chosen language. Key handlers either act through app and its session or switch mode and rebuild.
 * Picked rows map back to contacts by list index through selectableContacts or contacts. The
 * static protocol and remoteServices are shared by every instance.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One form whose content and actions depend on mode. buildItems builds it, the key callbacks
 * act on it, and mode changes are followed by updateTypeAheadBar, updateShowHint and resetAndRepaint.
 */
public class AccountFormScreen extends ChatView implements Callback,  StatusListener, NetworkListener {
	/**
	 * Values held in mode, on which every switch here branches. A value matching none of them
	 * builds no items and makes the key handlers do nothing, while the dialog callbacks fall to
	 * goBack.
	 */
	private static final int MODE_AUTH_REQUEST                = 1;
	private static final int MODE_SELECT_NETWORK              = 2;
	private static final int MODE_ENTER_ADDRESS               = 3;
	private static final int MODE_EDIT_CONTACT                = 4;
	private static final int MODE_SEND_CONTACTS               = 5;
	private static final int MODE_RESEND_REQUESTS             = 6;
	private static final int MODE_PICK_FOR_GROUP_MESSAGE      = 7;
	private static final int MODE_PICK_FOR_GROUP_CHAT         = 8;
	private static final int MODE_PICK_FOR_GROUP_CALL         = 9;
	private static final int MODE_VIEW_PARTICIPANTS           = 10;
	private static final int MODE_ADD_TO_CURRENT_CHAT         = 11;
	private static final int MODE_NUMBER_INVITE               = 12;
	private static final int MODE_NUMBER_INVITE_LANGUAGE      = 13;
	private static final int MODE_NUMBER_LIST_INVITE          = 14;
	private static final int MODE_NUMBER_LIST_INVITE_LANGUAGE = 15;
	private static final int MODE_PICK_FOR_FILE               = 17;
	private static final int MODE_PICK_FOR_PHOTO              = 18;
	private static final int MODE_PICK_FOR_VOICE              = 19;

	/**
	 * These are static, so they outlive this screen and are shared by every instance. They are set
	 * while building MODE_ENTER_ADDRESS and read later by onLeftSoftKey, isKnownProtocol and the
	 * soft key labels, which all need protocol to be non-null.
	 */
	private static Vector remoteServices;
	private static String protocol;

	/**
	 * buildItems creates these only in the modes that show them and otherwise leaves them as they
	 * were. onLeftSoftKey reads aliasInput in MODE_EDIT_CONTACT and addressInput in
	 * MODE_ENTER_ADDRESS, and the number and name fields are tested for null in the blank checks.
	 */
	private InputField aliasInput;
	private InputField addressInput;
	private InputField numberInput;
	private InputField nameInput;

	/**
	 * onLeftSoftKey calls isChecked on homeNetworkItem and gtalkItem with no null test, so
	 * MODE_ENTER_ADDRESS relies on an earlier MODE_SELECT_NETWORK build on this instance.
	 */
	private CheckBox homeNetworkItem;
	private CheckBox liveItem;
	private CheckBox aimItem;
	private CheckBox skypeItem;
	private CheckBox yahooItem;
	private CheckBox gtalkItem;
	private CheckBox icqItem;
	private CheckBox myspaceItem;
	private CheckBox facebookItem;
	private CheckBox studivzItem;
	private CheckBox schuelervzItem;
	private CheckBox gadugaduItem;
	private CheckBox hyvesItem;
	private CheckBox giovaniItem;
	private CheckBox mailruItem;
	private CheckBox sonicoItem;
	private CheckBox xmppItem;
	/**
	 * contactList holds the contact picker and languageList the language picker. onStart, onStop,
	 * onTypedText, getContentHeight and getScrollOffset touch contactList only when it is
	 * non-null.
	 */
	private SelectList contactList;
	private SelectList languageList;
	private CheckBox changeLanguageItem;
	/**
	 * requestOptionItem is created only when the requester's transport is "quabedor", and onFire
	 * tests it for null before reading it.
	 */
	private CheckBox requestOptionItem;

	/**
	 * Numbers for MODE_NUMBER_LIST_INVITE, taken from data on the first build only, so later
	 * builds keep the same array even if setData replaces data.
	 */
	private String[] phoneNumbers;
	/**
	 * Contacts given to the constructor. MODE_RESEND_REQUESTS, MODE_VIEW_PARTICIPANTS and
	 * MODE_ADD_TO_CURRENT_CHAT list them in array order, so selected flag i maps to contacts[i].
	 */
	private RosterContact[] contacts;
	/**
	 * Contacts behind the picker rows in the other list modes, filled per mode by buildItems.
	 * Element i is row i, which getCheckedContacts and onLeftSoftKey depend on.
	 */
	private Vector selectableContacts;
	private int mode;
	/**
	 * The language modes expect a Vector of String pairs here, and MODE_NUMBER_LIST_INVITE expects
	 * a String array of numbers.
	 */
	private Object data;
	/**
	 * Only MODE_AUTH_REQUEST uses it. When it is set, both soft keys report to
	 * onAuthRequestHandled with returnList.
	 */
	private MainController resultHandler;
	private RosterContact contact;
	/**
	 * Read only by the right soft key in MODE_AUTH_REQUEST, where true skips the request count
	 * check and goes straight to the main screen.
	 */
	private boolean directMode = false;
	/**
	 * langCode is sent with the invitations, and langName is shown beside the language label. Both
	 * start null, get a default in addLanguageItems and change when a language is picked in
	 * onFire.
	 */
	private String langCode;
	private String langName;
	/**
	 * The list a handled contact request returns to (showList); -1 means none was given.
	 */
	private int returnList = -1;
	/**
	 * The typed number and name are stored before the language list opens, so the invite form
	 * rebuilt afterwards shows them instead of the defaults.
	 */
	private String savedNumber;
	private String savedName;
	/**
	 * This is false on every MODE_SEND_CONTACTS build and true only once contacts were sent. It
	 * decides whether onDialogOk, onDialogCancel and onDialogTimeout show the main screen or only
	 * close this one.
	 */
	private boolean contactsSent;

	public boolean handleKey(int keyCode, int action) {
		return false;
	}

	public int getMode() {
		return mode;
	}


	/**
	 * Leaves contacts null and directMode false.
	 */
	public AccountFormScreen(int mode, RosterContact contact, MainController resultHandler) {
		this(mode, contact, null, resultHandler);
	}
	
	public AccountFormScreen(int mode, RosterContact contact, MainController resultHandler, boolean directMode) {
		this(mode, contact, null, resultHandler, directMode);
	}

	public AccountFormScreen(int mode, RosterContact contact, RosterContact[] contacts, MainController resultHandler) {
		this(mode, contact, contacts, resultHandler, false);
	}
	
	/**
	 * updateTypeAheadBar has already run for this mode when returnList is set. returnList only affects
	 * where MODE_AUTH_REQUEST navigates.
	 */
	public AccountFormScreen(int mode, RosterContact contact, MainController resultHandler, int returnList) {
		this(mode, contact, resultHandler);
		this.returnList = returnList;
	}

	/**
	 * mode must be set before updateTypeAheadBar and updateShowHint, because both switch on it.
	 */
	public AccountFormScreen(int mode, RosterContact contact, RosterContact[] contacts,
							 MainController resultHandler, boolean directMode) {
		this.mode = mode;
		this.contact = contact;
		this.contacts = contacts;
		this.resultHandler = resultHandler;
		this.directMode = directMode;
		// In a list mode this creates the bar whose getTopY onStart and onStop use to resize the
		// picker.
		updateTypeAheadBar();
		updateShowHint();
	}



	/**
	 * Leaves contact, contacts and resultHandler null. The builds of the language modes and
	 * MODE_NUMBER_LIST_INVITE read data instead of contact.
	 */
	public AccountFormScreen(int type, Object data) {
		this.mode = type;
		this.data = data;
		updateTypeAheadBar();
		updateShowHint();
	}

	/**
	 * Only stores the mode. The bar, hint and items stay as they were until updateTypeAheadBar,
	 * updateShowHint and a rebuild run.
	 */
	public void setMode( int newMode ) {
		mode = newMode;
	}

	/**
	 * A new value here does not change phoneNumbers once MODE_NUMBER_LIST_INVITE was built. The
	 * language modes read it on each build and again in onFire.
	 */
	public void setData( Object data ) {
		this.data = data;
	}

	/**
	 * These interface callbacks are empty, so failures, picks, snapshots, phonebook reads,
	 * recordings and connection changes have no effect on this screen.
	 */
	public void onFailure(Exception exception, boolean fatal) {
	}

	public void onFilePicked(int mode, BoshSession entry) {
	}

	public void onDialogChanged(MenuCommand command) {
	}

	public void onSnapshot(byte[] data) {
	}

	public void paintOverlay(Graphics g) {
	}

	public void onPhonebookRead(XmppConnection[] entries) {
	}

	public void onRecorded(byte[] data, long duration) {
	}

	public void onConnected() {
	}

	public void onDisconnected() {
	}

	/**
	 * Determines whether the current form is for a protocol that takes a typed address.
	 *
	 * @return true if the current protocol is one of them, false otherwise
	 */
	private boolean isKnownProtocol() {
		// Only these seven names pass. skype, facebook and the other networks give false, so a
		// configured one of them still gets the not-supported text in buildItems and no left
		// label.
		return (protocol.equals("yahoo") || protocol.equals("live") || protocol.equals("gtalk")
				|| protocol.equals("icq") || protocol.equals("aim") || protocol.equals("myspace") || protocol.equals("xmpp"));
	}

	/**
	 * This gives the default showHint for the mode. buildItems may override it afterwards, so
	 * it runs before resetAndRepaint.
	 */
	private void updateShowHint() {
		// MODE_AUTH_REQUEST starts without the hint, and buildItems turns it on only when it adds
		// the profile option box.
		switch (mode) {
			case MODE_AUTH_REQUEST:
			case MODE_VIEW_PARTICIPANTS: showHint = false; break;
			default: showHint = true;
		}
	}


	/**
	 * This closes the screen first and acts only in MODE_PICK_FOR_FILE. contactList is still held
	 * by this object, so the checked contacts remain readable. Scope 3 is passed on as true and
	 * every other scope as false.
	 */
	public void onList(int scope, Vector list) {
		app.goBack();
		if (mode == MODE_PICK_FOR_FILE) {
			app.showComposer(0, list, scope == 3, getCheckedContacts(), null, 0L);
		}
	}

	public void onError(Exception e) {
		// Only a SecurityException shows a message, the permission text. Every other exception is
		// ignored.
		if (e instanceof SecurityException) {
			app.showMessage(MainController.getText(TextId.PERMISSION_ERROR), false, false);
		}
	}

	public synchronized void onStop() {
		// onStop subtracts exactly what onStart adds, so listHeight returns to its value when the
		// calls alternate and getTopY gives the same number both times. Example: 200 with a top of
		// 20 becomes 220 on start and 200 again on stop.
		listHeight -= typeAheadBar.getTopY();
		if (contactList != null) {
			contactList.setHeight(listHeight);
		}
	}

	public synchronized void onStart() {
		// Besides growing the list by the bar's top offset, each start scrolls the picker back to
		// its first row.
		listHeight += typeAheadBar.getTopY();
		if (contactList != null) {
			contactList.setHeight(listHeight);
			contactList.setScrollOffset(0);
			contactList.resetAndRepaint();
		}
	}

	public synchronized void onTypedText(String typedText) {
		int highlightIndex;
		if (contactList != null) {
			String labels[] = contactList.getItems();
			// indexOfPrefix gives -1 when no label matches, and then the selection and the screen
			// stay unchanged. A match selects that row and repaints both the list and app.
			if (labels != null && ( highlightIndex = ChatView.indexOfPrefix(labels, typedText)) != -1) {
				contactList.setSelectedIndex(highlightIndex);
				contactList.resetAndRepaint();
				app.repaint();
			}
		}
	}

	public int getContentHeight() {
		// While a picker exists, the form reports the list's height and scroll position instead of
		// its own.
		if (contactList != null) {
			return contactList.getContentHeight();
		}
		return super.getContentHeight();
	}

	public int getScrollOffset() {
		if (contactList != null) {
			return contactList.getScrollOffset();
		}
		return super.getScrollOffset();
	}

	/**
	 * Enables the popup command handler for the list screens and disables it for all others.
	 */
	private void updateTypeAheadBar() {
		// Every call in a list mode creates a new enabled MenuCommand. Other modes only disable an
		// existing one. It is called again on every mode change before resetAndRepaint.
		switch (mode) {
			case MODE_SEND_CONTACTS:
			case MODE_RESEND_REQUESTS:
			case MODE_PICK_FOR_GROUP_MESSAGE:
			case MODE_PICK_FOR_GROUP_CHAT:
			case MODE_PICK_FOR_GROUP_CALL:
			case MODE_ADD_TO_CURRENT_CHAT:
			case MODE_PICK_FOR_FILE:
			case MODE_PICK_FOR_PHOTO:
			case MODE_PICK_FOR_VOICE:
				typeAheadBar = new MenuCommand( 1, itemFont, bottomBarHeight, this);
				typeAheadBar.setEnabled( true );
				break;
			default:
				// The null test covers a screen that never was in a list mode, where no bar was
				// created.
				if (typeAheadBar != null) {
					typeAheadBar.setEnabled( false );
				}
		}
	}

	public void onDialogOk( int event ) {
		// Only events 2 and 3 are acted on. Any other event leaves the screen as it is.
		if (event == 2 || event == 3) {
			switch (mode) {
				case MODE_SEND_CONTACTS:  // Go to the main screen once the contacts were sent.
					if (contactsSent) {
						app.showMainScreen();
					} else {
						app.goBack();
					}
					break;
				default:
					app.goBack();
			}
		}
	}

	public void onDialogCancel(int stage) {
		// The three media pickers stay on screen on cancel. Every other mode except
		// MODE_SEND_CONTACTS goes back.
		switch (mode) {
			case MODE_SEND_CONTACTS:
				if (!contactsSent) {
					app.goBack();
				} else {
					app.showMainScreen();
				}
				break;
			case MODE_PICK_FOR_FILE:
			case MODE_PICK_FOR_PHOTO:
			case MODE_PICK_FOR_VOICE: break;
			default:
				app.goBack();
		}
	}


	public void onDialogTimeout( int stage) {
		// Unlike onDialogCancel, a timeout also closes the media pickers, because only
		// MODE_SEND_CONTACTS has its own case here.
		switch (mode) {
			case MODE_SEND_CONTACTS:
				if (!contactsSent) {
					app.goBack();
				} else {
					app.showMainScreen();
				}
				break;
			default:
				app.goBack();
		}
	}

	private RosterContact[] getCheckedContacts() {
		// Sizes the array by the selected count and fills it in flag order from
		// selectableContacts. Example: flags true, false, true give two contacts, elements 0 and
		// 2. contactList and selectableContacts must come from the same build.
		boolean[] selectedFlags = contactList.getSelectedFlags();
		RosterContact[] selectedContacts = new RosterContact[contactList.getSelectedCount()];
		int index = 0;
		for (int i = 0; i < selectedFlags.length; i++) {
			if (selectedFlags[i]) {
				selectedContacts[index] = (RosterContact) selectableContacts.elementAt(i);
				index += 1;
			}
		}
		return selectedContacts;
	}

	/**
	 * Collects the contacts offered for selection.
	 *
	 * @param type 1 keeps the contacts that need attention, 0 and 2 keep the home network contacts
	 */
	private void loadContacts(int type) {
		// selectableContacts stays null when the sorted list is null or empty. It becomes an empty
		// Vector when contacts exist but none pass the filter, and buildItems still adds a picker
		// then. Type 0 passes true to getSortedContacts, while types 1 and 2 pass false.
		selectableContacts = null;
		Vector allContacts;

		allContacts = app.getSortedContacts(type == 0);
		if (allContacts != null && allContacts.size() > 0) {
			selectableContacts = new Vector();
			int total = allContacts.size();
			Enumeration all = allContacts.elements();
			RosterContact c;
			// Null elements are skipped. A type other than 0, 1 or 2 keeps nothing and leaves an
			// empty Vector.
			for (int i = 0; i < total; i++) {
				c = (RosterContact) all.nextElement();
				if (c != null) {
					if (type == 1 && c.needsAttention()) {
						selectableContacts.addElement(c);
					} else if ((type == 0 || type == 2) && c.isQuabedorOnline()) {
						selectableContacts.addElement(c);
					}
				}
			}
		}
	}

	private String describeClientType( BoshSession resource ) {
		// Only subscription 3 or 1 gets a real type, and any other gives the literal unknown. Kind
		// 2 or 7 is split by stage into mobile, desktop, web or generic, kind 3 is a gateway, and
		// every other kind gets the default text.
		if ( this.contact.subscription != 3 &&
			this.contact.subscription != 1 ) {
			return "unknown";
		}
		switch ( resource.kind ) {
			case 2: case 7:
				switch ( resource.stage ) {
					case 2: return MainController.getText(TextId.CLIENT_TYPE_MOBILE);
					case 3: return MainController.getText(TextId.CLIENT_TYPE_DESKTOP);
					case 4: return MainController.getText(TextId.CLIENT_TYPE_WEB);
					default: return MainController.getText(TextId.CLIENT_TYPE_GENERIC);
				}
			case 3: return MainController.getText(TextId.CLIENT_TYPE_GATEWAY);
		}
		return MainController.getText(TextId.CLIENT_TYPE_DEFAULT);
	}

	private String getContactTypeName() {
		// Starts from the default text and keeps it when the subscription is neither 3 nor 1 or
		// the display state is outside 0 to 5. States 0 to 5 map in order to default, generic,
		// mobile, desktop, web and gateway.
		String name = MainController.getText(TextId.CLIENT_TYPE_DEFAULT);
		if ( this.contact.subscription == 3 ||
			 this.contact.subscription == 1 ) {
			switch ( this.contact.getDisplayState()) {
				case 0: {
					name = MainController.getText(TextId.CLIENT_TYPE_DEFAULT);
					break;
				}
				case 1: {
					name = MainController.getText(TextId.CLIENT_TYPE_GENERIC);
					break;
				}
				case 2: {
					name = MainController.getText(TextId.CLIENT_TYPE_MOBILE);
					break;
				}
				case 3: {
					name = MainController.getText(TextId.CLIENT_TYPE_DESKTOP);
					break;
				}
				case 4: {
					name = MainController.getText(TextId.CLIENT_TYPE_WEB);
					break;
				}
				case 5: {
					name = MainController.getText(TextId.CLIENT_TYPE_GATEWAY);
					break;
				}
			}
		}
		return name;
	}

	private void addLanguageItems(String title) {
		// The default is chosen once per instance. After a pick from the language list, langCode
		// is non-null and this block is skipped, so the picked language survives the rebuild.
		// getAppUrl values fr, es, pt, de, it and nl map to three-letter codes, and any other
		// value gives eng and English.
		if ( langCode == null ) {
			String lang = Quabedor.getAppUrl();
			if ( lang.equals( "fr" ) ) {
				langCode = "fra";
				langName = "French";
			}
			else if ( lang.equals( "es" ) ) {
				langCode = "spa";
				langName = "Spanish";
			}
			else if ( lang.equals( "pt" ) ) {
				langCode = "por";
				langName = "Portuguese";
			}
			else if ( lang.equals( "de" ) ) {
				langCode = "deu";
				langName = "German";
			}
			else if ( lang.equals( "it" ) ) {
				langCode = "ita";
				langName = "Italian";
			}
			else if ( lang.equals( "nl" ) ) {
				langCode = "nld";
				langName = "Dutch";
			}
			else {
				langCode = "eng";
				langName = "English";
			}
		}
		// The text is title, then ": ", then langName. Example: a title T with German gives T:
		// German.
		addItem(new WrappedTextItem(0, 20,
				8, 4, 2, 2, this, title + ": " + langName, itemFont));
		// Its checked state is what onFire reads to open the language list.
		changeLanguageItem = new CheckBox(0, 20, 4, 0, 2, 2, this,
				Font.getFont(itemFont.getFace(), Font.STYLE_UNDERLINED, itemFont.getSize()), null, null, null, MainController.getText(TextId.CHANGE_LANGUAGE));
		changeLanguageItem.setLink(true);
		addItem(changeLanguageItem);
	}

    private void buildNameField() {
        nameInput = new InputField(0, 20, 4,
                4, 2, 2, this, itemFont, 0, 18, MainController.getText(TextId.SENDER_NAME_HINT),
                titleFont);
        // A name saved before the language list wins. Otherwise profileName is used, cut to its
        // first 18 characters, so a 20-character name loses its last two. A null profileName goes
        // to setText unchanged.
        if (savedName == null) {
            String name = app.profileName;
            if (name != null) {
                if (name.length() > 18) {
                    name = name.substring(0, 18);
                }
            }
            nameInput.setText(name);
        } else {
            nameInput.setText(savedName);
        }
        addItem( nameInput );
    }

	/**
	 * For MODE_AUTH_REQUEST a resultHandler takes precedence. Otherwise a non-direct screen goes
	 * to returnList, or to screen 8 when returnList is -1, but only while blocked items exist.
	 * Every other case goes to the main screen.
	 */
	public void onRightSoftKey() {
		switch (mode) {
			case MODE_AUTH_REQUEST:
				// Both presences are sent before any navigation, whichever path the method then
				// takes.
				app.getSession().sendPresence(8, contact.jid, "0", 0);
				app.getSession().sendPresence(6, contact.jid, "0", 0);

				// Either returns to its result handler if it has one, or to the specified screen
				// or to the main screen.
				if (resultHandler != null) {
					resultHandler.onAuthRequestHandled(1, returnList);
					return;
				}

				if (!directMode) {
					if (MainController.getAuthRequestCount() > 0) {
						if (returnList == -1) {
							app.showList( 8 );
						} else {
							app.showList( returnList );
						}
					} else {
						app.showMainScreen();
					}
					return;
				}

				app.showMainScreen();
				return;
			case MODE_SELECT_NETWORK:
				app.showMainScreen();
				return;
			case MODE_ENTER_ADDRESS:
				// Back from the address form returns to the network boxes. Only the bar is updated
				// because both of these modes get the same default hint. With no right label set,
				// the key does nothing.
				if (rightText != null) {
					mode = MODE_SELECT_NETWORK;
					updateTypeAheadBar();
					resetAndRepaint();
					return;
				}
				break;
			case MODE_EDIT_CONTACT:
				app.showMainScreen();
				return;
			case MODE_SEND_CONTACTS:
				app.showMainScreen();
				return;
			case MODE_RESEND_REQUESTS:
				app.showMainScreen();
				return;
			case MODE_PICK_FOR_GROUP_MESSAGE:
			case MODE_PICK_FOR_GROUP_CHAT:
			case MODE_PICK_FOR_GROUP_CALL:
				app.showMainScreen();
				return;
			// This mode closes the screen, while the other list modes show the main screen.
			case MODE_ADD_TO_CURRENT_CHAT: app.closeScreen(); return;
			case MODE_NUMBER_INVITE:
			case MODE_NUMBER_LIST_INVITE:
			case MODE_PICK_FOR_FILE:
			case MODE_PICK_FOR_PHOTO:
			case MODE_PICK_FOR_VOICE:
				app.showMainScreen();
				break;
			case MODE_NUMBER_INVITE_LANGUAGE:
				// Back from the language list returns to the invite form without touching
				// langCode, so the language shown before stays.
				mode = MODE_NUMBER_INVITE;
				updateTypeAheadBar();
				updateShowHint();
				resetAndRepaint();
				return;
			case MODE_NUMBER_LIST_INVITE_LANGUAGE:
				mode = MODE_NUMBER_LIST_INVITE;
				updateTypeAheadBar();
				updateShowHint();
				resetAndRepaint();
				return;
		}
	}

	public void onFire() {
		switch (mode) {
			case MODE_AUTH_REQUEST:
				// The profile opens only when the box exists, is checked, and the transport is
				// "quabedor".
				if (requestOptionItem != null && requestOptionItem.isChecked() && contact.transport.equals("quabedor")) {
					app.openContact(contact.jid, 3);
				}
				break;
			case MODE_SELECT_NETWORK:
				// The network check boxes are fields, so their checked state survives the rebuild
				// and is read by buildItems.
				mode = MODE_ENTER_ADDRESS;
				updateTypeAheadBar();
				updateShowHint();
				resetAndRepaint();
				return;
			case MODE_NUMBER_INVITE:
			case MODE_NUMBER_LIST_INVITE:
				// Without the box checked, the fire key does nothing in the invite forms.
				if (changeLanguageItem != null && changeLanguageItem.isChecked()) {
					// Keep the typed values while the language list is shown.
					if (numberInput != null && numberInput.getText() != null) {
						savedNumber = numberInput.getText();
					}
					if (nameInput != null && nameInput.getText() != null) {
						savedName = nameInput.getText();
					}
					// The loading dialog is shown and app is set as stanza listener before
					// requestLanguages is sent with the current mode.
					app.showDialog(1, null, null, MainController.getText(TextId.LOADING_LANGUAGES), this, null);
					app.getSession().setStanzaListener(app);
					app.getSession().requestLanguages(mode);
					return;
				}
				break;
			case MODE_NUMBER_INVITE_LANGUAGE:
			case MODE_NUMBER_LIST_INVITE_LANGUAGE:
				Vector langs = (Vector) data;
				// An empty or missing language Vector, or no languageList, keeps the previous
				// langCode and langName.
				if (langs != null && langs.size() > 0) {
					if (languageList != null) {
						int index = languageList.getActiveIndex();
						String[] lang = (String[]) langs.elementAt(index);
						langCode = lang[0];
						langName = lang[1];
					}
				}
				// Each language mode returns to its own invite form, whose rebuild then reads
				// savedNumber and savedName.
				if (mode == MODE_NUMBER_INVITE_LANGUAGE) {
					mode = MODE_NUMBER_INVITE;
				} else if (mode == MODE_NUMBER_LIST_INVITE_LANGUAGE) {
					mode = MODE_NUMBER_LIST_INVITE;
				}
				updateShowHint();
				updateTypeAheadBar();
				resetAndRepaint();
				return;
		} // end switch
	} // end onFire

	public void onLeftSoftKey() {
		switch (mode) {
			case MODE_AUTH_REQUEST:
				// The three calls run in this order. With no resultHandler the method returns
				// after them without navigating.
				app.getSession().sendPresence(7, contact.jid, "0", 0);
				app.getSession().updateRosterItem(contact.jid, null, 0, null);
				app.getSession().sendPresence(5, contact.jid, "0", 0);

				if (resultHandler != null) {
					resultHandler.onAuthRequestHandled(1, returnList);
					return;
				} else {
					return;
				}
			case MODE_ENTER_ADDRESS:
				// This is the same test as the Set up label in buildItems. An unconfigured network
				// other than "quabedor" and "gtalk" calls showInfo with 25 and the protocol.
				// Because this check comes first, addressInput, which such a build never creates,
				// is not read.
				if (!protocol.equals("quabedor") && !protocol.equals("gtalk") &&
						(remoteServices == null || remoteServices.indexOf(protocol) == -1)) {
					app.showInfo(25, protocol);
					return;
				}
				// A blank address focuses the field and shows a dialog. trim makes an entry of
				// only spaces count as blank.
				if (addressInput.getText().trim().length() == 0) {
					selectItem(addressInput);
					app.showDialog(3, null, MainController.getText(TextId.ADDRESS_EMPTY), this);
					return;
				}
				String jid = null;

				// For the home network, only the part before the first @ is kept and the server
				// domain is appended. Example: ab@x becomes ab@D, where D is getDomain().
				if ( this.homeNetworkItem.isChecked()) {
					String jabberId = addressInput.getText().trim();
					int delimPos = jabberId.indexOf("@");
					if (delimPos != -1) {
						jabberId = jabberId.substring(0, delimPos);
					}
					jid = jabberId + "@" + MainController.getDomain();
				} else if ((gtalkItem.isChecked() && addressInput.getText().indexOf("@") == -1)) {
					selectItem(addressInput);
					app.showDialog(3, null, MainController.getText(TextId.ADDRESS_DOMAIN_REQUIRED), this);
					return;
				}
				// Other networks use the trimmed text as typed.
				if (jid == null) {
					jid = addressInput.getText().trim();
				}
				// The check runs on the jid before any gateway rewrite, so the rewritten form is
				// not checked again.
				if (!ChatView.isUrlSafe(jid)) {
					selectItem(addressInput);
					app.showDialog(3, null, MainController.getText(TextId.ADDRESS_INVALID), this);
					return;
				}
				// Addresses of other networks go through the gateway on the server domain.
				boolean rewrite = !protocol.equals("quabedor") && (!protocol.equals("gtalk") || (remoteServices != null && remoteServices.indexOf("gtalk") != -1));
				if (rewrite) {
					jid = jid.replace('@', '%');
					jid = jid + "@" + protocol + "." + MainController.getDomain();
				}
				// The duplicate test uses the final, possibly rewritten jid, so a contact already
				// added through the gateway is found too. matchesJid decides the match.
				RosterContact[] allContacts = app.getContacts();
				for (int i = 0; i < allContacts.length; i++) {
					if (allContacts[i].matchesJid(jid)) {
						String nickname = allContacts[i].getDisplayName();
						app.showDialog(3, null, MainController.getText(TextId.CONTACT_EXISTS, nickname), this);
						return;
					}
				}
				// The presence is sent and the main screen shown only after every check above
				// passes.
				app.getSession().sendPresence(5, jid, null, 0);
				app.showMainScreen();
				return;
			case MODE_EDIT_CONTACT:
				// There are three outcomes. Cleared input with an existing alias removes it.
				// Non-empty input that differs from the alias sets it. Anything else, such as the
				// same text or empty input with no alias, sends nothing. Each change updates the
				// roster item through the session, then the local contact, then app.
				String currentAlias = contact.getAlias();
				if (aliasInput.getText().length() == 0 && currentAlias != null) {
					app.getSession().updateRosterItem(contact.jid, null, 0, contact.groups);
					contact.setAlias(null);
					app.updateContact(contact);
				} else if (aliasInput.getText().length() > 0 && (currentAlias == null || !currentAlias.equals(aliasInput.getText()))) {
					app.getSession().updateRosterItem(contact.jid, aliasInput.getText(), 0, contact.groups);
					contact.setAlias(aliasInput.getText());
					app.updateContact(contact);
				}
				app.showMainScreen();
				return;
			// The flags index selectableContacts after its filtering in buildItems. contactsSent
			// is set before the dialog, so the callbacks that follow go to the main screen instead
			// of just closing.
			case MODE_SEND_CONTACTS:
				int checkedCount = contactList.getSelectedCount();
				if (checkedCount == 0) {
					app.showDialog(2, null, MainController.getText(TextId.NOTHING_SELECTED), this);
					return;
				}
				boolean[] selectedFlags = contactList.getSelectedFlags();
				RosterContact[] checkedContacts = new RosterContact[checkedCount];
				int index = 0;
				for (int i = 0; i < selectedFlags.length; i++) {
					if (selectedFlags[i]) {
						checkedContacts[index] = (RosterContact) selectableContacts.elementAt(i);
						index += 1;
					}
				}
				app.getSession().sendContacts(checkedContacts, contact);
				contactsSent = true;
				app.showDialog(2, null, MainController.getText(TextId.CONTACTS_SENT), this);
				return;
			case MODE_RESEND_REQUESTS:
				// contacts[i] is indexed by flag position because this list was built from
				// contacts in array order. Each selected contact gets a roster update and a
				// presence before the main screen shows.
				if (contactList.getSelectedCount() == 0) {
					app.showDialog(2, null, MainController.getText(TextId.NOTHING_SELECTED), this);
					return;
				}
				boolean[] selected = contactList.getSelectedFlags();
				for (int i = 0; i < selected.length; i++) {
					if (selected[i]) {
						app.getSession().updateRosterItem(contacts[i].jid, null, 0, contacts[i].groups);
						app.getSession().sendPresence(5, contacts[i].jid, "0", 0);
					}
				}
				app.showMainScreen();
				return;
			case MODE_PICK_FOR_GROUP_MESSAGE:
			case MODE_PICK_FOR_GROUP_CHAT:
			case MODE_PICK_FOR_GROUP_CALL:
				if (selectableContacts == null || selectableContacts.size() <= 0) {
					break; // We do not proceed since there is no active list.
				}
				int selectedAmount = contactList.getSelectedCount();
				if (selectedAmount == 0) { // Check that at least one option is selected.
					app.showDialog(3, null, MainController.getText(TextId.NOTHING_SELECTED), this);
					return;
				}

				// Limit the number of invited contacts.
				if (mode == MODE_PICK_FOR_GROUP_CALL) {
					// The upper limit is maxRecipients minus one. Example: maxRecipients 5
					// allows at most 4 selected contacts, and 5 shows TOO_MANY_SELECTED with "4".
					int maxInvites = app.getSettings().maxRecipients - 1;
					if (selectedAmount > maxInvites) {
						String limitText = String.valueOf(maxInvites);
						app.showDialog(3, null, MainController.getText(TextId.TOO_MANY_SELECTED, limitText), this);
						return;
					}
				}

				boolean[] checked = contactList.getSelectedFlags();
				// The group gets the NEW_CHAT_NAME text and every checked contact, in row order.
				ContactGroup newGroup = new ContactGroup(MainController.getText(TextId.NEW_CHAT_NAME));
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						newGroup.addEntry((RosterContact) selectableContacts.elementAt(i));
					}
				}
				app.showMainScreen(); // the message, chat or call goes back to the contacts, not here
				if (mode == MODE_PICK_FOR_GROUP_MESSAGE) {
					app.getSession().messageGroup(newGroup);
				}
				else if (mode == MODE_PICK_FOR_GROUP_CHAT) {
					app.getSession().startGroupChat(newGroup);
				}
				else if (mode == MODE_PICK_FOR_GROUP_CALL) {
					app.getSession().startGroupCall(newGroup, null, false);
				}
				break;
			// The participant view only closes the screen from its left key.
			case MODE_VIEW_PARTICIPANTS: app.closeScreen(); return;
			case MODE_ADD_TO_CURRENT_CHAT:
				if (contactList.getSelectedCount() == 0) {
					app.showDialog(2, null, MainController.getText(TextId.NOTHING_SELECTED), this);
					return;
				}
				int chatIndex = 0;
				// The current chat is cast to ContactGroup because its id names the chat to invite
				// into. participants gets the jids of the selected rows in order.
				ContactGroup chat = ( ContactGroup ) app.getChatScreen().getCurrentChat();
				String[] participants = new String[contactList.getSelectedCount()];
				boolean[] flags = contactList.getSelectedFlags();
				for ( int i = 0; i < flags.length; i++ ) {
					if (flags[ i ] ) {
						participants[ chatIndex ] = contacts[i].jid;
						chatIndex += 1;
					}
				}
				app.getSession().inviteToChat(chat.id, participants);
				app.closeScreen();
				return;
			case MODE_NUMBER_INVITE:
				// The number is checked before the name, so when both are blank only the number
				// message shows.
				if (numberInput != null && ChatView.isBlank(numberInput.getText())) {
					app.showMessage(MainController.getText(TextId.NUMBER_EMPTY), true, false);
					return;
				}
				if (nameInput != null && ChatView.isBlank(nameInput.getText())) {
					app.showMessage(MainController.getText(TextId.NAME_EMPTY), true, false);
					return;
				}

				// The main screen is shown first and the progress dialog on top of it, and app
				// becomes the stanza listener before sendInvitations. Both values are trimmed, and
				// langCode was set by addLanguageItems during the build.
				app.showMainScreen();
				app.showDialog(1, null, null, MainController.getText(TextId.SENDING_INVITES), this, null);
                app.getSession().setStanzaListener( app );
				app.getSession().sendInvitations(new String[]{numberInput.getText().trim()}, nameInput.getText().trim(), langCode);
				return;
			case MODE_NUMBER_LIST_INVITE:
				if (nameInput != null && ChatView.isBlank(nameInput.getText())) {
					app.showMessage(MainController.getText(TextId.NAME_EMPTY), true, false);
					return;
				}
				// A name is required, but the numbers are sent as taken from data, with no check
				// per number.
				app.showMainScreen();
				app.showDialog(1, null, null, MainController.getText(TextId.SENDING_INVITES), this, null);
                app.getSession().setStanzaListener( app );
				app.getSession().sendInvitations(phoneNumbers, nameInput.getText().trim(), langCode);
				return;

			case MODE_PICK_FOR_FILE:
				// With a selection, a file listing starts with this screen as callback and the
				// screen stays. onList, which acts only in this mode, later reads the same checked
				// contacts.
				if (contactList.getSelectedCount() != 0) {

					Account loader = new Account(this);
					loader.listRoots();
					break;
				}
				app.showDialog(2, null, MainController.getText(TextId.NOTHING_SELECTED), this);
				return;

			case MODE_PICK_FOR_PHOTO:
				if (contactList.getSelectedCount() == 0) {
					app.showDialog(2, null, MainController.getText(TextId.NOTHING_SELECTED), this);
					return;
				}
				// The photo picker opens the composer at once with the checked contacts.
				app.showComposer(30, null, false,
									 getCheckedContacts(), null, 0L);
				break;
			case MODE_PICK_FOR_VOICE:
				if (contactList.getSelectedCount() == 0) {
					app.showDialog(2, null, MainController.getText(TextId.NOTHING_SELECTED), this);
					return;
				}
				app.startVoiceMessageTo(getCheckedContacts());
				break;
		}
	} // end onLeftSoftKey

	/**
	 * Adds the items for the current mode, then sets the soft key labels in a second switch, so
	 * the labels can depend on state the first switch left, such as protocol, remoteServices and
	 * selectableContacts. It reads fields set by earlier builds and key handlers, so the order in
	 * which modes are built matters.
	 */
	public void buildItems() {
		Image icon;
		switch (mode) {
			case MODE_AUTH_REQUEST:
			{
				setHeaderText( ChatView.truncateToWidth(titleFont, width,MainController.getText(TextId.TITLE_AUTH_REQUEST) ));
				// The requester's jid is shown in the title font above the request text.
				WrappedTextItem jidField = new WrappedTextItem( 0, 20,
						4, 0,2, 2, this, contact.jid, titleFont );
				addItem( jidField );

				String text = MainController.getText(TextId.AUTH_REQUEST_TEXT);
				WrappedTextItem requestText =
					new WrappedTextItem(0, 20,
										4, 0,
										2, 2, this, text, itemFont);
				addItem(requestText);

				// Only a "quabedor" requester gets the profile link. Only then is the hint turned
				// on, overriding the false set by updateShowHint.
				if ( contact.transport.equals( "quabedor" )) {
					requestOptionItem = new CheckBox( 0, 20, 6,
						0, 4, 2, this,
						Font.getFont( itemFont.getFace(), Font.STYLE_UNDERLINED, itemFont.getSize()), null,
						null, null, MainController.getText(TextId.VIEW_PROFILE_OPTION));
					requestOptionItem.setLink(true);
					addItem(requestOptionItem);
					showHint = true;
				}
				break;
			}
			case MODE_SELECT_NETWORK:
			{
				setHeaderText( ChatView.truncateToWidth(titleFont, width,MainController.getText(TextId.TITLE_ADD_CONTACT)));
				// The home network and gtalkItem boxes are always offered. Every other box is
				// created only when hasService accepts it, so unoffered boxes stay null and
				// later code tests them for null first.
				homeNetworkItem = new CheckBox( 0, 20,
									4,
									0, 2, 2,
									this, itemFont,
									app.getUiHelper().loadImage("nimbuzzonline"),
									null, null, MainController.getText(TextId.HOME_NETWORK_NAME));
				addItem(homeNetworkItem);
				if (app.hasService("live")) {
					icon = app.getUiHelper().loadImage("msnonline");
					liveItem = new CheckBox(0, 20, 0,
						0, 2, 2, this, itemFont, icon,
						null, null, RosterContact.getNetworkLabel("live"));
					addItem(liveItem);
				}
				if (app.hasService("skype")) {
					icon = app.getUiHelper().loadImage("skypeonline");
					skypeItem = new CheckBox(0, 20, 0,
						0, 2, 2, this, itemFont, icon,
						null, null, RosterContact.getNetworkLabel("skype"));
					addItem(skypeItem);
				}
				if (app.hasService("yahoo")) {
					icon = app.getUiHelper().loadImage("yahooonline");
					yahooItem = new CheckBox(0, 20, 0,
						0, 2, 2, this, itemFont, icon,
						null, null, RosterContact.getNetworkLabel("yahoo"));
					addItem(yahooItem);
				}
				if (app.hasService("facebook")) {
					icon = app.getUiHelper().loadImage("facebookonline");
					facebookItem = new CheckBox(0, 20, 0,
						0, 2, 2, this, itemFont, icon,
						null, null, RosterContact.getNetworkLabel("facebook"));
					addItem(facebookItem);
				}
				icon = app.getUiHelper().loadImage("gtalkonline");
				gtalkItem = new CheckBox(0, 20, 0,
					0, 2, 2, this, itemFont, icon,
					null, null, RosterContact.getNetworkLabel("gtalk"));
				addItem(gtalkItem);
				if (app.hasService("aim")) {
					icon = app.getUiHelper().loadImage("aimonline");
					aimItem = new CheckBox(0, 20, 0,
						0, 2, 2, this, itemFont, icon,
						null, null, RosterContact.getNetworkLabel("aim"));
					addItem(aimItem);
				}
				if (app.hasService("myspace")) {
					icon = app.getUiHelper().loadImage("myspaceonline");
					myspaceItem = new CheckBox(0, 20, 0,
											   0, 2, 2, this, itemFont,	icon,
											   null, null, RosterContact.getNetworkLabel("myspace"));
					addItem(myspaceItem);
				}
				if (app.hasService("icq")) {
					icon = app.getUiHelper().loadImage("icqonline");
					icqItem = new CheckBox(0, 20, 0,
									   0, 2, 2, this, itemFont,
									   icon, null, null, RosterContact.getNetworkLabel("icq"));
					addItem(icqItem);
				}

				if (app.hasService("giovani")) {
					icon = app.getUiHelper().loadImage("giovanionline");
					giovaniItem = new CheckBox(0, 20, 0,
											   0, 2, 2, this, itemFont,
											   icon, null, null, RosterContact.getNetworkLabel("giovani"));
					addItem(giovaniItem);
				}

				if (app.hasService("mailru")) {
					icon = app.getUiHelper().loadImage("mailruonline");
					mailruItem = new CheckBox(0, 20, 0,
											  0, 2, 2, this, itemFont,
											  icon, null, null, RosterContact.getNetworkLabel("mailru"));
					addItem(mailruItem);
				}

				if (app.hasService("sonico")) {
					icon = app.getUiHelper().loadImage("sonicoonline");
					sonicoItem = new CheckBox(0, 20, 0,
											  0, 2, 2, this, itemFont,
											  icon, null, null, RosterContact.getNetworkLabel("sonico"));
					addItem(sonicoItem);
				}

				if (app.hasService("studivz")) {
					icon = app.getUiHelper().loadImage("studivzonline");
					studivzItem = new CheckBox(0, 20, 0,
											   0, 2, 2, this, itemFont,
											   icon, null, null, RosterContact.getNetworkLabel("studivz"));
					addItem(studivzItem);
				}

				if (app.hasService("schuelervz")) {
					icon = app.getUiHelper().loadImage("schuelervzonline");
					schuelervzItem = new CheckBox(0, 20, 0,
											   0, 2, 2, this, itemFont,
											   icon, null, null, RosterContact.getNetworkLabel("schuelervz"));
					addItem(schuelervzItem);
				}

				if (app.hasService("gadugadu")) {
					icon = app.getUiHelper().loadImage("gadugaduonline");
					gadugaduItem = new CheckBox(0, 20, 0,
											0, 2, 2, this, itemFont,
											icon, null, null, RosterContact.getNetworkLabel("gadugadu"));
					addItem(gadugaduItem);
				}

				if (app.hasService("hyves")) {
					icon = app.getUiHelper().loadImage("hyvesonline");
					hyvesItem = new CheckBox(0, 20, 0,
											 0, 2, 2, this, itemFont,
											 icon, null, null, RosterContact.getNetworkLabel("hyves"));
					addItem(hyvesItem);
				}

				if (app.hasService("xmpp")) {
					icon = app.getUiHelper().loadImage("xmpponline");
					xmppItem = new CheckBox(0, 20, 0,
											0, 2, 2, this, itemFont,
											icon, null, null, RosterContact.getNetworkLabel("xmpp"));
					addItem(xmppItem);
				}
				break;
			}
			case MODE_ENTER_ADDRESS:
			{
				String protocolIcon = "";
				setHeaderText( ChatView.truncateToWidth(titleFont, width,MainController.getText(TextId.TITLE_ADD_CONTACT)));
				String component = null;
				// When several boxes are checked, the first in this order wins, and this order
				// differs from the display order. With none checked, protocol keeps the value it
				// held before.
				if (homeNetworkItem != null && homeNetworkItem.isChecked()) {
					protocolIcon = "quabedor";
					protocol = "quabedor";
				} else if (aimItem != null && aimItem.isChecked()) {
					protocolIcon = "aim";
					protocol = "aim";
				} else if (gtalkItem != null && gtalkItem.isChecked()) {
					protocol = "gtalk";
					protocolIcon = "gtalk";
				} else if (icqItem != null && icqItem.isChecked()) {
					protocol = "icq";
					protocolIcon = "icq";
				} else if (liveItem != null && liveItem.isChecked()) {
					// This is the one network whose icon name differs from its protocol name. In
					// every other branch the two strings are equal.
					protocolIcon = "msn";
					protocol = "live";
				} else if (skypeItem != null && skypeItem.isChecked()) {
					protocolIcon = "skype";
					protocol = "skype";
				} else if (yahooItem != null && yahooItem.isChecked()) {
					protocol = "yahoo";
					protocolIcon = "yahoo";
				} else if (xmppItem != null && xmppItem.isChecked()) {
					protocolIcon = "xmpp";
					protocol = "xmpp";
				} else if (myspaceItem != null && myspaceItem.isChecked()) {
					protocolIcon = "myspace";
					protocol = "myspace";
				} else if (facebookItem != null && facebookItem.isChecked()) {
					protocol = "facebook";
					protocolIcon = "facebook";
				} else if (studivzItem != null && studivzItem.isChecked()) {
					protocolIcon = "studivz";
					protocol = "studivz";
				} else if (schuelervzItem != null && schuelervzItem.isChecked()) {
					protocol = "schuelervz";
					protocolIcon = "schuelervz";
				} else if (gadugaduItem != null && gadugaduItem.isChecked()) {
					protocolIcon = "gadugadu";
					protocol = "gadugadu";
				} else if (hyvesItem != null && hyvesItem.isChecked()) {
					protocol = "hyves";
					protocolIcon = "hyves";
				} else if (giovaniItem != null && giovaniItem.isChecked()) {
					protocol = "giovani";
					protocolIcon = "giovani";
				} else if (mailruItem != null && mailruItem.isChecked()) {
					protocolIcon = "mailru";
					protocol = "mailru";
				} else if (sonicoItem != null && sonicoItem.isChecked()) {
					protocol = "sonico";
					protocolIcon = "sonico";
				}

				String protocolName = RosterContact.getNetworkLabel(protocol);
				// Appending online to the icon name gives the same image names loaded for the
				// boxes. Example: yahoo gives yahooonline.
				Image protocolImage = app.getUiHelper().loadImage(protocolIcon + "online");
				// remoteServices is refreshed on every build of this mode. onLeftSoftKey reads the
				// same list to decide on setup and on rewriting.
				remoteServices = app.getTransports();
				addItem(new ImageLabel(2, 20, 4, 0, 0, 0,
									   this, protocolImage, protocolName, titleFont));
				// The home network and gtalkItem always get an address field. Any other network
				// gets a field only when remoteServices lists it and isKnownProtocol accepts it.
				// Otherwise only a message is shown, and onLeftSoftKey must not be reached with a
				// missing addressInput.
				if (protocol.equals("quabedor") || protocol.equals("gtalk")) {
					// Only the home network gets the domain note, so component stays null for
					// "gtalk".
					if (homeNetworkItem.isChecked()) {
						component = MainController.getDomain();
					}
					addItem(new WrappedTextItem(0, 20, 4, 0,2, 2, this,
							MainController.getText(TextId.ENTER_ADDRESS_FOR, protocolName), itemFont));
					String warning = null;
					if (protocol.equals("gtalk")) {
						warning = MainController.getText(TextId.GTALK_ADDRESS_NOTE);
					}
					if (warning != null) {
						addItem(new WrappedTextItem(0, 20, 0, 0, 2, 2, this, warning, itemFont));
					}
					addressInput = new InputField(0, 20, 4, 0, 2, 2, this,
								itemFont, 0, 50, MainController.getText(TextId.ADDRESS_HINT), titleFont);
					addItem(addressInput);
					if (component != null) {
						addItem(new WrappedTextItem(0, 20, 8, 0, 2, 2, this,
													MainController.getText(TextId.ADDRESS_DOMAIN_NOTE, component), itemFont));
					}
				}
				else if (remoteServices == null || remoteServices.indexOf(protocol) == -1) {
					addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this,
							MainController.getText(TextId.NETWORK_NOT_CONFIGURED, protocolName), itemFont));
				}
				else if (!isKnownProtocol()) {
					addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this,
												MainController.getText(TextId.NETWORK_NOT_SUPPORTED, protocolName), itemFont));
				} else {
					addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this,
							MainController.getText(TextId.ENTER_ADDRESS_FOR, protocolName), itemFont));
					addressInput = new InputField(0, 20, 4, 0, 2, 2, this,
								itemFont, 0, 50, MainController.getText(TextId.ADDRESS_HINT), titleFont);
					addItem(addressInput);
				}

				break;
			} // end case 3
			case MODE_EDIT_CONTACT:
			{
				setHeaderText( ChatView.truncateToWidth(titleFont, width,MainController.getText(TextId.TITLE_EDIT_CONTACT)));
				// A null contact builds only the header.
				if (contact != null)  {
					Vector entries = contact.getResources();
					String type;
					// Subscription 3, 1 and 2 map to the both, to and from texts, and any other
					// value shows none.
					if (contact.subscription == 3) {
						type = MainController.getText(TextId.SUBSCRIPTION_BOTH);
					} else if (contact.subscription == 1) {
						type = MainController.getText(TextId.SUBSCRIPTION_TO);
					} else if (contact.subscription == 2) {
						type = MainController.getText(TextId.SUBSCRIPTION_FROM);
					} else {
						type = MainController.getText(TextId.SUBSCRIPTION_NONE);
					}
					aliasInput = new InputField(0, 20, 4, 0, 2, 2, this,
								itemFont, 0, 100, MainController.getText(TextId.ALIAS_HINT), titleFont);
					addItem(aliasInput);
					// Because the current alias is preloaded, leaving the field unchanged makes
					// onLeftSoftKey send nothing.
					if (contact.getAlias() != null) {
						aliasInput.setText(contact.getAlias());
					}
					String desc;
					if (entries != null) {
						addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, MainController.getText(TextId.RESOURCES_LABEL) + ":", titleFont));
						int count = entries.size();
						if (count == 0) {
							addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, MainController.getText(TextId.NONE_LABEL), itemFont));
						} else {
							// Each resource line reads - label (client type). The label is the
							// primary or secondary text when the entry has a matching feature, and
							// its birthYear otherwise.
							for (int i = 0; i < count; i++) {
								BoshSession entry = (BoshSession) entries.elementAt(i);
								if (entry.hasFeature(Account.FEATURE_PRIMARY) || entry.hasFeature(Account.FEATURE_PRIMARY_ALT)) {
									desc = MainController.getText(TextId.RESOURCE_PRIMARY_LABEL);
								} else if (entry.hasFeature(Account.FEATURE_SECONDARY) || entry.hasFeature(Account.FEATURE_SECONDARY_ALT)) {
									desc = MainController.getText(TextId.RESOURCE_SECONDARY_LABEL);
								} else {
									desc = entry.birthYear;
								}
								addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2,
										this, "- " + desc + " (" + describeClientType(entry) + ")", itemFont));
							}
						}
					}
					String addressLabel = MainController.getText(TextId.ADDRESS_LABEL);
					String src;
					// realJid is shown when it is non-empty, and jid otherwise.
					if (contact.realJid.length() > 0) {
						src = contact.realJid;
					} else {
						src = contact.jid;
					}
					addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, addressLabel + ":", titleFont));
					addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, src, itemFont));
					String networkLabel = MainController.getText(TextId.NETWORK_LABEL);
					addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, networkLabel + ":", titleFont));
					addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, contact.networkName, itemFont));
					String groupsLabel = MainController.getText(TextId.GROUPS_LABEL);
					addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, groupsLabel + ":", titleFont));
					// Groups are listed one per line, and a null array shows the none text.
					if (contact.groups != null) {
						for (int i = 0; i < contact.groups.length; i++) {
							addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, "- " + contact.groups[ i ], itemFont));
						}
					} else {
						addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2,
								this, MainController.getText(TextId.NONE_LABEL), itemFont));
					}
					String subscriptionLabel = MainController.getText(TextId.SUBSCRIPTION_LABEL);
					addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, subscriptionLabel + ":", titleFont));
					addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, type, itemFont));
					String clientTypeLabel = MainController.getText(TextId.CLIENT_TYPE_LABEL);
					addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, clientTypeLabel + ":", titleFont));
					desc = getContactTypeName();
					addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, desc, itemFont));
				}
				break;
			}
			case MODE_SEND_CONTACTS:
			{
				setHeaderText( ChatView.truncateToWidth(titleFont, width,MainController.getText(TextId.TITLE_SEND_CONTACTS)));
				contactsSent = false;
				selectableContacts = app.getSortedContacts(false);
				if (selectableContacts != null) {
					contactList = new SelectList(width, listHeight, 4, this, 1, itemFont);
					addItem(contactList);
					contactList.setTitle(MainController.getText(TextId.SEND_CONTACTS_TO, contact.getDisplayName()), itemFont);
					// Drop the recipient itself and contacts of other networks.
					for (int i = 0; i < selectableContacts.size(); ) {
						RosterContact c = (RosterContact) selectableContacts.elementAt(i);
						if ( c.sameJidAs( contact ) || c.transport.equals( "aim" )
							|| c.transport.equals( "icq" ) || c.transport.equals( "live" )
							|| c.transport.equals( "yahoo" ) || c.transport.equals( "skype" )
							|| c.transport.equals( "hyves" ) || c.transport.equals( "studivz" )
							|| c.transport.equals( "giovani" ) || c.transport.equals( "gadugadu" )
							|| c.transport.equals( "schuelervz" ) || c.transport.equals( "myspace" )
							|| c.transport.equals( "facebook" ) ||	c.transport.equals( "twitter" )
							|| c.transport.equals( "mailru" ) || c.transport.equals( "sonico" ) ) {
							// i advances only when nothing is removed, because removeElementAt
							// shifts the later elements down. Example: with A, B, C and B removed,
							// C moves to index 1 and is tested next while i is still 1.
							selectableContacts.removeElementAt(i);
						} else {
							i += 1;
						}
					}
					// The labels are built after filtering, so label i and selectableContacts
					// element i are the same contact. onLeftSoftKey relies on this when it maps the
					// selected flags back.
					String[] list = new String[selectableContacts.size()];
					for (int j = 0; j < selectableContacts.size(); j++) {
						RosterContact c = (RosterContact) selectableContacts.elementAt(j);
						list[j] = c.getDisplayName();
					}
					contactList.setItems(list);
				} else {
					// A null sorted list shows no picker and turns the hint off.
					showHint = false;
				}
				break;
			}
			case MODE_RESEND_REQUESTS:
			{
				setHeaderText( ChatView.truncateToWidth(titleFont, width,MainController.getText(TextId.TITLE_RESEND_REQUESTS)));
				// The rows read name (jid) and are built from contacts in array order.
				contactList = new SelectList(width, listHeight, 4, this, 1, itemFont);
				addItem(contactList);
				contactList.setTitle(MainController.getText(TextId.RESEND_REQUESTS_TO, contact.getDisplayName()), itemFont);
				String[] list = new String[contacts.length];
				for (int i = 0; i < contacts.length; i++) {
					list[i] = contacts[i].getDisplayName() + " (" +
							   contacts[i].jid + ")";
				}
				contactList.setItems(list);
				contactList.setFocusable(true);
				break;
			}
			case MODE_PICK_FOR_GROUP_MESSAGE:
			{
				setHeaderText( ChatView.truncateToWidth(titleFont, width,MainController.getText(TextId.TITLE_SELECT_CONTACTS)));
				// Type 0 keeps contacts for which isQuabedorOnline is true, and a non-null but
				// empty result still gets an empty picker. Rows of other transports get the
				// network name in parentheses.
				loadContacts( 0 );
				if ( selectableContacts != null ) {
					contactList = new SelectList(width, listHeight, 4, this, 1, itemFont);
					addItem( contactList );
					contactList.setTitle(MainController.getText(TextId.SELECT_CONTACTS), itemFont);
					String[] list = new String[ selectableContacts.size()];
					for (int i = 0; i < selectableContacts.size(); i++) {
						RosterContact c = (RosterContact) selectableContacts.elementAt(i);
						list[ i ] = c.getDisplayName();
						if ( !c.transport.equals( "quabedor" )) {
							list[i] += " ("+c.networkName+")";
						}
					}
					contactList.setItems(list);
				} else {
					showHint = false;
				}
				break;
			}
			case MODE_PICK_FOR_GROUP_CHAT:
			{
				setHeaderText( ChatView.truncateToWidth(titleFont, width,MainController.getText(TextId.TITLE_SELECT_CONTACTS)));
				// Only contacts that filterContacts passes for the group chat feature stay. With
				// none left, no picker and no message are added, yet OK is still labeled below.
				selectableContacts = app.getSortedContacts(false);
				if ( selectableContacts != null ) {
					selectableContacts = ChatView.filterContacts(
						selectableContacts, true,
						new String[]{ Account.FEATURE_GROUP_CHAT }, true);
					int count = selectableContacts.size();
					if ( count > 0 ) {
						String[] list = new String[count];
						for ( int j = 0; j < count; j += 1 ) {
							RosterContact c = (RosterContact) selectableContacts.elementAt(j);
							list[ j ] = c.getDisplayName();
							if ( !c.transport.equals( "quabedor" )) {
								list[j] = c.getDisplayName()+" ("+c.networkName+")";
							}
						}
						contactList = new SelectList(width, listHeight, 4, this, 1, itemFont);
						addItem( contactList );
						contactList.setTitle(MainController.getText(TextId.SELECT_FOR_EXISTING_CHAT), itemFont);
						contactList.setItems(list);
					}
				} else {
					showHint = false;
				}
				break;
			}
			case MODE_PICK_FOR_GROUP_CALL:
			{
				setHeaderText( ChatView.truncateToWidth(titleFont, width,MainController.getText ((TextId.TITLE_SELECT_CONTACTS ))));
				selectableContacts = app.getSortedContacts(false);
				if ( selectableContacts != null ) {
					// Same filter, with the two limited-chat features. When no contact is
					// eligible, a message replaces the picker and the left label stays unset.
					selectableContacts = ChatView.filterContacts(
						selectableContacts, true,
						new String[]{ Account.FEATURE_LIMITED_CHAT, Account.FEATURE_LIMITED_CHAT_ALT }, true);
					int howMany = selectableContacts.size();
					if (howMany > 0) {
						String[] list = new String[howMany];
						for ( int j = 0; j < howMany; j += 1 ) {
							RosterContact c = (RosterContact) selectableContacts.elementAt(j);
							list[j] = c.getDisplayName();
							if (!c.transport.equals("quabedor")) {
								list[j] += " (" + c.networkName + ")";
							}
						}
						contactList = new SelectList(width, listHeight, 4,
							this, 1, itemFont);
						addItem( contactList );
						contactList.setTitle(MainController.getText(TextId.SELECT_FOR_LIMITED_CHAT), itemFont);
						contactList.setItems(list);
					}
					else {
						addItem(new WrappedTextItem(0, 20,
							8, 0, 2, 2, this,
							MainController.getText(TextId.NO_ELIGIBLE_CONTACTS), itemFont));
					}
				}
				else {
					showHint = false;
				}
				break;
			}
			case MODE_VIEW_PARTICIPANTS:
			{
				setHeaderText( ChatView.truncateToWidth(titleFont, width,MainController.getText(TextId.TITLE_PARTICIPANTS)));
				// A null or empty contacts array shows the no-participants text instead of the
				// heading.
				if ((contacts != null) && (contacts.length > 0)) {
					WrappedTextItem participantsHeading = new WrappedTextItem(0, 20,
									8, 4, 2, 2, this,
									MainController.getText(TextId.PARTICIPANTS_LABEL), itemFont);
					addItem( participantsHeading );

					for (int i = 0; i < contacts.length; i++) {
						WrappedTextItem participant = new WrappedTextItem(0, 20,
										4, 0, 2, 2, this,
										contacts[ i ].getDisplayName(), itemFont);
						addItem(participant);
					}
				}
				else {
					addItem(new WrappedTextItem(0, 20, 8, 0, 2, 2, this,
												MainController.getText(TextId.NO_PARTICIPANTS), itemFont));
				}
				break;
			}
			case MODE_ADD_TO_CURRENT_CHAT:
			{
				setHeaderText( ChatView.truncateToWidth(titleFont, width,MainController.getText(TextId.TITLE_SELECT_CONTACTS)));
				// contacts must be non-null here. Row i is contacts[i], which onLeftSoftKey uses
				// to collect jids.
				String[] list = new String[contacts.length];
				for ( int i = 0; i < contacts.length; i++) {
					list[ i ] = contacts[ i ].getDisplayName();
				}
				contactList = new SelectList(width, listHeight, 4, this, 1, itemFont);
				addItem( contactList );
				contactList.setTitle(MainController.getText(TextId.SELECT_FOR_CURRENT_CHAT), itemFont);
				contactList.setItems(list);
				break;
			}
			case MODE_NUMBER_INVITE:
			{
				setHeaderText( ChatView.truncateToWidth(titleFont, width, MainController.getText(TextId.TITLE_NUMBER_INVITE)));
				String prompt;
				String title;

				prompt = MainController.getText(TextId.NUMBER_PROMPT);
				title = MainController.getText(TextId.LANGUAGE_LABEL);

				addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, prompt, itemFont));
				// The number field starts with + unless a number was saved before the language
				// list opened. Its constraint comes from getPhoneNumberConstraint.
				int constraints = ChatView.getPhoneNumberConstraint();
				numberInput = new InputField(0, 20,
									 4, 0, 2, 2, this, itemFont,
									 constraints, 25, MainController.getText(TextId.NUMBER_HINT), titleFont);
				if (savedNumber == null) {
					numberInput.setText("+");
				} else {
					numberInput.setText(savedNumber);
				}
				addItem(numberInput);
                buildNameField();
				addLanguageItems(title);
				break;
			}
			case MODE_NUMBER_INVITE_LANGUAGE:
			case MODE_NUMBER_LIST_INVITE_LANGUAGE:
			{
				int index = 0;
				setHeaderText( ChatView.truncateToWidth(titleFont, width, MainController.getText(TextId.TITLE_SELECT_LANGUAGE)));
				Vector langs = (Vector) data;
				// data must be a Vector of String[] pairs, code at [0] and name at [1]. Names are
				// listed in Vector order, so the active index in onFire maps straight
				// back to the same pair.
				languageList = new SelectList(width, listHeight, 4, this, 3, itemFont);
				// An empty Vector gives an empty list, and onFire then keeps the old language.
				String[] langNames = new String[langs.size()];
				for (; index < langs.size(); index++) {
					String[] lang = ( String[] ) langs.elementAt( index );
					langNames[index] = lang[1];
				}
				languageList.setItems(langNames);
				addItem( languageList );
				break;
			}
			case MODE_NUMBER_LIST_INVITE:
			{
				if (phoneNumbers == null) {
					phoneNumbers = (String[]) data;
				}
				setHeaderText( ChatView.truncateToWidth(titleFont, width, MainController.getText(TextId.TITLE_NUMBER_LIST_INVITE)));
				String titleInfo = MainController.getText(TextId.NUMBER_LIST_PROMPT);
				addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, titleInfo, itemFont));
                buildNameField();
				String title = MainController.getText(TextId.LANGUAGE_LABEL);
				addLanguageItems(title);
				break;
			}
			case MODE_PICK_FOR_FILE:
			case MODE_PICK_FOR_PHOTO:
			case MODE_PICK_FOR_VOICE:
			{
				setHeaderText( ChatView.truncateToWidth(titleFont, width,MainController.getText(TextId.TITLE_SELECT_CONTACTS)));
				String title = MainController.getText(TextId.SELECT_CONTACTS);
				// The photo and file pickers keep contacts that need attention (type 1). The voice
				// picker keeps home network online contacts (type 2).
				if (mode == MODE_PICK_FOR_PHOTO) {
					title = MainController.getText(TextId.SELECT_FOR_SEND);
					loadContacts(1);
				}

				if (mode == MODE_PICK_FOR_FILE) {
					title = MainController.getText(TextId.SELECT_FOR_LIST);
					loadContacts(1);
				}

				if (mode == MODE_PICK_FOR_VOICE) {
					title = MainController.getText(TextId.SELECT_FOR_OPEN);
					loadContacts( 2 );
				}

				// An empty but non-null result from loadContacts still gives a picker with no
				// rows.
				if (selectableContacts != null) {
					contactList = new SelectList(width, listHeight, 4, this, 1, itemFont);
					addItem(contactList);
					contactList.setTitle(title, itemFont);
					int count = selectableContacts.size();
					String[] selectItems = new String[count];
					for (int j = 0; j < count; j++) {
						RosterContact c = (RosterContact) selectableContacts.elementAt(j);
						selectItems[j] = c.getDisplayName();
						if (!c.transport.equals("quabedor")) {
							selectItems[j] = selectItems[j] + " (" + c.networkName + ")";
						}
					}
					contactList.setItems(selectItems);
				}
				break;
			}
		} // end switch

		// Set left- and right-hand soft keys labels.
		switch( mode ) {
			case MODE_AUTH_REQUEST: {
				setLeftText( MainController.getText(TextId.LABEL_ACCEPT));
				setRightText( MainController.getText(TextId.LABEL_DENY));
				break;
			}
			// Only Cancel is labeled here. Moving on to the address form is done by onFire.
			case MODE_SELECT_NETWORK: {
				setRightText( MainController.getText(TextId.LABEL_CANCEL));
				break;
			}
			case MODE_ENTER_ADDRESS: {
				// An unconfigured network gets Set up/Close, matching the branch in onLeftSoftKey
				// that opens setup screen 25. A network without an address field gets only a back
				// label.
				if (!protocol.equals("quabedor") && !protocol.equals("gtalk") &&
						(remoteServices == null || remoteServices.indexOf(protocol) == -1)) {
					setRightText( MainController.getText(TextId.LABEL_CLOSE));
					setLeftText( MainController.getText(TextId.LABEL_SET_UP));
				}
				else if (isKnownProtocol() || protocol.equals("quabedor") ||
						protocol.equals("gtalk")) {
					setRightText( MainController.getText(TextId.LABEL_BACK));
					setLeftText( MainController.getText(TextId.LABEL_OK));
				} else {
					setRightText( MainController.getText(TextId.LABEL_BACK));
				}
				break;
			}
			case MODE_EDIT_CONTACT : {
				setRightText( MainController.getText(TextId.LABEL_CANCEL));
				setLeftText( MainController.getText(TextId.LABEL_OK));
				break;
			}
			case MODE_SEND_CONTACTS: {
				setRightText( MainController.getText(TextId.LABEL_CANCEL));
				setLeftText( MainController.getText(TextId.LABEL_OK));
				break;
			}
			case MODE_RESEND_REQUESTS: {
				setRightText( MainController.getText(TextId.LABEL_CANCEL));
				setLeftText( MainController.getText(TextId.LABEL_OK));
				break;
			}
			case MODE_PICK_FOR_GROUP_MESSAGE:
			{
				setRightText( MainController.getText(TextId.LABEL_CANCEL));
				setLeftText( MainController.getText(TextId.LABEL_SELECT));
				break;
			}
			// OK is offered only when there are eligible contacts, matching the early exit in
			// onLeftSoftKey.
			case MODE_PICK_FOR_GROUP_CALL: {
				setRightText( MainController.getText(TextId.LABEL_CANCEL));
				if ( selectableContacts != null &&
						selectableContacts.size() > 0 ) {
					setLeftText( MainController.getText(TextId.LABEL_OK));
				}
				break;
			}
			case MODE_PICK_FOR_GROUP_CHAT: {
				setRightText( MainController.getText(TextId.LABEL_CANCEL));
				setLeftText( MainController.getText(TextId.LABEL_OK));
				break;
			}
			// The participant view has only a left label, which closes the screen in
			// onLeftSoftKey.
			case MODE_VIEW_PARTICIPANTS: {
				setLeftText( MainController.getText(TextId.LABEL_OK));
				break;
			}
			case MODE_ADD_TO_CURRENT_CHAT: {
				setRightText( MainController.getText(TextId.LABEL_CANCEL));
				setLeftText( MainController.getText(TextId.LABEL_OK));
				break;
			}
			case MODE_NUMBER_INVITE: {
				setRightText( MainController.getText(TextId.LABEL_BACK));
				setLeftText( MainController.getText(TextId.LABEL_SEND));
				break;
			}
			case MODE_NUMBER_LIST_INVITE: {
				setRightText( MainController.getText(TextId.LABEL_BACK));
				setLeftText( MainController.getText(TextId.LABEL_SEND));
				break;
			}
			// The language lists label only Back, and picking is done with the fire key in onFire.
			case MODE_NUMBER_INVITE_LANGUAGE: {
				setRightText( MainController.getText(TextId.LABEL_BACK));
				break;
			}
			case MODE_NUMBER_LIST_INVITE_LANGUAGE: {
				setRightText( MainController.getText(TextId.LABEL_BACK));
				break;
			}
			case MODE_PICK_FOR_FILE: {
				setRightText( MainController.getText(TextId.LABEL_BACK));
				setLeftText( MainController.getText(TextId.LABEL_SELECT));
				break;
			}
			case MODE_PICK_FOR_PHOTO: {
				setRightText( MainController.getText(TextId.LABEL_BACK));
				setLeftText( MainController.getText(TextId.LABEL_SELECT));
				break;
			}
			case MODE_PICK_FOR_VOICE: {
				setRightText( MainController.getText(TextId.LABEL_BACK));
				setLeftText( MainController.getText(TextId.LABEL_SELECT));
				break;
			}
		}
	} // end buildItems
} // end class
