/*
 * Drives the emulated phone through group features by simulated keys, while XMPP peers on the
 * local server act as the other people. signIn runs once before all tests: it signs the program
 * in, makes bob and carol callable contacts, and swaps the emulator's device for a proxy that
 * records every vibration length. close undoes this once all tests are done. Tests share the
 * static app, peers and vibration log, so each one starts from the main screen, and a test that
 * counts alerts clears the log first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Issue 19 items 1-4, by keys: the Contacts group's message and group chat (J24, J25), a group call
 * and its invite ringing on the callee, the missed call (J42, J28), the chat alert (J46).
 */
public class GroupTest {

	/**
	 * A per-run suffix keeps user names on the server apart between runs; the modulo keeps it to
	 * at most five digits, so a clock of 1234567890123 ms gives t19g90123.
	 */
	static final String TAG = "t19g" + System.currentTimeMillis() % 100000;
	static MainController app;
	static XmppPeer bob, carol;
	/** The vibrations the device was asked for, in ms. */
	static final List<Integer> vibrations = new Vector<Integer>();
	/**
	 * The real device, kept so the proxy can forward to it and close can put it back.
	 */
	static Device device;

	@BeforeClass
	public static void signIn() throws Exception {
		app = Emulator.signIn(TAG, "secret1");
		bob = befriend(TAG + "b");
		carol = befriend(TAG + "c");
		device = DeviceFactory.getDevice();
		// DeviceFactory.getDevice reads this static field, so writing the proxy into it by
		// reflection makes every later lookup return the recording proxy.
		Field f = DeviceFactory.class.getDeclaredField("device");
		f.setAccessible(true);
		// The proxy implements only the Device interface; vibrate's first argument is logged as an
		// Integer, and every call, vibrate included, is still passed to the real device so the
		// emulator keeps working.
		f.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (p, m, args) -> {
			if (m.getName().equals("vibrate")) {
				vibrations.add((Integer) args[0]);
			}
			return m.invoke(device, args);
		}));
	}

	@AfterClass
	public static void close() throws Exception {
		Field f = DeviceFactory.class.getDeclaredField("device");
		f.setAccessible(true);
		// The real device goes back first, so that later test classes do not record into this
		// class's list.
		f.set(null, device);
		bob.close();
		carol.close();
		app.showMainScreen();
	}

	/** A contact online as a phone of this program (chat, group chat, call-back). */
	static XmppPeer befriend(String user) throws Exception {
		// The peer comes online and the app asks to subscribe. The peer waits up to 10 s for that
		// request, then accepts it and advertises the client features plus the call capability.
		// Only after that does the contact turn callable, which the last wait checks.
		final XmppPeer peer = new XmppPeer(user, "secret1");
		peer.send("<presence/>");
		MainController.getSession().sendSubscription(5, peer.jid, null, 0);
		peer.await(n -> "subscribe".equals(n.attr("type")), 10000);
		peer.send("<presence to='" + TAG + "@localhost' type='subscribed'/><presence><client xmlns='" + Account.CLIENT_NS + "'>"
				+ Account.defaultFeatures + " " + Account.callCapability + "</client></presence>");
		// The contact must exist before isCallable is read, hence the null check first.
		Emulator.waitFor(() -> app.findContact(peer.jid) != null && app.findContact(peer.jid).isCallable(), 10000);
		return peer;
	}

	/** On the main list, DOWN until the row is the default Contacts group, then FIRE: its menu. */
	static void openContactsGroup() throws Exception {
		app.showMainScreen();
		// rosterList is read by reflection, and the walk starts at the top row.
		RosterList list = (RosterList) Emulator.field(app.getRosterScreen(), "rosterList");
		list.selectIndex(0);
		// There are at most 20 DOWN presses. If the default group is not found by then, FIRE still
		// acts on whatever row is current.
		for (int i = 0; i < 20 && !(list.getCurrentObject() instanceof ContactGroup && ((ContactGroup) list.getCurrentObject()).isDefault); i++) {
			Emulator.key(Canvas.DOWN);
		}
		Emulator.fire();
	}

	/** In the contact picker, checks every row (FIRE, DOWN) and takes them (left soft key). */
	static void pickAll() throws Exception {
		Emulator.waitFor(() -> app.getCurrentScreen() instanceof AccountFormScreen, 5000);
		SelectList rows = (SelectList) Emulator.field(app.getCurrentScreen(), "contactList");
		// One FIRE and one DOWN per row checks each contact once; the row count comes from the
		// picker's own list.
		for (int i = 0; i < rows.getItems().length; i++) {
			Emulator.fire();
			Emulator.key(Canvas.DOWN);
		}
		Emulator.leftSoft();
	}

	@Test
	public void messageAndGroupChatFromTheContactsGroupReachEachMember() throws Exception {
		openContactsGroup();
		Emulator.choose(94); // message to all
		pickAll();
		Emulator.waitFor(() -> MainController.getTextForm() != null, 5000);
		TextInputBox box = MainController.getTextForm();
		box.setString("to all " + TAG);
		box.commandAction((Command) Emulator.field(box, "okCommand"), box);
		// The peers are awaited in turn, each for up to 10 s, so both must receive the same body.
		for (XmppPeer p : new XmppPeer[] { bob, carol }) {
			p.await(n -> "message".equals(n.name) && ("to all " + TAG).equals(n.childText("body")), 10000);
		}
		Emulator.leftSoft(); // OK on the "sent" notice
		// The roster screen must be back before the group's menu is opened a second time.
		Emulator.waitFor(() -> app.getCurrentScreen() == app.getRosterScreen(), 5000);

		openContactsGroup();
		Emulator.choose(12); // group chat
		pickAll();
		// An invitation is recognised by an x child that holds an invite element; it must come
		// from a room, whose address ends in the conference domain.
		XmppPeer.Node invite = bob.await(n -> "message".equals(n.name) && n.child("x") != null && n.child("x").child("invite") != null, 15000);
		assertTrue(invite.attr("from").endsWith("@conference.localhost"));
		Emulator.waitFor(() -> app.getCurrentScreen() == app.getChatScreen(), 5000);
		// The invite's reason must equal the title of the group chat the program opened.
		assertEquals("the invite names the group", ((ContactGroup) app.getChatScreen().getCurrentChat()).title,
				invite.child("x").child("invite").childText("reason"));
	}

	/** Invited to a group chat: its tab, shown from the menu's open chats, names the group, its first line the inviter. */
	@Test
	public void anInviteeSeesTheGroupAndTheInviter() throws Exception {
		app.showMainScreen();
		// The room's local part is TAG plus x, which is also the name findChat looks up later.
		String roomJid = TAG + "x@conference.localhost";
		// Carol joins and so creates the room. She waits for the room to echo her own presence,
		// then submits an empty owner form, which unlocks the new room under the MUC protocol.
		// Only then does she invite.
		carol.send("<presence to='" + roomJid + "/" + carol.user + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
		carol.await(n -> "presence".equals(n.name) && (roomJid + "/" + carol.user).equals(n.attr("from")), 5000);
		carol.request("<iq type='set' id='%s' to='" + roomJid + "'><query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'/></query></iq>");
		carol.send("<message to='" + roomJid + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='" + TAG
				+ "@localhost'><reason>Friends</reason></invite></x></message>");
		String name = app.findContact(carol.jid).getDisplayName();
		// the first line names the inviter: "started" with the chats hidden, "invited" with them shown before
		final String[] started = {MainController.getText(RosterScreen.TXT_GROUP_CHAT_STARTED, name), MainController.getText(RosterScreen.TXT_GROUP_CHAT_INVITED, name)};
		Emulator.poll(() -> { // the tab with its first line, written once the main menu offers the open chats
			try {
				ChatPanel panel = (ChatPanel) Emulator.field(app.getChatScreen(), "chatPanel");
				int tab = panel.getItems().indexOf(app.getChatScreen().findChat(TAG + "x"));
				// The tab counts as written once its per-tab list in itemLists holds at least one
				// line.
				return tab != -1 && !((Vector<?>) ((Vector<?>) Emulator.field(panel, "itemLists")).elementAt(tab)).isEmpty();
			} catch (Exception e) {
				return false; // the chats screen is still being built
			}
		});
		// The left soft key opens the menu, in which the open chats are then chosen.
		Emulator.leftSoft();
		Emulator.choose(5); // the open chats
		assertTrue(app.getCurrentScreen() == app.getChatScreen());
		String screen = Emulator.screenText().replace('\n', ' ');
		assertTrue(screen, screen.contains(": Friends"));
		assertTrue(screen, screen.contains(started[0]) || screen.contains(started[1]));
	}

	/** Menu > Add > New group on a list with only the Contacts group: the name prompt, the member picker, the group on the list. */
	@Test
	public void theFirstGroupIsMadeFromTheMenu() throws Exception {
		final String name = "Friends" + TAG;
		app.showMainScreen();
		Emulator.leftSoft();
		Emulator.choose("Add");
		Emulator.choose("New group");
		Emulator.waitFor(() -> MainController.getTextForm() != null && MainController.getTextForm().isShown(), 5000);
		TextInputBox box = MainController.getTextForm();
		box.setString(name);
		box.commandAction((Command) Emulator.field(box, "okCommand"), box);
		Emulator.waitFor(() -> app.getCurrentScreen() instanceof ContactSelectScreen, 5000);
		Emulator.fire(); // the first contact
		Emulator.leftSoft(); // Save
		// The poll ends only when the list is back and the new group holds exactly one entry: the
		// first contact, fired in the picker.
		Emulator.poll(() -> app.getCurrentScreen() == app.getRosterScreen() && app.findGroup(name) != null
				&& app.findGroup(name).getAllEntries().size() == 1);
		assertTrue(Emulator.screenText().contains(name));
	}

	/**
	 * A chat arrives while a contact request is shown; the request is accepted (left soft key): on the contact list the
	 * chat's cue blinks at the right of the bottom bar, and the right soft key opens the chat (the handled request no
	 * longer counts).
	 */
	@Test
	public void anIncomingChatShowsItsCueOnTheContactList() throws Exception {
		app.showMainScreen();
		XmppPeer erin = new XmppPeer(TAG + "e", "secret1");
		erin.send("<presence/><presence to='" + TAG + "@localhost' type='subscribe'/>");
		// The incoming subscription shows as an AccountFormScreen.
		Emulator.waitFor(() -> app.getCurrentScreen() instanceof AccountFormScreen, 10000); // the contact request
		bob.send("<message type='chat' to='" + TAG + "@localhost'><body>cue</body></message>");
		Emulator.poll(() -> app.hasUnreadChats()); // the chat has come while the request is shown
		Emulator.leftSoft(); // Accept
		Emulator.waitFor(() -> app.getCurrentScreen() == app.getRosterScreen(), 5000);
		erin.close();
		final ChatView list = app.getRosterScreen();
		Emulator.poll(() -> {
			try {
				// A strip 24 pixels wide, at the right end of the screen and as tall as the bottom
				// bar, is copied out. The poll succeeds on the first pixel whose red channel is
				// below 0x80. On a 240-pixel-wide screen with a 20-pixel bar, that is x 216 to
				// 239, or 480 pixels.
				Image screen = Emulator.screenImage();
				int w = screen.getWidth(), bar = list.getBottomBarHeight(), y0 = screen.getHeight() - bar;
				int[] rgb = new int[24 * bar];
				screen.getRGB(rgb, 0, 24, w - 24, y0, 24, bar);
				for (int c : rgb) {
					if (((c >> 16) & 0xff) < 0x80) { // the icon's dark outline on the orange bar
						return true;
					}
				}
				return false;
			} catch (InterruptedException e) {
				return false;
			}
		});
		// The right soft key opens the chat whose cue was found.
		Emulator.rightSoft();
		Emulator.waitFor(() -> app.getCurrentScreen() == app.getChatScreen(), 5000);
		app.showMainScreen();
	}

	/** A contact that denies the subscription leaves the list, and the counts on the screen follow without a key. */
	@Test
	public void aDenyingContactLeavesTheShownCounts() throws Exception {
		final XmppPeer dave = befriend(TAG + "d");
		app.showMainScreen();
		// The display must match the list before the change, so the later check shows the change
		// came without a key press.
		Emulator.waitFor(() -> { // the display shows the list as it is before the change
			try {
				return Emulator.showsTheScreenAsItIs();
			} catch (Exception e) {
				return false;
			}
		}, 5000);
		dave.send("<presence to='" + TAG + "@localhost' type='unsubscribed'/>");
		// After unsubscribed arrives, the contact leaves the list; the screen is then checked
		// again without any key.
		Emulator.poll(() -> app.findContact(dave.jid) == null);
		dave.close();
		Emulator.waitFor(() -> {
			try {
				return Emulator.showsTheScreenAsItIs();
			} catch (Exception e) {
				return false;
			}
		}, 3000);
	}

	@Test
	public void aCallInviteRingsAndUnansweredIsAMissedCall() throws Exception {
		app.showMainScreen();
		vibrations.clear();
		// The request's id placeholder is filled in by request. The invite targets this program's
		// user, so the server rings it.
		bob.request("<iq type='set' id='%s' to='localhost'><call xmlns='" + Account.NS_CALL + "'><action>invite</action><type>quabedor</type>"
				+ "<mode>single</mode><id>c1</id><target>" + TAG + "@localhost</target></call></iq>");
		// The ring counts as started once the call vibration length from the settings shows up in
		// the log.
		Emulator.waitFor(() -> vibrations.contains(app.getSettings().callVibration), 10000); // it rings
		assertTrue(Emulator.screenText().contains(MainController.getText(TextKeys.INCOMING_TEXT, app.findContact(bob.jid).getDisplayName())));
		Emulator.waitFor(() -> Account.loadRecords(4, false) != null, 30000); // five rings, 4 s apart
		boolean logged = false;
		// The assertion passes if any saved record carries bob's address.
		for (Object r : Account.loadRecords(4, false)) {
			logged |= bob.jid.equals(((BoshSession) r).birthMonth);
		}
		assertTrue("the missed call is in the call log", logged);
	}

	@Test
	public void anIncomingChatMessagePlaysTheChatAlert() throws Exception {
		app.showMainScreen();
		vibrations.clear();
		carol.send("<message type='chat' to='" + TAG + "@localhost'><body>ping</body></message>");
		Emulator.waitFor(() -> vibrations.contains(app.getSettings().chatVibration), 10000);
		// Exactly one vibration was recorded since the log was cleared, so one message gives one
		// alert.
		assertEquals("one alert for one message", 1, vibrations.size());
	}
}
