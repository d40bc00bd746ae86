/*
 * Drives the MIDlet by emulated key presses against a local XMPP server to test chat rooms, group
 * invitations and group messages. XmppPeer objects act as the other users: they send raw stanzas
 * and await matching replies. All tests share the static app and the per-run TAG, which goes into
 * every user, room and group name. Most UI tests sign in again first and close their peers in
 * finally. Progress is observed by polling the screen text or private fields read through
 * Emulator.field. The last three tests call Account, RecentList and Presence directly, without
 * keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chat rooms and ad-hoc group chats (issues 9 and 18, J25/J26, the group message of J24) from the
 * MIDlet against the local server, driven by keys and checked on the screen, with XmppPeers as the
 * other users.
 */
public class RoomTest {

	/**
	 * The clock modulo 100000 with an "r" prefix gives names such as "r45678", so rooms and users
	 * from an earlier run against the same server don't collide with this run's.
	 */
	static final String TAG = "r" + System.currentTimeMillis() % 100000;
	static final String USER = "t3" + TAG;
	/**
	 * Each signIn replaces app, and every helper below reads it, so the helpers always act on the
	 * latest session.
	 */
	static MainController app;

	@BeforeClass
	public static void signIn() throws Exception {
		app = Emulator.signIn(USER, "secret1");
	}

