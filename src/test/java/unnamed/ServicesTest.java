/*
 * Exercises the signed-in MIDlet's contact services (network gateways, contact requests, calls,
 * invites and a contact's map) against a server, with one peer account, set up by befriendPeer, as
 * the contact on the other end. No method order is fixed, so tests that change the peer's settings
 * restore them in finally and most end on the main screen; several sign out and in again and then
 * replace the shared app. until is the polling loop under alert and shows. Tests either press keys
 * through Emulator or hand menu entries and stanzas straight to a screen, and the peer's await
 * checks what reached it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 11: social gateways, contact requests and notifications, calls, invites, a contact's location. */
public class ServicesTest {

	/**
	 * "t5s" plus the clock's milliseconds modulo 100000 names the account, so a clock ending in
	 * 2345678 gives "t5s45678"; the peer is that name plus "p".
	 */
	static final String TAG = "t5s" + System.currentTimeMillis() % 100000;
	static MainController app;

	@BeforeClass
	public static void signIn() throws Exception {
		app = Emulator.signIn(TAG, "secret1");
		befriendPeer();
	}

	@AfterClass
	public static void closePeer() {
		peer.close();
	}

	/**
	 * Calls c until it returns true, sleeping 50 ms between tries, so a 10000 ms limit allows
	 * about 200 tries. Past the deadline it throws an AssertionError naming the current screen
	 * and, for an alert, its mode and message, so a failure shows what the MIDlet showed instead;
	 * an exception from c ends the wait at once.
	 */
	static void until(Callable<Boolean> c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.call()) {
			if (System.currentTimeMillis() > end) {
				ChatView s = app.getCurrentScreen();
				throw new AssertionError("timed out; screen " + s + (s instanceof AlertScreen ? " mode "
						+ AlertScreen.getMode((AlertScreen) s) + ": " + ((AlertScreen) s).message : ""));
			}
			Thread.sleep(50);
		}
	}

	/** The alert of that mode once it is the current screen. */
	static AlertScreen alert(final int mode) throws Exception {
		// Returns the screen read after the wait; an alert of another mode keeps the wait going up
		// to the 10000 ms limit.
		until(() -> app.getCurrentScreen() instanceof AlertScreen
				&& AlertScreen.getMode((AlertScreen) app.getCurrentScreen()) == mode, 10000);
		return (AlertScreen) app.getCurrentScreen();
	}

	static void command(ChatView screen, int id) {
		// Hands the entry directly to the screen's onDialogChanged, as if it had been chosen from
		// its menu, without opening any menu.
		screen.onDialogChanged(new MenuCommand(id, "", null, true, false));
	}

	/** Waits until a dialog with that text is the current screen. */
	static void shows(final String text) throws Exception {
		// The message must equal the text exactly; callers that need a prefix use alert and check
		// the message themselves.
		until(() -> app.getCurrentScreen() instanceof AlertScreen && text.equals(((AlertScreen) app.getCurrentScreen()).message), 10000);
	}

	/** Moves the cursor to the check box whose label starts with the text. */
	static void selectRow(ChatView form, String label) throws Exception {
		// Moves the cursor through the items in order and stops on the first CheckBox whose label
		// starts with the text, leaving the cursor there for the caller; a null label compares as
		// "null". If none matches, an AssertionError is thrown with the cursor on the last item.
		for (int i = 0; i < form.getItemCount(); i++) {
			form.setSelectedIndex(i);
			Object item = form.getSelectedItem();
			if (item instanceof CheckBox && String.valueOf(((CheckBox) item).getLabel()).startsWith(label)) {
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	/**
	 * The contact in every test, created once in befriendPeer and closed after all tests.
	 */
	static XmppPeer peer;
	/** What the MIDlet asked the device to handle (platformRequest: the emulator reports it as a message). */
	static final java.util.List<String> deviceRequests = new java.util.Vector<String>();

	/**
	 * Start of the account iq that sets the buzz setting; callers finish it with True or False and
	 * the closing tags.
	 */
	static final String ALLOW_BUZZ = "<iq type='set' id='%s'><query xmlns='http://quabedor.com/protocol/account'><allowbuzz>";

	static void befriendPeer() throws Exception {
		// Registered before any test, so every platform request the emulator reports during the
		// class lands in deviceRequests; the list is a Vector, whose methods are synchronized.
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> deviceRequests.add(String.valueOf(text)));
		peer = new XmppPeer(TAG + "p", "secret1");
		peer.request(ALLOW_BUZZ + "True</allowbuzz></query></iq>"); // takes contact requests
		peer.send("<presence/>"); // available, so the subscription request is delivered now
		// The MIDlet asks first, and the wait for the peer's subscribe keeps the peer's answer
		// from going out before the request.
		MainController.getSession().sendSubscription(5, peer.jid, null, 0);
		peer.await(n -> "subscribe".equals(n.attr("type")), 10000);
		// available again, as a Quabedor client that chats (the location entry needs a chat-ready resource)
		peer.send("<presence to='" + TAG + "@localhost' type='subscribed'/><presence><client xmlns='" + Account.CLIENT_NS + "'>"
				+ Account.chatCapability + "</client></presence>");
		// Setup is done only once the roster has the peer with "/peer" as its active resource, the
		// session that sent the client element.
		until(() -> app.findContact(peer.jid) != null && app.findContact(peer.jid).getActiveResource().equals("/peer"), 10000);
	}

	/** Opens the roster menu and chooses the entry of the submenu (1: Add, invite, networks) by keys. */
	static void rosterMenu(int command) throws Exception {
		// Starts from the main screen so that the left soft key opens the roster menu; entry 1
		// opens the submenu, and command picks the entry in it, both by key.
		app.showMainScreen();
		Emulator.leftSoft();
		Emulator.choose(1);
		Emulator.choose(command);
	}

	/** The label of the network list's row for the network, as the list shows it now. */
	static String networkRow(String label) throws Exception {
		// Entry 34 opens the network list. The returned label is the row as shown now, which ends
		// with the connected text once registered, and the list stays open with the cursor on that
		// row, so a following fire acts on it.
		rosterMenu(34);
		until(() -> app.getCurrentScreen() instanceof SocialAccountsForm, 5000);
		selectRow(app.getCurrentScreen(), label);
		return String.valueOf(((CheckBox) app.getCurrentScreen().getSelectedItem()).getLabel());
	}

	/** J20: log in to a network, and after a removal it is no longer connected, after a new login too. */
	@Test
	public void gatewayLoginShowsLoggedInAsThenRemoves() throws Exception {
		// The first FIRE on an unregistered network opens a second SocialAccountsForm, its login
		// form, which the wait tells apart from the list by identity.
		networkRow("Facebook");
		final ChatView list = app.getCurrentScreen();
		Emulator.fire(); // not registered yet: the gateway's login form
		until(() -> app.getCurrentScreen() instanceof SocialAccountsForm && app.getCurrentScreen() != list, 10000);
		Emulator.fill(app.getCurrentScreen(), "fb" + TAG, "fbpass");
		Emulator.leftSoft();
		// Login must end in an alert of mode 3 whose message begins with the logged-in text for
		// the network.
		AlertScreen done = alert(3);
		assertTrue(done.message, done.message.startsWith(MainController.getText(Strings.LOGGED_IN_AS, "Facebook")));
		Emulator.leftSoft(); // OK
		// A new sign-in shows whether the registration is kept: the row must now end with the
		// connected text in parentheses.
		Emulator.signOut();
		app = Emulator.signIn(TAG, "secret1");
		assertTrue(networkRow("Facebook").endsWith("(" + MainController.getText(Strings.CONNECTED) + ")"));
		Emulator.fire(); // registered: "logged in as" with the user name, offering removal
		// FIRE on a registered row brings alert 47 with the user name, worded as a question; left
		// soft key answers it and removes the service.
		AlertScreen loggedIn = alert(47);
		assertTrue(loggedIn.message, loggedIn.message.contains("fb" + TAG));
		assertTrue(loggedIn.message, loggedIn.message.endsWith("?")); // Yes or No answers a question
		Emulator.leftSoft();
		assertEquals(MainController.getText(Strings.SERVICE_REMOVED, "Facebook"), alert(3).message);
		Emulator.leftSoft();
		// After removal, the row label is the bare network name, and it stays so after one more
		// sign-in.
		assertEquals("Facebook", networkRow("Facebook"));
		Emulator.signOut();
		app = Emulator.signIn(TAG, "secret1");
		assertEquals("Facebook", networkRow("Facebook")); // still removed after a new login
		app.showMainScreen();
	}

	/** J40, the requester: a contact's decline comes back, and so does a refusal by the server when the contact forbids buzzes. */
	@Test
	public void contactRequestIsDeclinedOrRefused() throws Exception {
		// Left soft key on the details screen sends a request; the peer gets it as a notifications
		// push whose item carries the user's address and an id.
		RosterContact contact = app.findContact(peer.jid);
		app.showContactDetails(contact);
		Emulator.leftSoft(); // send: the first option is checked
		XmppPeer.Node push = peer.await(n -> n.child("notifications") != null, 10000);
		XmppPeer.Node item = push.child("notifications").child("item");
		assertEquals(TAG + "@localhost", item.childText("jid"));
		assertEquals(MainController.getText(TextIds.REQUEST_PENDING, contact.getDisplayName()), alert(3).message);
		// The peer declines by that id, and the MIDlet must show the declined text for the
		// contact; left soft key dismisses it.
		peer.request("<iq type='set' id='%s'><decline xmlns='http://quabedor.com/protocol/notifications' id='" + item.childText("id") + "'/></iq>");
		shows(MainController.getText(TextIds.REQUEST_DECLINED, contact.getDisplayName()));
		Emulator.leftSoft();

		// With buzzes forbidden, the server refuses instead and the MIDlet must show that
		// refusal's text; finally turns buzzes back on so other tests find the peer as
		// befriendPeer left it.
		peer.request(ALLOW_BUZZ + "False</allowbuzz></query></iq>");
		try {
			app.showContactDetails(contact);
			Emulator.leftSoft();
			shows("This user does not accept buzzes."); // the refusal's own text, not a decline
		} finally {
			peer.request(ALLOW_BUZZ + "True</allowbuzz></query></iq>");
		}
		app.showMainScreen();
	}

	/** J40 after a new login: an account with a number offers Call among the kinds of a buzz. */
	@Test
	public void aBuzzOffersACallAfterANewLoginWithANumber() throws Exception {
		// A second session of the user's own account stores a number and country in the account
		// settings and closes; the MIDlet sees them only after signing in again.
		XmppPeer self = new XmppPeer(TAG, "secret1"); // the number, as the number page saved it before
		self.request("<iq type='set' id='%s'><query xmlns='http://quabedor.com/protocol/account'><number>+31612345678</number>"
				+ "<country>NL</country></query></iq>");
		self.close();
		String client = "<client xmlns='" + Account.CLIENT_NS + "'>" + Account.chatCapability + "</client>";
		// The peer goes away with the same client element, and finally sends plain available
		// presence again so other tests see the peer as before.
		peer.send("<presence><show>away</show>" + client + "</presence>"); // a buzz is for a contact who is away
		try {
			Emulator.signOut();
			app = Emulator.signIn(TAG, "secret1");
			// The wait keeps the test from opening the menu before the contact's state after the
			// new sign-in has arrived.
			until(() -> app.findContact(peer.jid).isQuabedorPending(), 10000);
			ChatTest.select(peer.jid);
			Emulator.fire(); // the contact's menu
			Emulator.choose(14); // send a buzz
			until(() -> app.getCurrentScreen() instanceof ContactOptionsScreen, 5000);
			// The call option's text followed by a line break must appear, so it stands as its own
			// line; right soft key leaves the options screen.
			assertTrue(Emulator.screenText(), Emulator.screenText().contains(MainController.getText(TextIds.OPTION_CALL) + "\n"));
			Emulator.rightSoft();
		} finally {
			peer.send("<presence>" + client + "</presence>");
		}
		app.showMainScreen();
	}

	/** J40, the contact asked: Open on "message me" writes to the requester; Later declines a request. */
	@Test
	public void contactRequestIsOpenedOrPutOff() throws Exception {
		// Turns buzzes on for the user's own account through a separate session, since the peer's
		// requests below go to the user.
		XmppPeer self = new XmppPeer(TAG, "secret1"); // the user's "allow buzzes" on, as the buzz settings page sets it
		self.request(ALLOW_BUZZ + "True</allowbuzz></query></iq>");
		self.close();
		// Common start of the peer's request iq; the type attribute, text and closing tags are
		// appended per request.
		String request = "<iq type='set' id='%s'><request xmlns='http://quabedor.com/protocol/notifications' to='" + TAG
				+ "@localhost' type='";
		// The server answers result, and the MIDlet shows alert mode 6 with the request text; Open
		// must lead to a text box titled with the message prompt for the peer's display name.
		assertEquals("result", peer.request(request + "message'><text>write me</text></request></iq>").attr("type"));
		assertEquals("write me", alert(6).message);
		Emulator.leftSoft(); // Open: the message prompt to the requester
		until(() -> MainController.getTextForm() != null && MainController.getTextForm().getTitle() != null
				&& MainController.getTextForm().getTitle().equals(MainController.getText(ChatScreen.CONTACT_MESSAGE_PROMPT,
						app.findContact(peer.jid).getDisplayName())), 5000);
		RosterTest.type("here I am");
		// The peer must get a message whose body is the typed text.
		assertEquals("here I am", peer.await(n -> n.name.equals("message") && n.child("body") != null, 10000).childText("body"));

		// A chat request shows alert mode 5; Later must decline it, which reaches the peer as an
		// error with the request's id and error code 2, and must leave the roster screen in front.
		final XmppPeer.Node pending = peer.request(request + "chat'><text>chat me</text></request></iq>");
		assertEquals("chat me", alert(5).message);
		Emulator.rightSoft(); // Later
		XmppPeer.Node declined = peer.await(n -> pending.attr("id").equals(n.attr("id")) && "error".equals(n.attr("type")), 10000);
		assertEquals("2", declined.child("error").attr("code"));
		assertTrue(app.getCurrentScreen() == app.getRosterScreen());
	}

	@Test
	public void contactRequestOutcomes() throws Exception {
		// A contact made up here, with no session behind its address, so the first request must
		// come back as the offline text followed by the try-later text.
		RosterContact nobody = new RosterContact("nobody" + TAG + "@localhost", "Nobody", null, null, 0, null);
		app.showContactDetails(nobody);
		ContactOptionsScreen options = (ContactOptionsScreen) app.getCurrentScreen();
		Emulator.leftSoft();
		AlertScreen offline = alert(3); // the server: offline (code 3, wait)
		assertEquals(MainController.getText(TextIds.CONTACT_OFFLINE, "Nobody") + " " + MainController.getText(TextIds.TRY_LATER),
				offline.message);
		// Each row holds an error code, an error type and the text id expected for it, kept as
		// strings and parsed back for the lookup.
		String[][] outcomes = { { "2", "cancel", "" + TextIds.REQUEST_DECLINED }, { "4", "wait", "" + TextIds.CONTACT_BUSY },
				{ "5", "cancel", "" + TextIds.REQUEST_TIMEOUT }, { "6", "cancel", "" + TextIds.REQUEST_CANCELLED } };
		for (String[] o : outcomes) {
			// Each error reply gets a fresh id and goes straight to the options screen's
			// handleStanza, with no server round trip; the alert's message must start with that
			// row's text for "Nobody".
			IqPacket error = Account.createIq("error", null, Account.newId("creq"));
			XmlElement e = Account.addChild(error, "error", null);
			Account.setAttr(e, "code", o[0]);
			Account.setAttr(e, "type", o[1]);
			options.handleStanza(error, 4);
			AlertScreen shown = alert(3);
			assertTrue(o[0] + ": " + shown.message, shown.message.startsWith(MainController.getText(Integer.parseInt(o[2]), "Nobody")));
		}
		app.showMainScreen();
	}

	@Test
	public void callingAContactDialsTheNumberTheServiceHandsOut() throws Exception {
		assertTrue(com.quabedor.Quabedor.isKeyMissing()); // the program ships no key: the call entries are offered
		ChatScreen roster = app.getRosterScreen();
		// With callingEnabled false, command 11 brings alert 43; OK opens the number page, and
		// saving a country and number there must raise alert 45 and set callingEnabled.
		app.getCapabilities().callingEnabled = false; // the account has no mobile number yet
		roster.setSelection((Object) app.findContact(peer.jid));
		command(roster, 11);
		alert(43).onLeftSoftKey(); // "calling is not available": OK opens the number page
		until(() -> app.getCurrentScreen() instanceof SocialAccountsForm, 5000);
		SocialAccountsForm number = (SocialAccountsForm) app.getCurrentScreen();
		Emulator.fill(number, "Netherlands", "+31612345678");
		number.onLeftSoftKey();
		alert(45);
		assertTrue(app.getCapabilities().callingEnabled);
		app.showMainScreen();
		roster.setSelection((Object) app.findContact(peer.jid));
		command(roster, 11);
		// The same command then shows alert 36 with the number the service hands out;
		// deviceRequests is cleared just before the press, so only the request that press causes
		// is matched, a tel: URI for that number.
		AlertScreen dial = alert(36);
		assertEquals(MainController.getText(ChatScreen.DIAL_NUMBER, "+15550100"), dial.message);
		deviceRequests.clear();
		dial.onLeftSoftKey();
		until(() -> deviceRequests.toString().contains("tel:+15550100"), 5000);
		// callingEnabled is cleared before signing in again, so only the value read at login can
		// make the last assert pass.
		app.getCapabilities().callingEnabled = false;
		Emulator.signOut();
		app = Emulator.signIn(TAG, "secret1");
		assertTrue("the next login reads the number from the account's settings", app.getCapabilities().callingEnabled);
	}

	/** A group's call: the number for its callable members; the prompt's right key invites them instead of dialing. */
	@Test
	public void callingAGroupInvitesItsCallableMembersFromTheDialPrompt() throws Exception {
		// The peer now also advertises the call capability, which the contact must report through
		// isCallable before the group is used.
		peer.send("<presence><client xmlns='" + Account.CLIENT_NS + "'>" + Account.chatCapability + " " + Account.callCapability
				+ "</client></presence>");
		// fileUnder puts the peer in the Callers group and returns the controller that replaces
		// app.
		app = Emulator.fileUnder(TAG, peer.jid, "Callers"); // as the user's other client files it
		until(() -> app.findContact(peer.jid).isCallable(), 10000);
		RosterList list = (RosterList) Emulator.field(app.getRosterScreen(), "rosterList");
		// From row 0, DOWN is pressed at most 20 times until the group row is current; if it is
		// never reached, the FIRE below acts on another row and the later asserts fail.
		list.selectIndex(0);
		for (int i = 0; i < 20 && list.getCurrentObject() != app.findGroup("Callers"); i++) {
			Emulator.key(javax.microedition.lcdui.Canvas.DOWN);
		}
		Emulator.fire(); // the group's menu
		Emulator.choose(11); // call
		AlertScreen prompt = alert(36);
		assertEquals(MainController.getText(ChatScreen.DIAL_NUMBER, "+15550100"), prompt.message);
		// Right soft key invites instead of dialing: the peer must get a call child with action
		// invite, mode group and itself as member.
		Emulator.rightSoft();
		XmppPeer.Node invite = peer.await(n -> n.child("call") != null, 10000).child("call");
		assertEquals("invite", invite.childText("action"));
		assertEquals("group", invite.childText("mode"));
		assertEquals(peer.jid, invite.child("member").attr("jid"));
		app.showMainScreen();
	}

	/** A group call its callees reject names the group. */
	@Test
	public void aRejectedGroupCallNamesTheGroup() throws Exception {
		peer.send("<presence><client xmlns='" + Account.CLIENT_NS + "'>" + Account.chatCapability + " " + Account.callCapability
				+ "</client></presence>");
		until(() -> app.findContact(peer.jid).isCallable(), 10000);
		// The group exists only in the test and holds the peer alone; startGroupCall must first
		// show alert 36.
		ContactGroup callees = new ContactGroup("Callees");
		callees.addEntry(app.findContact(peer.jid));
		MainController.getSession().startGroupCall(callees, null, false);
		alert(36); // the service's number
		// The reject reply is built in the call namespace and fed to processXml, and the rejected
		// text must name the group's title.
		IqPacket reject = Account.createIq("result", null, Account.newId("gcall"));
		Account.addTextChild(Account.addChild(reject, "call", Account.NS_CALL), "action", "reject");
		MainController.getSession().processXml(reject);
		shows(MainController.getText(ChatScreen.CALL_REJECTED, "Callees"));
		app.showMainScreen();
	}

	/** The call service's errors: code 12 of type modify is "cannot be called now", any other the generic failure. */
	@Test
	public void callErrorsShowTheirTexts() throws Exception {
		// Each round calls an offline contact through this session and then feeds it an error of
		// the row's code and type; the alert must show the text for the row's id exactly.
		BoshSession calls = app.getContactActions();
		String[][] errors = { { "12", "modify", "" + ChatScreen.CALL_UNAVAILABLE }, { "11", "cancel", "" + ChatScreen.CALL_FAILED } };
		for (String[] e : errors) {
			calls.callContact(new RosterContact("nobody@localhost", "Nobody", null, null, 0, null), false); // offline: no request, stage 5
			IqPacket error = Account.createIq("error", null, Account.newId("call"));
			XmlElement child = Account.addChild(error, "error", null);
			Account.setAttr(child, "code", e[0]);
			Account.setAttr(child, "type", e[1]);
			calls.handleStanza(error, 4);
			until(() -> app.getCurrentScreen() instanceof AlertScreen
					&& MainController.getText(Integer.parseInt(e[2])).equals(((AlertScreen) app.getCurrentScreen()).message), 10000);
		}
		app.showMainScreen();
	}

	@Test
	public void contactLocationShowsTheMapAndZoomsIn() throws Exception {
		ChatScreen roster = app.getRosterScreen();
		roster.setSelection((Object) app.findContact(peer.jid));
		// Command 97 on the peer's row opens MapScreen, whose urlPrefix must contain the location
		// parameters the test expects.
		command(roster, 97);
		until(() -> app.getCurrentScreen() instanceof MapScreen, 10000);
		final MapScreen map = (MapScreen) app.getCurrentScreen();
		assertTrue((String) Emulator.field(map, "urlPrefix"), ((String) Emulator.field(map, "urlPrefix")).contains("lt=52.3702&lg=4.8952&a=1000"));
		until(() -> Emulator.field(map, "mapImage") != null && Emulator.field(map, "mapView") != null, 10000); // drawn by the HTTP map stand-in
		// The first image is kept to tell it from the next: command 1 must load a different image
		// and set zoomLevel to 11.
		final Object first = Emulator.field(map, "mapImage");
		command(map, 1); // zoom in: a new image at z=11
		until(() -> Emulator.field(map, "mapImage") != first && (Integer) Emulator.field(map, "zoomLevel") == 11, 10000);
		// Right soft key closes the map and must return to the roster screen.
		map.onRightSoftKey();
		assertTrue(app.getCurrentScreen() == app.getRosterScreen());
	}

	/** J18 without a phonebook: Invite friends asks for a number, in a language from the server's list. */
	@Test
	public void inviteBySmsInAChosenLanguage() throws Exception {
		// Entry 9 opens the invite form; the number and name go into its first fields.
		rosterMenu(9);
		until(() -> app.getCurrentScreen() instanceof AccountFormScreen, 5000);
		final AccountFormScreen form = (AccountFormScreen) app.getCurrentScreen();
		Emulator.fill(form, "+15550123", "Tess");
		CheckBox change = (CheckBox) Emulator.field(form, "changeLanguageItem");
		// DOWN moves the cursor until it is on the change-language check box; FIRE there switches
		// the same form to mode 13 once the list arrives.
		while (form.getSelectedItem() != change) {
			Emulator.key(javax.microedition.lcdui.Canvas.DOWN);
		}
		Emulator.fire(); // "change language": the server's language list
		until(() -> app.getCurrentScreen() == form && (Integer) Emulator.field(form, "mode") == 13, 10000);
		// Seven DOWN presses from the first row land on the eighth language, whose code must be
		// "pol"; choosing it must set mode back to 12 and keep the typed number and name.
		for (int i = 0; i < 7; i++) {
			Emulator.key(javax.microedition.lcdui.Canvas.DOWN); // the stand-in's 8th language
		}
		Emulator.fire();
		assertEquals("pol", Emulator.field(form, "langCode"));
		assertEquals(12, Emulator.field(form, "mode"));
		Emulator.leftSoft(); // send, with the number and name typed before the language list
		shows(MainController.getText(RosterScreen.TXT_INVITE_SENT));
		app.showMainScreen();
	}

	@Test
	public void addingAContactOnANetworkNotLoggedInOpensItsLogin() throws Exception {
		app.showMainScreen();
		// Entry 52 opens the add form; checking the network row and firing opens that network's
		// page, and without a login there, left soft key opens its SocialAccountsForm with
		// selectedService set to that network's key.
		command(app.getRosterScreen(), 52);
		until(() -> app.getCurrentScreen() instanceof AccountFormScreen, 5000);
		AccountFormScreen add = (AccountFormScreen) app.getCurrentScreen();
		selectRow(add, "Yahoo");
		((CheckBox) add.getSelectedItem()).setChecked(true); // FIRE on the network row
		add.onFire(); // that network's page: not logged in, so only a notice and "Set up"
		add.onLeftSoftKey(); // "Set up": not logged in to Yahoo, so its login opens
		until(() -> app.getCurrentScreen() instanceof SocialAccountsForm, 5000);
		SocialAccountsForm login = (SocialAccountsForm) app.getCurrentScreen();
		assertEquals("yahoo", Emulator.field(login, "selectedService"));
		Emulator.fill(login, "y" + TAG, "ypass");
		login.onLeftSoftKey();
		// Once the login notice is dismissed, the MIDlet must be back on the roster and, in time,
		// list the network among its transports.
		AlertScreen done = alert(3);
		assertTrue(done.message, done.message.startsWith(MainController.getText(Strings.LOGGED_IN_AS, "Yahoo!")));
		done.onLeftSoftKey();
		until(() -> app.getCurrentScreen() == app.getRosterScreen(), 5000);
		// logged in: the gateway's subscription is approved, it joins the transports, and the address is taken
		until(() -> app.getTransports() != null && app.getTransports().contains("yahoo"), 10000);
		// A second add on the same row now takes an address, and the contact filed for it must
		// appear with a nonzero subscription.
		command(app.getRosterScreen(), 52);
		until(() -> app.getCurrentScreen() instanceof AccountFormScreen, 5000);
		AccountFormScreen again = (AccountFormScreen) app.getCurrentScreen();
		selectRow(again, "Yahoo");
		((CheckBox) again.getSelectedItem()).setChecked(true);
		again.onFire();
		Emulator.fill(again, "friend@yahoo.com");
		again.onLeftSoftKey(); // subscribes to friend%yahoo.com@yahoo.localhost, which the gateway approves
		until(() -> app.findContact("friend%yahoo.com@yahoo.localhost") != null
				&& app.findContact("friend%yahoo.com@yahoo.localhost").subscription != 0, 10000);
	}
}
