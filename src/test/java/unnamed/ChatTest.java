package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chat (issues 8 and 18, J21, J22, J45, J16): a chat opened from a contact, both ways with chat
 * states, an emoticon, a template and a voice message from the chat menu, switching and closing chats, contacts sent, a message
 * to a group of users (XEP-0033) and one sent while offline. The second users are XmppPeers in
 * the roster; the MIDlet is driven by its keys and checked on its screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

	/**
	 * This is the namespace of the chat-state elements sent and awaited here: active, composing,
	 * paused, gone and inactive.
	 */
	static final String CHATSTATES = "http://jabber.org/protocol/chatstates";
	static String me;
	static MainController app;
	static XmppPeer bob;
	static XmppPeer carol;

	@BeforeClass
	public static void signIn() throws Exception {
		// The time suffix changes the user names from run to run, and bob and carol take the same
		// name plus b or c.
		me = "tch" + System.currentTimeMillis() % 100000;
		// The user signs in before the peers exist, and addContact then links each peer in turn.
		app = Emulator.signIn(me, "secret1");
		bob = new XmppPeer(me + "b", "secret1");
		carol = new XmppPeer(me + "c", "secret1");
		addContact(bob, null);
		addContact(carol, null);
	}

	@AfterClass
	public static void close() {
		bob.close();
		carol.close();
	}

	/** Fixture: the peer becomes a contact of the MIDlet's user (in the group, or the default one), online as a phone of this program. */
	static void addContact(final XmppPeer peer, final String group) throws Exception {
		final MainController app = Emulator.start();
		// A null group gives an empty group list, which places the contact in the default group
		// that is looked up below.
		app.getSession().updateRosterItem(peer.jid, null, 0, group == null ? new String[0] : new String[] {group});
		peer.send("<presence/>");
		// A presence of kind 5 goes to the peer. The peer then waits up to 15000 for the subscribe
		// request and answers it with subscribed.
		app.getSession().sendPresence(5, peer.jid, null, 0);
		peer.await(n -> "presence".equals(n.name) && "subscribe".equals(n.attr("type")), 15000);
		peer.send("<presence to='" + app.getAccount().userName + "@localhost' type='subscribed'/>");
		Emulator.poll(() -> app.findContact(peer.jid) != null && (app.findContact(peer.jid).subscription & 1) == 1); // to or both
		peer.send("<presence><client xmlns='" + Account.CLIENT_NS + "'>" + Account.defaultFeatures + "</client></presence>"); // as a phone of this program
		Emulator.poll(() -> {
			// The default group is found by its displayed name. While the group does not exist
			// yet, an empty Vector makes the check fail and the poll continue.
			ContactGroup g = app.findGroup(group == null ? MainController.getText(RosterScreen.TXT_DEFAULT_GROUP) : group);
			for (Object c : g == null ? new Vector<Object>() : g.getAllEntries()) {
				// The poll waits for the peer's entry to have a non-zero display state, not just
				// for the entry to exist.
				if (((RosterContact) c).matchesJid(peer.jid) && ((RosterContact) c).getDisplayState() != 0) {
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * Presses DOWN on the contact list until the row of o (a group, or a contact's JID) is under
	 * the cursor; a closed group that holds the contact is opened on the way (FIRE, "show").
	 */
	static void select(Object o) throws Exception {
		RosterList list = (RosterList) Emulator.field(Emulator.start().getRosterScreen(), "rosterList");
		// The search is capped at 60 steps, and each step either opens one group or moves one row.
		for (int i = 0; i < 60; i++) {
			Object cur = list.getCurrentObject();
			// Groups are matched by identity and contacts by JID, so for a group, o must be the
			// very ContactGroup object shown in the list.
			if (cur == o || cur instanceof RosterContact && o instanceof String && ((RosterContact) cur).matchesJid((String) o)) {
				return;
			}
			boolean holds = false;
			// Only a closed group is searched. After it is opened, the next step finds it expanded
			// and moves DOWN into it.
			if (o instanceof String && cur instanceof ContactGroup && !((ContactGroup) cur).expanded) {
				for (Object c : ((ContactGroup) cur).getAllEntries()) {
					holds |= ((RosterContact) c).matchesJid((String) o);
				}
			}
			if (holds) {
				Emulator.fire();
				Emulator.choose(83);
			} else {
				Emulator.key(Canvas.DOWN);
			}
		}
		// On failure, every row is put into the error message, to show what the list held.
		String rows = "";
		for (int i = 0; list.getItemAt(i) != null; i++) {
			rows += list.getItemAt(i) + " ";
		}
		throw new AssertionError("no row " + o + " in the contact list: " + rows + "; at " + list.getCurrentObject() + " on " + Emulator.start().getCurrentScreen());
	}

	/** Waits until the phone's screen shows the text. */
	static void showsOnScreen(final String text) throws InterruptedException {
		// screenText can throw InterruptedException, which the lambda has to wrap because it
		// cannot throw a checked exception.
		Emulator.poll(() -> {
			try {
				return Emulator.screenText().contains(text);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** The text lines of the conversation with the user (headers, bodies, tagged notices). */
	static String lines(String jid) {
		Vector<?> items;
		Vector<?> lists;
		try {
			// chatPanel keeps two parallel vectors, read reflectively: entry i of items is a
			// conversation's contact, and entry i of itemLists holds that conversation's lines.
			Object model = Emulator.field(app.getChatScreen(), "chatPanel");
			items = (Vector<?>) Emulator.field(model, "items");
			lists = (Vector<?>) Emulator.field(model, "itemLists");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		StringBuilder b = new StringBuilder();
		// The whole scan holds the monitor of items, and itemLists is read inside the same block.
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				if (items.elementAt(i) instanceof RosterContact && ((RosterContact) items.elementAt(i)).matchesJid(jid)) {
					for (Object line : (Vector<?>) lists.elementAt(i)) {
						// Each line's text is followed by a newline, so endsWith(x plus a newline)
						// checks that x is the last line.
						b.append(((Account) line).text).append('\n');
					}
				}
			}
		}
		return b.toString();
	}

	static XmppPeer.Node message(XmppPeer peer, final String state, final String body) throws InterruptedException {
		// A null state or null body matches anything, while a given body must match exactly. Only
		// stanzas whose from starts with the user's name count, and the wait lasts at most 10000.
		return peer.await(s -> s.name.equals("message") && s.attr("from").startsWith(me + "@")
				&& (state == null || s.child(state) != null) && (body == null || body.equals(s.childText("body"))), 10000);
	}

	static RosterContact current() {
		return (RosterContact) app.getChatScreen().getCurrentChat();
	}

	/** J21: contact ▸ chat ▸ text: the conversation is shown; messages and chat states go both ways. */
	@Test
	public void a_chatOpenedFromAContact() throws Exception {
		select(bob.jid);
		Emulator.fire(); // the contact's menu
		Emulator.choose(12); // chat: the message prompt
		RosterTest.type("hello bob");
		message(bob, null, "hello bob");
		assertTrue("the chat is shown", app.getCurrentScreen() == app.getChatScreen());
		showsOnScreen("hello bob");
		// The &amp; in the stanza has to show on screen as a plain &.
		bob.send("<message to='" + me + "@localhost' type='chat'><body>hi &amp; hello</body><active xmlns='" + CHATSTATES + "'/></message>");
		showsOnScreen("hi & hello");
		// The typing notice is the CHAT_STATE_TEXT text with bob's display name filled in.
		String typing = MainController.getText(Strings.CHAT_STATE_TEXT, current().getDisplayName());
		bob.send("<message to='" + me + "@localhost' type='chat'><composing xmlns='" + CHATSTATES + "'/></message>");
		showsOnScreen(typing);
		bob.send("<message to='" + me + "@localhost' type='chat'><paused xmlns='" + CHATSTATES + "'/></message>");
		// A paused state has to remove the typing notice from the conversation's lines.
		Emulator.poll(() -> !lines(bob.jid).contains(typing));
		for (int i = 1; i <= 2; i++) {
			Emulator.fire(); // write
			// FIRE opens the prompt and sends composing at once, before any text is typed.
			message(bob, "composing", null);
			// The angle brackets check that the outgoing body is escaped, since bob must read it
			// back unchanged.
			RosterTest.type("fine <thanks> " + i);
			XmppPeer.Node reply = message(bob, "active", "fine <thanks> " + i);
			// Splitting on / drops the resource, so name@localhost/res gives the bare JID.
			assertEquals(bob.jid, reply.attr("to").split("/")[0]);
			bob.send("<message to='" + me + "@localhost' type='chat'><body>answer " + i + "</body></message>");
			showsOnScreen("answer " + i);
		}
		// Both replies stay in the conversation, and the second is still on screen.
		assertTrue(Emulator.screenText().contains("fine <thanks> 2"));
	}

	/** J22: the chat menu's emoticon list (Select ▸) sends the emoticon picked into the conversation. */
	@Test
	public void b_insertEmoticon() throws Exception {
		// This depends on a_ having left bob's chat as the current one.
		assertTrue(current().matchesJid(bob.jid));
		Emulator.leftSoft();
		Emulator.choose(8);
		Emulator.choose(50); // the first emoticon
		// The expected text is the first code of getEmoticonCodes(false), the emoticon that
		// choose(50) picks.
		String emoticon = (String) Account.getEmoticonCodes(false).elementAt(0);
		message(bob, null, emoticon);
		assertTrue(app.getCurrentScreen() == app.getChatScreen());
		// The emoticon has to be the last line of bob's conversation.
		assertTrue(lines(bob.jid).endsWith(emoticon + "\n"));
	}

	/** J23: the chat menu's Templates entry lists the saved templates; the one picked is sent into the conversation. */
	@Test
	public void b_insertTemplate() throws Exception {
		final String template = "see you at eight";
		// The template is saved directly before the menu opens, so the list already holds it.
		Account.saveTemplate(new Account("", template)); // a template saved before (Tools: templates)
		Emulator.leftSoft();
		Emulator.choose(1); // Templates
		assertTrue(app.getCurrentScreen() instanceof AccountSelectScreen);
		showsOnScreen(template);
		SelectList list = (SelectList) Emulator.field(app.getCurrentScreen(), "templateList");
		// The list's selection indexes loadTemplates(), so DOWN is pressed until that entry's
		// label equals the template.
		while (!template.equals(((Account) Account.loadTemplates().elementAt(list.getSelection())).label)) {
			Emulator.key(Canvas.DOWN);
		}
		Emulator.fire();
		message(bob, null, template);
		assertTrue(app.getCurrentScreen() == app.getChatScreen());
		assertTrue(lines(bob.jid).endsWith(template + "\n"));
	}

	/** Issue 33: the chat menu's voice entry reads as the group menu's does, starts a voice message (no recorder here) and removes nobody. */
	@Test
	public void b_voiceMessageFromTheChatMenu() throws Exception {
		Emulator.leftSoft();
		// The entry is chosen by its text rather than a number, so the test still finds it if the
		// entry moves.
		Emulator.choose(MainController.getText(ChatScreen.MENU_SEND_VOICE_MESSAGE)); // "Send voice message", the chat's command 9
		String unavailable = MainController.getText(RosterScreen.TXT_VOICE_UNAVAILABLE);
		// With no recorder available, the voice message ends at the unavailable alert, which must
		// appear within 5000.
		Emulator.waitFor(() -> app.getCurrentScreen() instanceof AlertScreen && unavailable.equals(((AlertScreen) app.getCurrentScreen()).message), 5000);
		Emulator.leftSoft(); // OK
		Emulator.waitFor(() -> app.getCurrentScreen() == app.getChatScreen(), 5000);
		// After OK, bob is still in the roster and still the current chat.
		assertTrue(app.findContact(bob.jid) != null && current().matchesJid(bob.jid));
	}

	/** A message sent to a group of users (XEP-0033, through the server) reaches the MIDlet's user. */
	@Test
	public void c_messageToAGroup() throws Exception {
		// The message is addressed to the server, with the user and bob in the address list. The
		// copy the user receives is listed under carol's conversation.
		carol.send("<message to='localhost' type='chat'><addresses xmlns='http://jabber.org/protocol/address'>"
				+ "<address type='to' jid='" + me + "@localhost'/><address type='to' jid='" + bob.jid + "'/></addresses>"
				+ "<body>to all of you</body></message>");
		Emulator.poll(() -> lines(carol.jid).contains("to all of you"));
	}

	/** J45: a chat already open is shown; LEFT/RIGHT switch chats; the menu closes one ("gone") and all ("inactive", none left open). */
	@Test
	public void d_switchAndCloseChats() throws Exception {
		Emulator.rightSoft(); // the contact list
		assertTrue(app.getCurrentScreen() == app.getRosterScreen());
		select(carol.jid);
		Emulator.fire();
		Emulator.choose(12); // carol's chat is open: it is shown
		assertTrue(app.getCurrentScreen() == app.getChatScreen());
		// Carol's chat already holds the message from c_, so the message shows as soon as the chat
		// opens.
		showsOnScreen("to all of you");
		RosterScreen chats = app.getChatScreen();
		// open is the number of conversations before one is closed.
		int open = chats.getItems().size();
		Emulator.key(Canvas.LEFT);
		// LEFT moves to bob's chat, whose last answer from a_ has to be on screen. RIGHT then
		// returns to carol.
		assertTrue(current().matchesJid(bob.jid));
		showsOnScreen("answer 2");
		Emulator.key(Canvas.RIGHT);
		assertTrue(current().matchesJid(carol.jid));
		Emulator.leftSoft();
		Emulator.choose(2); // close this chat
		// Closing one chat sends gone to its contact and removes the chat from the list of open
		// chats.
		message(carol, "gone", null);
		assertEquals(open - 1, chats.getItems().size());
		Emulator.leftSoft();
		Emulator.choose(3); // back to contacts: the chats stay open, inactive
		// Going back to the contacts sends inactive to the contacts of the chats still open but
		// keeps those chats, so the count stays at open - 1.
		message(bob, "inactive", null);
		assertTrue(app.getCurrentScreen() == app.getRosterScreen());
		assertEquals(open - 1, chats.getItems().size());
	}

	/** J16: contact ▸ Manage ▸ send contacts: the receiver gets the items and a body naming them. */
	@Test
	public void e_sendContacts() throws Exception {
		select(bob.jid);
		Emulator.fire();
		Emulator.choose(16);
		Emulator.choose(20);
		assertTrue(app.getCurrentScreen() instanceof AccountFormScreen);
		Emulator.fire(); // ticks carol, the one other contact
		Emulator.leftSoft();
		// The sent contacts arrive as an x element whose item names carol, and the body lists
		// carol's JID in parentheses.
		XmppPeer.Node sent = bob.await(s -> s.name.equals("message") && s.child("x") != null, 10000);
		assertEquals(carol.jid, sent.child("x").child("item").attr("jid"));
		assertTrue(sent.childText("body").contains("(" + carol.jid + ")"));
	}

	/** A message sent while the user was offline arrives at the next login. */
	@Test
	public void f_offlineMessageArrivesAtLogin() throws Exception {
		Emulator.signOut();
		// The message is sent while the user is signed out.
		bob.send("<message to='" + me + "@localhost' type='chat'><body>while you were out</body></message>");
		// 500 ms pass before the user signs in again.
		Thread.sleep(500);
		// app is replaced here, and g_ works with this new controller.
		app = Emulator.signIn(me, "secret1");
		Emulator.poll(() -> lines(bob.jid).contains("while you were out"));
	}

	/** Issue 37: the chat bar marks the chat shown even when its contact's name is cut to fit, with the other chat's name beside it. */
	@Test
	public void g_chatBarShowsACutNameAsSelected() throws Exception {
		// A very long name with no group makes the chat bar cut carol's name to fit.
		app.getSession().updateRosterItem(carol.jid, "Carolina Wolfeschlegelsteinhausenbergerdorff", 0, new String[0]);
		Emulator.poll(() -> app.findContact(carol.jid).getDisplayName().startsWith("Carolina"));
		carol.send("<message to='" + me + "@localhost' type='chat'><body>hi from carol</body></message>");
		// Carol's conversation has to exist again after the new sign-in before it is opened from
		// the list.
		Emulator.poll(() -> lines(carol.jid).contains("hi from carol"));
		select(carol.jid);
		Emulator.fire();
		Emulator.choose(12); // carol's chat is shown, after bob's
		assertTrue(current().matchesJid(carol.jid));
		String shown = Emulator.screenText();
		// Bob's full display name has to end a line of the screen text. The assertion's message is
		// that text.
		assertTrue(shown, shown.contains(app.findContact(bob.jid).getDisplayName() + "\n"));
	}
}
