package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chat (issue 8, J21, J45): chat both ways with chat states, a message sent to a group
 * (XEP-0033), a message sent while offline, switching and closing chats. The second users are
 * XmppPeers; the MIDlet side is driven through the chat screen's keys, soft keys and commands.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

	static final String CHATSTATES = "http://jabber.org/protocol/chatstates";
	static String me;
	static MainController app;
	static XmppPeer bob;
	static XmppPeer carol;

	@BeforeClass
	public static void signIn() throws Exception {
		me = "tch" + System.currentTimeMillis() % 100000;
		app = Emulator.signIn(me, "secret1");
		bob = new XmppPeer(me + "b", "secret1");
		carol = new XmppPeer(me + "c", "secret1");
		bob.send("<presence/>");
		carol.send("<presence/>");
	}

	@AfterClass
	public static void close() {
		bob.close();
		carol.close();
	}

	/** The text lines of the conversation with the user (headers, bodies, tagged notices). */
	static String lines(String jid) throws Exception {
		if (app.getChatScreen() == null) {
			return "";
		}
		Object model = Emulator.field(app.getChatScreen(), "rosterModel");
		Vector items = (Vector) Emulator.field(model, "items");
		Vector lists = (Vector) Emulator.field(model, "itemLists");
		StringBuilder b = new StringBuilder();
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				if (items.elementAt(i) instanceof Contact2 && ((Contact2) items.elementAt(i)).matchesJid(jid)) {
					for (Object line : (Vector) lists.elementAt(i)) {
						b.append(((Account) line).text).append('\n');
					}
				}
			}
		}
		return b.toString();
	}

	static Emulator.Condition shows(final String jid, final String text) {
		return new Emulator.Condition() {
			public boolean holds() {
				try {
					return lines(jid).contains(text);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	static XmppPeer.Node message(XmppPeer peer, final String state, final String body) throws InterruptedException {
		return peer.await(new XmppPeer.Match() {
			public boolean matches(XmppPeer.Node s) {
				return s.name.equals("message") && "chat".equals(s.attr("type")) && s.attr("from").startsWith(me + "@")
						&& (state == null || s.child(state) != null) && (body == null || body.equals(s.childText("body")));
			}
		}, 10000);
	}

	static Contact2 current() {
		return (Contact2) app.getChatScreen().getSelectedItem2();
	}

	/** J21: typing shows and clears, the message shows; the reply (typing, then text) reaches the peer. */
	@Test
	public void a_chatBothWaysWithStates() throws Exception {
		bob.send("<message to='" + me + "@localhost' type='chat'><body>hi &amp; hello</body><active xmlns='" + CHATSTATES
				+ "'/></message>");
		Emulator.poll(shows(bob.jid, "hi & hello"));
		assertTrue(app.hasUnreadChats()); // the roster's unread-chat mark
		bob.send("<message to='" + me + "@localhost' type='chat'><composing xmlns='" + CHATSTATES + "'/></message>");
		Emulator.poll(shows(bob.jid, "\tCHATSTATE\t"));
		bob.send("<message to='" + me + "@localhost' type='chat'><paused xmlns='" + CHATSTATES + "'/></message>");
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				return !shows(bob.jid, "\tCHATSTATE\t").holds();
			}
		});

		app.showChats(); // roster menu: open chats
		assertTrue(app.getCurrentScreen() == app.getChatScreen());
		assertFalse(app.hasUnreadChats());
		assertTrue(current().matchesJid(bob.jid));
		app.getChatScreen().onMenuRequested(); // FIRE: write
		message(bob, "composing", null);
		RosterTest.type("fine <thanks>");
		XmppPeer.Node reply = message(bob, "active", "fine <thanks>");
		assertEquals(bob.jid, reply.attr("to").split("/")[0]);
		assertTrue(lines(bob.jid).contains("fine <thanks>"));
	}

	/** J22: in the chat, the icon list (cmd 8) and an emoticon picked from it (cmd 50) send the emoticon. */
	@Test
	public void a_insertEmoticon() throws Exception {
		app.showChats();
		RosterScreen chats = app.getChatScreen();
		assertTrue(current().matchesJid(bob.jid));
		chats.pushDialogItem(new Command2(8, ""));
		Command2 pick = new Command2(50, "");
		pick.index = 1;
		chats.pushDialogItem(pick);
		String emoticon = (String) Account.getAccountNames(false).elementAt(1);
		message(bob, null, emoticon);
		assertTrue(lines(bob.jid).contains(emoticon));
	}

	/** A message sent to a group of users (XEP-0033, through the server) reaches the MIDlet's user. */
	@Test
	public void b_messageToAGroup() throws Exception {
		carol.send("<message to='localhost' type='chat'><addresses xmlns='http://jabber.org/protocol/address'>"
				+ "<address type='to' jid='" + me + "@localhost'/><address type='to' jid='" + bob.jid + "'/></addresses>"
				+ "<body>to all of you</body></message>");
		Emulator.poll(shows(carol.jid, "to all of you"));
	}

	/** J45: LEFT/RIGHT switch between the open chats; close sends "gone"; close all sends "inactive". */
	@Test
	public void c_switchAndCloseChats() throws Exception {
		app.showChats();
		final RosterScreen chats = app.getChatScreen();
		int open = chats.getItems().size(); // bob's and carol's chats (and any other test's left open)
		assertTrue(current().matchesJid(bob.jid)); // the chat written in last
		chats.onKeyDown(-4, 5); // RIGHT
		assertTrue(current().matchesJid(carol.jid));
		chats.onKeyDown(-3, 2); // LEFT
		assertTrue(current().matchesJid(bob.jid));
		chats.onKeyDown(-4, 5);
		assertTrue(current().matchesJid(carol.jid));
		chats.pushDialogItem(new Command2(2, "")); // close this chat
		message(carol, "gone", null);
		assertEquals(open - 1, chats.getItems().size());
		chats.pushDialogItem(new Command2(3, "")); // close all: back to the roster
		message(bob, "inactive", null);
		assertTrue(app.getCurrentScreen() == app.getRosterScreen());
	}

	/** A message sent while the user was offline arrives at the next login. */
	@Test
	public void d_offlineMessageArrivesAtLogin() throws Exception {
		Emulator.signOut();
		bob.send("<message to='" + me + "@localhost' type='chat'><body>while you were out</body></message>");
		Thread.sleep(500);
		app = Emulator.signIn(me, "secret1");
		Emulator.poll(shows(bob.jid, "while you were out"));
	}
}