	/**
	 * Calls c every 50 ms until it returns true. After ms milliseconds it throws an AssertionError
	 * naming what was awaited, the current screen, and the screen text with newlines turned into
	 * '|'. An exception thrown by c ends the wait at once instead of counting as false.
	 */
	static void until(String what, Callable<Boolean> c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; screen " + app.getCurrentScreen() + ": " + Emulator.screenText().replace('\n', '|'));
			}
			Thread.sleep(50);
		}
	}

	static boolean onScreen(String text) throws Exception {
		return Emulator.screenText().contains(text);
	}

	/** A notice's text, its lines wrapped on the screen. */
	static boolean noticeShows(String text) throws Exception {
		// Newlines become spaces because wrapping can split the expected sentence across lines.
		// The screen must also be an AlertScreen, so plain text elsewhere doesn't count.
		return app.getCurrentScreen() instanceof AlertScreen && Emulator.screenText().replace('\n', ' ').contains(text);
	}

	static int chatState() throws Exception {
		// The chat screen's private state is read by reflection. The assertions below use 1 for
		// the chat itself, 2 for the occupant list and 3 for the moderation participant list.
		return (Integer) Emulator.field(app.getChatScreen(), "state");
	}

	/** J26: a protected room by keys: its password form, a peer joins with the password, both talk, the occupant list opened and left, a kick, a role changed, the tab closed. */
	@Test
	public void ownerCreatesProtectedRoomPeerJoinsTheyChatOwnerModerates() throws Exception {
		final String room = "room" + TAG;
		app = Emulator.signIn(USER, "secret1");
		ChatTest.select(app.getRoomGroup());
		Emulator.fire(); // the rooms menu
		Emulator.choose(116); // new protected chat room
		final ChatRoomScreen form = (ChatRoomScreen) app.getCurrentScreen();
		Emulator.fill(form, room);
		Emulator.leftSoft(); // Join
		// The password step is still the same form object, so the check pairs screen identity with
		// the confirm-password label.
		until("the password form", () -> app.getCurrentScreen() == form && onScreen(MainController.getText(Strings.CONFIRM_PASSWORD_LABEL)), 10000);
		Emulator.leftSoft(); // OK with no password: a notice, closed by its OK
		// The notice text is built from the same format and label the MIDlet uses, so the check
		// follows the active translation.
		String required = MainController.getText(Strings.ROOM_FIELD_REQUIRED_FORMAT, MainController.getText(Strings.PASSWORD_LABEL));
		until("the password notice", () -> noticeShows(required), 5000);
		Emulator.leftSoft();
		until("the password form again", () -> app.getCurrentScreen() == form && onScreen(MainController.getText(Strings.CONFIRM_PASSWORD_LABEL)), 5000);
		Emulator.fill(form, "pw123", "pw123");
		Emulator.leftSoft(); // OK
		until("the room's chat", () -> app.getCurrentScreen() == app.getChatScreen() && onScreen(room), 10000);
		assertTrue(app.getRoomGroup().findByName(room) != null);
		// The room just joined must be the last entry of the stored room list.
		assertEquals("visited rooms are stored", room, BoshSession.loadRooms()[BoshSession.loadRooms().length - 1].id);

		XmppPeer peer = new XmppPeer("t3p" + TAG, "secret1");
		try {
			String roomJid = room + "@conference.localhost";
			// The join with the password is kept for the re-join after the kick.
			String join = "<presence to='" + roomJid + "/bob'><x xmlns='http://jabber.org/protocol/muc'><password>pw123</password></x></presence>";
			// The first attempt carries no password and must be answered by a presence of type
			// error.
			peer.send("<presence to='" + roomJid + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			assertNotNull("no password: refused", peer.await(n -> "presence".equals(n.name) && "error".equals(n.attr("type")), 5000));
			peer.send(join);
			// A presence from bob's own room JID with no type attribute means bob is now in the
			// room.
			peer.await(n -> "presence".equals(n.name) && (roomJid + "/bob").equals(n.attr("from")) && n.attr("type") == null, 5000);
			String joined = MainController.getText(Strings.GROUP_ADDED, "bob");
			until("the join notice", () -> onScreen(joined), 15000);
			peer.send("<message to='" + roomJid + "' type='groupchat'><body>hi from bob</body></message>");
			until("bob's message", () -> onScreen("hi from bob"), 15000);
			Emulator.fire(); // write
			RosterTest.type("hello bob");
			// The phone's line must reach bob as a message body and also stay visible in the
			// phone's chat.
			peer.await(n -> "message".equals(n.name) && "hello bob".equals(n.childText("body")), 5000);
			assertTrue(onScreen("hello bob"));

			// the occupant list (menu: 5), left with Back and with LEFT
			for (int back : new int[] {0, Canvas.LEFT}) {
				Emulator.leftSoft();
				Emulator.choose(5);
				until("the occupant list", () -> chatState() == 2 && app.getCurrentScreen() == app.getChatScreen() && onScreen("bob"), 10000);
				if (back == 0) {
					Emulator.rightSoft();
				} else {
					Emulator.key(back);
				}
				assertEquals("back in the chat", 1, chatState());
				assertTrue(onScreen("hello bob"));
			}

			// moderation (19) -> kick (15): the participant list, bob, the left soft key
			Emulator.leftSoft();
			Emulator.choose(19);
			Emulator.choose(15);
			// A non-null participantList means the participants have loaded, and the list is only
			// then safe to act on.
			until("the participant list", () -> chatState() == 3 && Emulator.field(app.getChatScreen(), "participantList") != null, 15000);
			assertEquals("bob", ((String[]) Emulator.field(app.getChatScreen(), "participants"))[0]);
			Emulator.leftSoft();
			// The kick reaches bob as an unavailable presence from his room JID. The next
			// assertion requires status code 307 among the children of its x element.
			XmppPeer.Node kicked = peer.await(n -> "presence".equals(n.name) && "unavailable".equals(n.attr("type"))
					&& (roomJid + "/bob").equals(n.attr("from")), 5000);
			assertTrue(kicked.child("x").children.stream().anyMatch(s -> "307".equals(s.attr("code"))));

			// bob comes back and is made a moderator (19 -> 17)
			peer.send(join);
			// The first join notice precedes "bob: hi from bob". Only a join notice written after
			// bob's last line shows he has re-joined.
			until("bob back", () -> chatText().lastIndexOf(joined) > chatText().lastIndexOf("bob: "), 15000);
			Emulator.leftSoft();
			Emulator.choose(19);
			Emulator.choose(17);
			until("the participant list", () -> chatState() == 3 && Emulator.field(app.getChatScreen(), "participantList") != null, 15000);
			Emulator.leftSoft();
			// bob sees his own presence with role moderator, which shows the role change reached
			// the server before the phone's notice is checked.
			peer.await(n -> "presence".equals(n.name) && (roomJid + "/bob").equals(n.attr("from")) && n.child("x") != null
					&& n.child("x").child("item") != null && "moderator".equals(n.child("x").child("item").attr("role")), 5000);
			until("the role notice", () -> onScreen("bob (moderator)"), 15000);

			// closing the room's tab leaves the room: nobody is left in it
			peer.send("<presence to='" + roomJid + "/bob' type='unavailable'/>");
			Emulator.leftSoft();
			Emulator.choose(2);
			until("an empty room", () -> occupants(peer, room) == 0, 10000);
		} finally {
			peer.close();
		}
	}

	/** J26: FIRE on a person in a room's occupant list draws that person's menu at once; its entries say what they do. */
	@Test
	public void occupantMenuIsDrawnAtOnce() throws Exception {
		final String room = "open" + TAG;
		String roomJid = room + "@conference.localhost";
		app = Emulator.signIn(USER, "secret1");
		newRoom(room);
		until("the room's chat", () -> app.getCurrentScreen() == app.getChatScreen() && onScreen(room), 10000);
		XmppPeer peer = new XmppPeer("t3q" + TAG, "secret1");
		try {
			// The peer joins under its own user name as nick, and that name is then looked up in
			// the occupant list.
			peer.send("<presence to='" + roomJid + "/" + peer.user + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			until("the join notice", () -> onScreen(MainController.getText(Strings.GROUP_ADDED, peer.user)), 15000);
			openOccupantMenu(peer.user);
			assertTrue(onScreen(MainController.getText(Strings.PRIVATE_CHAT)));
			// Polled rather than asserted, because the device display only matches the freshly
			// painted image once a repaint has happened.
			until("the menu on the phone's display", () -> shownAsPainted(), 3000);
			// its first entry asks the person for a subscription, and says so; for a contact, a notice says it is one
			assertTrue(Emulator.screenText(), onScreen("Add contact"));
			// The peer announces itself as available before the phone sends it a subscription
			// request.
			peer.send("<presence/>");
			Emulator.choose(11);
			peer.await(n -> "presence".equals(n.name) && "subscribe".equals(n.attr("type")), 10000);
			peer.send("<presence to='" + USER + "@localhost' type='subscribed'/>");
			// After "subscribed", the peer becomes a contact, so the same menu entry must now give
			// the "already in your contact list" notice instead of a new request.
			Emulator.poll(() -> app.findContact(peer.jid) != null);
			openOccupantMenu(peer.user);
			Emulator.choose(11);
			until("the notice", () -> noticeShows(peer.user + " is already in your contact list."), 5000);
			Emulator.leftSoft(); // OK
			until("the occupant list", () -> app.getCurrentScreen() == app.getChatScreen() && chatState() == 2, 5000);
			Emulator.rightSoft(); // back in the chat
			Emulator.leftSoft();
			Emulator.choose(2); // leave
			// The wait ends on the phone's unavailable presence from the room, which is the proof
			// that "leave" was sent.
			peer.await(n -> "presence".equals(n.name) && "unavailable".equals(n.attr("type")) && n.attr("from").startsWith(roomJid + "/")
					&& !n.attr("from").endsWith("/bob"), 10000);
		} finally {
			peer.close();
		}
	}

	/** J26: "New chat room" with a taken name: the notice stays until OK; a peer's room is not joined, the own room keeps its one tab. */
	@Test
	public void aTakenRoomNameIsReportedAndNotJoined() throws Exception {
		final String mine = "mine" + TAG, theirs = "theirs" + TAG;
		app = Emulator.signIn(USER, "secret1");
		newRoom(mine);
		until("the room's chat", () -> app.getCurrentScreen() == app.getChatScreen() && onScreen(mine), 10000);
		XmppPeer peer = new XmppPeer("t3x" + TAG, "secret1");
		try {
			// bob joins the phone's room, so that room has two occupants for the later count.
			peer.send("<presence to='" + mine + "@conference.localhost/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			until("the join notice", () -> onScreen(MainController.getText(Strings.GROUP_ADDED, "bob")), 15000);
			peer.send("<presence to='" + theirs + "@conference.localhost/owner'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			peer.await(n -> "presence".equals(n.name) && (theirs + "@conference.localhost/owner").equals(n.attr("from")), 5000);
			// The peer creates the other room as owner and submits an empty configuration form,
			// which lets others join it.
			peer.request("<iq type='set' id='%s' to='" + theirs + "@conference.localhost'><query xmlns='http://jabber.org/protocol/muc#owner'>"
					+ "<x xmlns='jabber:x:data' type='submit'/></query></iq>"); // unlocked: anybody may join
			Emulator.rightSoft(); // the contact list
			// Both names are taken: the first by the peer's room, the second by the phone's own
			// room. Each must give the notice, keep it for 1.5 s, return to the name form on OK,
			// and be left by Cancel.
			for (String room : new String[] {theirs, mine}) {
				newRoom(room);
				String exists = MainController.getText(RosterScreen.TXT_ROOM_EXISTS, room);
				until("the notice", () -> noticeShows(exists), 10000);
				Thread.sleep(1500);
				assertTrue("the notice stays", noticeShows(exists));
				Emulator.leftSoft(); // OK
				until("the name form", () -> app.getCurrentScreen() instanceof ChatRoomScreen, 5000);
				Emulator.rightSoft(); // Cancel
			}
			// Counting occupants from the server shows that neither attempt joined: the peer's
			// room still has only its owner, and the own room still has the phone and bob.
			assertEquals("the peer's room has only its owner", 1, occupants(peer, theirs));
			assertEquals("the own room keeps both", 2, occupants(peer, mine));
			String tabs = "";
			// Only Contact items whose id is one of the two names are collected. With the own room
			// open once, the string is exactly the own name and a space.
			for (Object chat : app.getChatScreen().getItems()) {
				String id = chat instanceof Contact ? ((Contact) chat).id : "";
				tabs += id.equals(mine) || id.equals(theirs) ? id + " " : "";
			}
			assertEquals("the tabs", mine + " ", tabs);
		} finally {
			peer.close();
		}
	}

	/** Issue 33: FIRE on a joined room in the contact list shows its chat in its one tab; on a room left, it joins it again. */
	@Test
	public void aVisitedRoomOpensFromTheContactList() throws Exception {
		final String first = "cafe" + TAG, second = "bar" + TAG;
		app = Emulator.signIn(USER, "secret1");
		newRoom(first);
		until("the first room's chat", () -> app.getCurrentScreen() == app.getChatScreen() && onScreen(first), 10000);
		Emulator.rightSoft();
		newRoom(second);
		final Contact room = app.getRoomGroup().findByName(first);
		// The chat panel is fetched once, and its current item tells which room's chat is in
		// front.
		final Object chats = Emulator.field(app.getChatScreen(), "chatPanel");
		// The second room is known to be showing once the front item is no longer the first room.
		until("the second room's chat", () -> app.getCurrentScreen() == app.getChatScreen() && ((ChatPanel) chats).getCurrentItem() != room, 10000);
		XmppPeer peer = new XmppPeer("t3v" + TAG, "secret1");
		try {
			String roomJid = first + "@conference.localhost";
			// bob keeps the first room in existence after the phone leaves, so round 1 re-joins
			// the same room.
			peer.send("<presence to='" + roomJid + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>"); // the room outlives the phone's leaving
			peer.await(n -> "presence".equals(n.name) && (roomJid + "/bob").equals(n.attr("from")), 5000);
			// This matches any presence from the room except bob's, so it catches the phone's own
			// presences.
			XmppPeer.Match phone = n -> "presence".equals(n.name) && n.attr("from").startsWith(roomJid + "/") && !n.attr("from").endsWith("/bob");
			// A type of null means the phone is present in the room.
			assertEquals("the phone is in the room", null, peer.await(phone, 5000).attr("type"));
			// Round 0 opens the joined room from the contact list and then leaves it. Round 1
			// opens the left room, which must join it again. Both rounds require exactly one tab
			// for the room.
			for (int round = 0; round < 2; round++) {
				Emulator.rightSoft(); // the contact list
				ChatTest.select(app.getRoomGroup());
				Emulator.key(Canvas.RIGHT); // the rooms shown
				ChatTest.select(room);
				Emulator.fire();
				until("the first room's chat", () -> app.getCurrentScreen() == app.getChatScreen() && ((ChatPanel) chats).getCurrentItem() == room, 10000);
				int tabs = 0;
				for (Object chat : app.getChatScreen().getItems()) {
					tabs += chat == room ? 1 : 0;
				}
				assertEquals("one tab", 1, tabs);
				if (round == 0) {
					Emulator.leftSoft();
					Emulator.choose(2); // leave
					assertEquals("the phone left", "unavailable", peer.await(phone, 10000).attr("type"));
				}
			}
			// This is the phone's presence after round 1's re-join: it must be available again.
			assertEquals("the phone is back", null, peer.await(phone, 10000).attr("type"));
		} finally {
			peer.close();
		}
	}

	/** From the contact list by keys: the rooms menu, "New chat room" (its prompt says it makes a new room), the name typed, Join. */
	static void newRoom(String name) throws Exception {
		ChatTest.select(app.getRoomGroup());
		Emulator.fire();
		Emulator.choose(115);
		// The prompt must say that a new room is made; this tells this entry apart from the search
		// entry.
		assertTrue(Emulator.screenText(), Emulator.screenText().replace('\n', ' ').contains("Enter the name of the new chat room."));
		Emulator.fill(app.getCurrentScreen(), name);
		Emulator.leftSoft();
	}

	/** How many people the room has, as the room stand-in counts them. */
	static int occupants(XmppPeer peer, String room) throws Exception {
		// The occupants are counted as the children of the occupants element in the server's reply
		// to this query.
		return peer.request("<iq type='get' id='%s' to='conference.localhost'><occupants xmlns='http://quabedor.com/protocol/rooms' room='"
				+ room + "'/></iq>").child("occupants").children.size();
	}

	/** From the room's chat: the occupant list (menu: 5), DOWN to the nick, FIRE: that person's menu. */
	static void openOccupantMenu(String nick) throws Exception {
		Emulator.leftSoft();
		Emulator.choose(5);
		until("the occupant list", () -> chatState() == 2 && onScreen(nick), 10000);
		SelectList list = (SelectList) Emulator.field(app.getChatScreen(), "participantList");
		// The participants array and the list share indices, so the list is stepped DOWN until the
		// selected name equals nick.
		while (!nick.equals(((String[]) Emulator.field(app.getChatScreen(), "participants"))[list.getSelectedIndex()])) {
			Emulator.key(Canvas.DOWN);
		}
		Emulator.fire();
	}

	/** Whether the phone's display shows what the MIDlet paints now (it was repainted since the last change). */
	static boolean shownAsPainted() throws Exception {
		return samePixels(org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage(), Emulator.screenImage());
	}

	/** Whether two images of the screen are the same, pixel for pixel. */
	static boolean samePixels(javax.microedition.lcdui.Image shown, javax.microedition.lcdui.Image now) {
		// Both images are read at the size of now: 240×320 gives two arrays of 76800 ints each.
		// They are compared in one call.
		int w = now.getWidth(), h = now.getHeight();
		int[] a = new int[w * h], b = new int[w * h];
		shown.getRGB(a, 0, w, 0, 0, w, h);
		now.getRGB(b, 0, w, 0, 0, w, h);
		return java.util.Arrays.equals(a, b);
	}

	/** The lines of the chat shown. */
	static String chatText() throws Exception {
		ChatPanel panel = (ChatPanel) Emulator.field(app.getChatScreen(), "chatPanel");
		// itemLists holds one vector of lines per chat item, at the same index as the item in
		// getItems. The current item's index picks the vector, and each line's text is joined with
		// a newline.
		int i = panel.getItems().indexOf(panel.getCurrentItem());
		StringBuilder b = new StringBuilder();
		for (Object line : ((Vector<?>) ((Vector<?>) Emulator.field(panel, "itemLists")).elementAt(i)).toArray()) {
			b.append(((Account) line).text).append('\n');
		}
		return b.toString();
	}

	/** J26: a peer's protected room found by the directory search, joined from the list; the password prompt takes the password. */
	@Test
	public void joinsAProtectedRoomFromTheDirectory() throws Exception {
		final String room = "vault" + TAG;
		String roomJid = room + "@conference.localhost";
		XmppPeer peer = new XmppPeer("t3o" + TAG, "secret1");
		try {
			peer.send("<presence to='" + roomJid + "/owner'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			peer.await(n -> "presence".equals(n.name) && (roomJid + "/owner").equals(n.attr("from")), 5000);
			// The peer creates the room and submits a configuration making it public and
			// password-protected with the secret pw9. The IQ must come back as type result.
			assertEquals("result", peer.request("<iq type='set' id='%s' to='" + roomJid + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
					+ "<x xmlns='jabber:x:data' type='submit'><field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig</value></field>"
					+ "<field var='muc#roomconfig_publicroom'><value>1</value></field><field var='muc#roomconfig_passwordprotectedroom'><value>1</value></field>"
					+ "<field var='muc#roomconfig_roomsecret'><value>pw9</value></field></x></query></iq>").attr("type"));

			app = Emulator.signIn(USER, "secret1");
			// a new room by the name of this one: "already exists", closed by OK
			ChatTest.select(app.getRoomGroup());
			Emulator.fire();
			Emulator.choose(115); // new chat room
			final ChatRoomScreen form = (ChatRoomScreen) app.getCurrentScreen();
			Emulator.fill(form, room);
			Emulator.leftSoft(); // Join
			// The room exists before the phone tries to create it, so "New chat room" must report
			// it instead of joining it.
			String exists = MainController.getText(RosterScreen.TXT_ROOM_EXISTS, room);
			until("the notice", () -> noticeShows(exists), 10000);
			Emulator.leftSoft();
			until("the name form", () -> app.getCurrentScreen() == form && onScreen(MainController.getText(Strings.ROOM_NAME_LABEL)), 5000);
			Emulator.rightSoft(); // Cancel

			ChatTest.select(app.getRoomGroup());
			Emulator.fire();
			Emulator.choose(114); // search chat rooms
			final ChatRoomScreen search = (ChatRoomScreen) app.getCurrentScreen();
			Emulator.fill(search, room);
			Emulator.leftSoft();
			// Mode 7 is the result list; the room name must also be on screen before it is used.
			until("the room list", () -> app.getCurrentScreen() == search && (Integer) Emulator.field(search, "mode") == 7 && onScreen(room), 15000);
			// The first result carries a locked flag of "true", matching the password protection
			// set above.
			assertEquals("true", ((String[]) Emulator.field(search, "lockedFlags"))[0]);
			SelectList list = (SelectList) Emulator.field(search, "roomList");
			while (list.getSelectedIndex() != 0) {
				Emulator.key(Canvas.DOWN);
			}
			Emulator.fire(); // join
			// Joining a locked room switches the same screen to mode 8, the password prompt,
			// instead of joining at once.
			until("the password prompt", () -> app.getCurrentScreen() == search && (Integer) Emulator.field(search, "mode") == 8
					&& onScreen(MainController.getText(Strings.PASSWORD_LABEL)), 15000);
			// no password, then a wrong one: each answered by a notice that OK closes
			String required = MainController.getText(Strings.ROOM_FIELD_REQUIRED_FORMAT, MainController.getText(Strings.PASSWORD_LABEL));
			String wrong = MainController.getText(RosterScreen.TXT_ROOM_ERROR_CODE_2);
			// The empty entry must give the "required" notice. "pw8" reaches the server and must
			// give the error notice for code 2. Both return to the prompt in mode 8.
			for (String typed : new String[] {"", "pw8"}) {
				Emulator.fill(search, typed);
				Emulator.leftSoft();
				until("the notice", () -> noticeShows(typed.isEmpty() ? required : wrong), 10000);
				Emulator.leftSoft();
				until("the prompt again", () -> app.getCurrentScreen() == search && (Integer) Emulator.field(search, "mode") == 8
						&& onScreen(MainController.getText(Strings.PASSWORD_LABEL)), 5000);
			}
			Emulator.fill(search, "pw9");
			Emulator.leftSoft();
			// Seeing "owner" on screen shows that the phone joined the peer's room, not a new one.
			until("the room's chat", () -> app.getCurrentScreen() == app.getChatScreen() && onScreen(room) && onScreen("owner"), 15000);
			Emulator.leftSoft();
			Emulator.choose(2); // leave
			peer.await(n -> "presence".equals(n.name) && "unavailable".equals(n.attr("type")) && n.attr("from").startsWith(roomJid + "/"), 10000);
		} finally {
			peer.close();
		}
	}

	/** J26: a search with a second page of rooms: More shows that page as search results, and back returns to the search form. */
	@Test
	public void aFurtherPageOfSearchResultsGoesBackToTheSearch() throws Exception {
		final String term = "pg" + TAG;
		XmppPeer peer = new XmppPeer("t3g" + TAG, "secret1");
		try {
			// The letters 'a' to 'k' give 11 rooms, one more than a page, so the results need a
			// second page.
			for (char c = 'a'; c <= 'k'; c++) { // 11 public rooms: a page of 10 and one more
				String roomJid = term + c + "@conference.localhost";
				peer.send("<presence to='" + roomJid + "/owner'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
				peer.await(n -> "presence".equals(n.name) && (roomJid + "/owner").equals(n.attr("from")), 5000);
				// Each room is made public so that the directory search lists it.
				peer.request("<iq type='set' id='%s' to='" + roomJid + "'><query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'>"
						+ "<field var='muc#roomconfig_publicroom'><value>1</value></field></x></query></iq>");
			}
			app = Emulator.signIn(USER, "secret1");
			ChatTest.select(app.getRoomGroup());
			Emulator.fire();
			Emulator.choose(114); // search chat rooms
			final ChatRoomScreen search = (ChatRoomScreen) app.getCurrentScreen();
			Emulator.fill(search, term);
			Emulator.leftSoft();
			until("the first page", () -> app.getCurrentScreen() == search && (Integer) Emulator.field(search, "mode") == 7 && onScreen(term + "a"), 15000);
			Emulator.leftSoft(); // More
			until("the second page", () -> app.getCurrentScreen() == search && onScreen(term + "k"), 15000);
			// The second page stays in mode 7, so Back must leave the results for the search form.
			assertEquals(7, Emulator.field(search, "mode"));
			Emulator.rightSoft(); // Back
			assertTrue(Emulator.screenText(), onScreen(MainController.getText(Strings.SEARCH_TERM_LABEL)));
		} finally {
			peer.close();
		}
	}

	/** J25 and the group message: chat on a group invites each member, one message each; the message prompt names the group. */
	@Test
	public void chatOnContactGroupInvitesItsMembers() throws Exception {
		XmppPeer p1 = new XmppPeer("t3g" + TAG, "secret1");
		XmppPeer p2 = new XmppPeer("t3h" + TAG, "secret1");
		try {
			String team = "team" + TAG;
			ChatTest.addContact(p1, team);
			ChatTest.addContact(p2, team);
			// The group is looked up before the new sign-in; its id supplies the room JID prefix
			// checked below.
			ContactGroup group = app.findGroup(team);
			app = Emulator.signIn(USER, "secret1");
			ChatTest.select(group);
			Emulator.fire();
			Emulator.choose(12);
			for (XmppPeer p : new XmppPeer[] {p1, p2}) {
				XmppPeer.Node invite = p.await(n -> "message".equals(n.name) && n.child("x") != null && n.child("x").child("invite") != null, 15000);
				// Each invite must come from a room whose JID starts with the group's id, so the
				// room is named after the group.
				assertTrue(invite.attr("from").startsWith(group.id + "@conference.localhost"));
			}
			until("the group chat", () -> app.getCurrentScreen() == app.getChatScreen() && onScreen(team), 10000);

			Emulator.rightSoft();
			ChatTest.select(group);
			Emulator.fire();
			Emulator.choose(94); // a message to the group
			// The text form's title must name the group, so the user can see where the message
			// goes.
			assertTrue(MainController.getTextForm().getTitle().contains(team));
			RosterTest.type("to the team");
			for (XmppPeer p : new XmppPeer[] {p1, p2}) {
				p.await(n -> "message".equals(n.name) && "to the team".equals(n.childText("body")), 15000);
			}
			Emulator.leftSoft(); // OK on the "message sent" note
			until("the contact list", () -> app.getCurrentScreen() == app.getRosterScreen(), 5000);
		} finally {
			p1.close();
			p2.close();
		}
	}

	@Test
	public void messageToContactIsSentAndStoredInSent() throws Exception {
		XmppPeer peer = new XmppPeer("t3m" + TAG, "secret1");
		try {
			ChatTest.addContact(peer, "mates" + TAG);
			app = Emulator.signIn(USER, "secret1");
			ChatTest.select(peer.jid);
			Emulator.fire();
			Emulator.choose(91);
			RosterTest.type("note for " + peer.user);
			peer.await(n -> "message".equals(n.name) && ("note for " + peer.user).equals(n.childText("body")), 15000);
			boolean stored = false;
			// The record store at index 2 is the Sent box here. Each entry's kind selects the
			// stored text that is compared with the message.
			for (Object r : Account.loadRecords(2, false)) {
				stored |= ("note for " + peer.user).equals(Account.getRecordText(2, ((BoshSession) r).kind));
			}
			assertTrue("stored in Sent", stored);
			// the inbox (main menu 100) -> Sent (102) lists it
			Emulator.leftSoft(); // OK on the "message sent" note
			until("the contact list", () -> app.getCurrentScreen() == app.getRosterScreen(), 5000);
			Emulator.leftSoft();
			Emulator.choose(100);
			Emulator.choose(102);
			final ListScreen sent = (ListScreen) app.getCurrentScreen();
			until("the Sent list", () -> Emulator.field(sent, "entries") != null, 5000);
			boolean listed = false;
			for (Object r : (Vector<?>) Emulator.field(sent, "entries")) {
				// A Sent entry's birthMonth field must hold the peer's JID for the message to
				// count as listed.
				listed |= peer.jid.equals(((BoshSession) r).birthMonth);
			}
			assertTrue("listed in Sent", listed);
			Emulator.rightSoft();
		} finally {
			peer.close();
		}
	}

	private static Presence roomPresence(String... codes) {
		// The presence comes from a room nick and has a muc#user x element holding one status
		// child per code given.
		Presence p = new Presence(null, new java.util.Hashtable());
		p.setAttribute("from", "room@conference.localhost/nick");
		XmlElement x = Account.addChild(p, "x", "http://jabber.org/protocol/muc#user");
		for (String code : codes) {
			Account.setAttr(Account.addChild(x, "status", null), "code", code);
		}
		return p;
	}

	private static Presence roomError(String condition, String legacyCode) {
		// The error presence carries the legacy code as an attribute. A defined condition is added
		// in the stanzas namespace only when condition is not null.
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
		// The arrays pair by position. not-authorized and registration-required both give 7.
		int[] codes = {2, 6, 7, 7, 8, 9, 10, 11};
		for (int i = 0; i < codes.length; i++) {
			assertEquals(conditions[i], codes[i], Account.getErrorCode(roomError(conditions[i], null)));
		}
		// A legacy code alone must still map to the same codes as the not-authorized and
		// service-unavailable conditions.
		assertEquals(7, Account.getErrorCode(roomError(null, "401")));
		assertEquals(11, Account.getErrorCode(roomError(null, "503")));
		// A presence without an error element must give -1.
		assertEquals(-1, Account.getErrorCode(roomPresence()));
	}

	@Test
	public void visitedRoomsKeepTheFiveLatest() {
		// Six pushes drop v1, leaving v6 v5 v4 v3 v2, newest first. Pushing v3 again moves it to
		// the front rather than adding a duplicate, which gives v3 v6 v5 v4 v2.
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
