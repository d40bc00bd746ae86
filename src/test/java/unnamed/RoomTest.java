package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chat rooms and ad-hoc group chats (issue 9, J25/J26) from the MIDlet against the local server,
 * with an XmppPeer as the second user.
 */
public class RoomTest {

	static final String TAG = "r" + System.currentTimeMillis() % 100000;
	static final String USER = "t3" + TAG;
	static MainController app;

	@BeforeClass
	public static void signIn() throws Exception {
		app = Emulator.signIn(USER, "secret1");
	}

	static void until(String what, Callable<Boolean> c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; screen " + app.getCurrentScreen());
			}
			Thread.sleep(50);
		}
	}

	/** FIRE on the screen (keyCode -5, game action FIRE). */
	static void fire(ChatView screen) {
		screen.onKeyDown(-5, 8);
	}

	/** The entry with this id in the open menu: the submenu, else the dialog menu, else the soft-key menu. */
	static Command2 menuEntry(ChatView screen, int id) throws Exception {
		until("the screen's menu", () -> Emulator.field(screen, "dialogs") != null || Emulator.field(screen, "dialogStack") != null, 3000);
		Stack<?> sub = (Stack<?>) Emulator.field(screen, "menuStack");
		Stack<?> dialogs = (Stack<?>) Emulator.field(screen, "dialogStack");
		Command2[] entries = sub != null && !sub.isEmpty() ? (Command2[]) Emulator.field(Emulator.field(sub.peek(), "list"), "entries")
				: dialogs != null && !dialogs.isEmpty() ? (Command2[]) Emulator.field(dialogs.peek(), "entries")
				: (Command2[]) Emulator.field(screen, "dialogs");
		for (Command2 c : entries) {
			if (c != null && c.commandId == id) {
				return c;
			}
		}
		throw new AssertionError("no menu entry " + id);
	}

	/** Picks the entry with this id from the open menu, as the menu does: it closes, then the screen gets the command. */
	static void choose(ChatView screen, int id) throws Exception {
		Command2 c = menuEntry(screen, id);
		screen.closeMenu();
		screen.onDialogChanged(c);
	}

	/** The text of the lines the chat screen shows for a conversation. */
	static String chatText(Object conversation) throws Exception {
		ChatPanel panel = (ChatPanel) Emulator.field(app.getChatScreen(), "rosterModel");
		Vector<?> convs = panel.getItems();
		int i = convs.indexOf(conversation);
		if (i < 0) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		for (Object line : ((Vector<?>) ((Vector<?>) Emulator.field(panel, "itemLists")).elementAt(i)).toArray()) {
			b.append(((Account) line).text).append('\n');
		}
		return b.toString();
	}

	/** Brings the rooms group row of the main list under the cursor. */
	static void selectRoomsGroup() throws Exception {
		app.showMainScreen();
		ChatScreen main = app.getRosterScreen();
		RosterList list = (RosterList) Emulator.field(main, "chatList");
		for (int i = 0; i < 50; i++) {
			if (list.getItemAt(i) == app.getRoomGroup()) {
				list.selectIndex(i);
				return;
			}
		}
		throw new AssertionError("no rooms group in the main list");
	}

	@Test
	public void ownerCreatesProtectedRoomPeerJoinsTheyChatOwnerKicks() throws Exception {
		final String room = "room" + TAG;
		// FIRE on the rooms group opens the rooms menu; "new protected chat room" opens ChatRoomScreen mode 3.
		selectRoomsGroup();
		ChatScreen main = app.getRosterScreen();
		fire(main);
		choose(main, 116);
		final ChatRoomScreen screen = (ChatRoomScreen) app.getCurrentScreen();
		Emulator.fill(screen, room);
		screen.stopPlayback();
		until("the password form", () -> (Integer) Emulator.field(screen, "mode") == 4, 10000);
		Emulator.fill(screen, "pw123", "pw123");
		screen.stopPlayback();
		until("the room in the rooms group", () -> app.getRoomGroup().findByName(room) != null, 10000);
		final Contact chat = app.getRoomGroup().findByName(room);
		assertEquals("visited rooms are stored", room, BoshSession.loadRooms()[BoshSession.loadRooms().length - 1].id);
		assertTrue("the chat is shown", app.getCurrentScreen() == app.getChatScreen());

		// the directory search (rooms menu -> search) lists it, marked as protected
		selectRoomsGroup();
		fire(main);
		choose(main, 114);
		final ChatRoomScreen search = (ChatRoomScreen) app.getCurrentScreen();
		Emulator.fill(search, room);
		search.stopPlayback();
		until("the room list", () -> (Integer) Emulator.field(search, "mode") == 7, 15000);
		assertEquals(room, ((String[]) Emulator.field(search, "roomNames"))[0]);
		assertEquals("true", ((String[]) Emulator.field(search, "lockedFlags"))[0]);
		assertTrue("the list is shown", app.getCurrentScreen() == search);
		search.onHintRequested();
		search.onHintRequested();

		XmppPeer peer = new XmppPeer("t3p" + TAG, "secret1");
		try {
			String roomJid = room + "@conference.localhost";
			peer.send("<presence to='" + roomJid + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			XmppPeer.Node refused = peer.await(n -> "presence".equals(n.name) && "error".equals(n.attr("type")), 5000);
			assertNotNull("no password: refused", refused);
			peer.send("<presence to='" + roomJid + "/bob'><x xmlns='http://jabber.org/protocol/muc'><password>pw123</password></x></presence>");
			peer.await(n -> "presence".equals(n.name) && (roomJid + "/bob").equals(n.attr("from")) && n.attr("type") == null, 5000);
			until("the join notice", () -> chatText(chat).contains("bob"), 15000);

			peer.send("<message to='" + roomJid + "' type='groupchat'><body>hi from bob</body></message>");
			until("bob's message", () -> chatText(chat).contains("hi from bob"), 15000);
			app.showChat(chat);
			RosterScreen chats = app.getChatScreen();
			chats.accept("hello bob");
			peer.await(n -> "message".equals(n.name) && "hello bob".equals(n.childText("body")), 5000);

			// moderation menu (19) -> kick (15) -> the participant list -> choose bob, left soft key
			choose(chats, 19);
			choose(chats, 15);
			until("the participant list", () -> (Integer) Emulator.field(chats, "state") == 3 && Emulator.field(chats, "domainChooser") != null, 15000); // STATE_DOMAIN, built
			String[] nicks = (String[]) Emulator.field(chats, "domains");
			assertEquals("bob", nicks[0]);
			chats.stopPlayback();
			XmppPeer.Node kicked = peer.await(n -> "presence".equals(n.name) && "unavailable".equals(n.attr("type"))
					&& (roomJid + "/bob").equals(n.attr("from")), 5000);
			assertTrue(kicked.child("x").children.stream().anyMatch(s -> "307".equals(s.attr("code"))));
			until("the kick notice", () -> chatText(chat).contains("bob"), 15000);

			// closing the room's tab leaves the room: nobody is left in it
			choose(chats, 2);
			until("an empty room", () -> peer.request("<iq type='get' id='%s' to='conference.localhost'><occupants xmlns='http://quabedor.com/protocol/rooms' room='"
					+ room + "'/></iq>").child("occupants").children.isEmpty(), 10000);
		} finally {
			peer.close();
		}
	}

	/** A peer in the MIDlet user's roster (subscribed, in the group) and the main-list row of what matches. */
	static int addContact(XmppPeer peer, final String group, final boolean contactRow) throws Exception {
		app.getSession().updateRosterItem(peer.jid, null, 0, new String[] {group});
		peer.send("<presence/>");
		app.getSession().sendPresence(5, peer.jid, null, 0);
		peer.await(n -> "presence".equals(n.name) && "subscribe".equals(n.attr("type")), 15000);
		peer.send("<presence to='" + USER + "@localhost' type='subscribed'/>");
		final RosterList list = (RosterList) Emulator.field(app.getRosterScreen(), "chatList");
		final int[] row = {-1};
		until("the contact in the main list", () -> {
			for (int i = 0; i < 50 && list.getItemAt(i) != null; i++) {
				Object o = list.getItemAt(i);
				if (o instanceof ContactGroup && group.equals(((ContactGroup) o).title) && ((ContactGroup) o).getItems().size() > 0
						&& ((Contact2) ((ContactGroup) o).getAllEntries().elementAt(0)).isAvailable()) { // its presence is in
					if (!contactRow) {
						row[0] = i;
						return true;
					}
					((ContactGroup) o).expanded = true;
					list.refreshList();
				}
				if (contactRow && o instanceof Contact2 && peer.jid.equals(((Contact2) o).jid)) {
					row[0] = i;
					return true;
				}
			}
			return false;
		}, 25000);
		app.showMainScreen();
		list.selectIndex(row[0]);
		return row[0];
	}

	@Test
	public void chatOnContactGroupInvitesItsMembers() throws Exception {
		XmppPeer peer = new XmppPeer("t3g" + TAG, "secret1");
		try {
			addContact(peer, "team" + TAG, false);
			ChatScreen main = app.getRosterScreen();
			fire(main);
			choose(main, 12);
			XmppPeer.Node invite = peer.await(n -> "message".equals(n.name) && n.child("x") != null
					&& n.child("x").child("invite") != null, 15000);
			assertTrue(invite.attr("from").endsWith("@conference.localhost"));
			until("the group chat", () -> app.getChatScreen() != null
					&& app.getChatScreen().findParticipant(invite.attr("from").substring(0, invite.attr("from").indexOf('@'))) != null, 5000);
		} finally {
			peer.close();
		}
	}

	@Test
	public void messageToContactIsSentAndStoredInSent() throws Exception {
		XmppPeer peer = new XmppPeer("t3m" + TAG, "secret1");
		try {
			addContact(peer, "mates" + TAG, true);
			ChatScreen main = app.getRosterScreen();
			fire(main);
			choose(main, 91);
			app.getOpenDialer().accept("note for " + peer.user);
			peer.await(n -> "message".equals(n.name) && ("note for " + peer.user).equals(n.childText("body")), 15000);
			boolean stored = false;
			for (Object r : Account.loadRecords(2, false)) {
				stored |= ("note for " + peer.user).equals(Account.getFormattedText(2, ((BoshSession) r).kind));
			}
			assertTrue("stored in Sent", stored);
			// the inbox (main menu 100) -> Sent (102) lists it
			app.showMainScreen();
			choose(main, 100);
			choose(main, 102);
			final ListScreen sent = (ListScreen) app.getCurrentScreen();
			until("the Sent list", () -> Emulator.field(sent, "items3") != null, 5000);
			boolean listed = false;
			for (Object r : (Vector<?>) Emulator.field(sent, "items3")) {
				listed |= peer.jid.equals(((BoshSession) r).birthMonth);
			}
			assertTrue("listed in Sent", listed);
			app.showMainScreen();
		} finally {
			peer.close();
		}
	}

	private static Presence roomPresence(String... codes) {
		Presence p = new Presence(null, new java.util.Hashtable());
		p.setAttribute("from", "room@conference.localhost/nick");
		XmlElement x = Account.addChild(p, "x", "http://jabber.org/protocol/muc#user");
		for (String code : codes) {
			Account.setAttr(Account.addChild(x, "status", null), "code", code);
		}
		return p;
	}

	private static Presence roomError(String condition, String legacyCode) {
		Presence p = new Presence(null, new java.util.Hashtable());
		p.setAttribute("type", "error");
		XmlElement error = Account.addChild(p, "error", null);
		Account.setAttr(error, "code", legacyCode);
		if (condition != null) {
			Account.addChild(error, condition, "urn:ietf:params:xml:ns:xmpp-stanzas");
		}
		return p;
	}

	@Test
	public void statusCodesAndRoomErrors() {
		// 201/301/307 are taken whatever comes with them; 110, 100 and 170 alone are not
		assertEquals(201, Account.getStatusCode(roomPresence("110", "201")));
		assertEquals(307, Account.getStatusCode(roomPresence("307", "110")));
		assertEquals(301, Account.getStatusCode(roomPresence("301")));
		assertEquals(-1, Account.getStatusCode(roomPresence("110", "100", "170")));
		// room join errors by condition, and by legacy code alone; a presence never gets the IQ mapping
		String[] conditions = {"forbidden", "not-allowed", "not-authorized", "registration-required", "conflict", "not-acceptable", "item-not-found", "service-unavailable"};
		int[] codes = {2, 6, 7, 7, 8, 9, 10, 11};
		for (int i = 0; i < codes.length; i++) {
			assertEquals(conditions[i], codes[i], Account.getErrorCode(roomError(conditions[i], null)));
		}
		assertEquals(7, Account.getErrorCode(roomError(null, "401")));
		assertEquals(11, Account.getErrorCode(roomError(null, "503")));
		assertEquals(-1, Account.getErrorCode(roomPresence()));
	}

	@Test
	public void visitedRoomsKeepTheFiveLatest() {
		RecentList rooms = new RecentList("rooms");
		for (int i = 1; i <= 6; i++) {
			rooms.push(new Contact("v" + i));
		}
		rooms.push(new Contact("v3"));
		Contact[] kept = rooms.toArray();
		String order = "";
		for (Contact c : kept) {
			order += c.id + " ";
		}
		assertEquals("v3 v6 v5 v4 v2 ", order);
	}
}
