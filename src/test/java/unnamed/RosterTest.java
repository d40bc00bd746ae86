/*
 * Drives the signed-in MIDlet through its roster features while a second account, held in the
 * static bob peer, plays the remote contact over XMPP and checks the stanzas that reach it. signIn
 * sets up me, app and bob once for the whole class, and every test reads and changes that same
 * roster, so NAME_ASCENDING order matters: the first a_ test makes bob a mutual contact, the c_
 * tests rely on that, d_addContactSendsARequest leaves a pending contact that d_sendMyContacts
 * then picks, e_ replaces app by signing in again, and f_ removes bob last. command feeds a menu
 * entry to the roster screen, type presses OK in the open text box, and await waits for presence
 * from the user.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Contacts (issue 8, J9-J17): the MIDlet's user and a second user (XmppPeer) add each other and
 * accept, see presence change, own status, alias, add and remove, groups; driven through the
 * roster screen's menu commands and the contact screens' soft keys. The tests run in name order:
 * the first makes the two users contacts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RosterTest {

	/**
	 * Account name for the run: "tro" plus the clock's milliseconds modulo 100000, so a clock
	 * ending in 1234567 gives "tro34567"; the peers' names are this name with one letter appended.
	 */
	static String me;
	/**
	 * The controller of the signed-in MIDlet; e_renameAndCreateGroups replaces it when it signs in
	 * again, so tests must read it from this field and not keep their own reference.
	 */
	static MainController app;
	static XmppPeer bob;

	@BeforeClass
	public static void signIn() throws Exception {
		me = "tro" + System.currentTimeMillis() % 100000;
		app = Emulator.signIn(me, "secret1");
		bob = new XmppPeer(me + "b", "secret1");
		bob.request("<iq type='get' id='%s'><query xmlns='jabber:iq:roster'/></iq>"); // gets subscription changes
		// Bob goes available first so that the presence and subscription requests the MIDlet sends
		// later are delivered to this session.
		bob.send("<presence/>");
	}

	@AfterClass
	public static void close() {
		// Only the peer is closed; the MIDlet stays signed in.
		bob.close();
	}

	/** The next presence from the MIDlet's user of that type (null = available) and show (null = none). */
	static XmppPeer.Node await(XmppPeer peer, final String type, final String show) throws InterruptedException {
		// Waits up to 10000 ms for a matching stanza. A presence with any type never matches a
		// null type, and with show null any presence carrying a show child is rejected, so
		// await(bob, null, null) means plainly available.
		return peer.await(new XmppPeer.Match() {
			public boolean matches(XmppPeer.Node s) {
				// The from must start with the user's bare name and "@", which keeps other
				// accounts' presence out; for unavailable it must also hold a slash after the
				// first character, that is a resource part.
				return s.name.equals("presence") && (type == null ? s.attr("type") == null : type.equals(s.attr("type")))
						&& (show == null ? s.child("show") == null : show.equals(s.childText("show")))
						&& s.attr("from") != null && s.attr("from").startsWith(me + "@")
						&& (!"unavailable".equals(type) || s.attr("from").indexOf('/') > 0); // not the probe reply
			}
		}, 10000);
	}

	/** Types the text into the open text box and presses its OK command, as the user does. */
	static void type(String text) throws Exception {
		// Needs a text box to be open: getTextForm is used without a null check, so calling type
		// with none open throws.
		TextInputBox box = MainController.getTextForm();
		box.setString(text);
		// okCommand is not public, so reflection reads it; passing it with the box itself to
		// commandAction runs the same path as the user pressing OK.
		java.lang.reflect.Field ok = TextInputBox.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		box.commandAction((javax.microedition.lcdui.Command) ok.get(box), box);
	}

	static RosterContact bobContact() {
		// Returns null until the MIDlet has the contact, and again once f_removeContact has run;
		// the polls below check for that.
		return app.findContact(bob.jid);
	}

	static void command(int id, int index) {
		// Builds the entry as the menu would hand it over: the id picks the command and
		// selectedIndex the row in its submenu; b_ownStatusReachesTheContact, for example, expects
		// command(84, 2) to send dnd.
		MenuCommand c = new MenuCommand(id, "");
		c.selectedIndex = index;
		app.getRosterScreen().chooseEntry(c); // the menu entry chosen
	}

	/** J13 + J9: a request pops up, accept asks back, and the contact's presence shows and changes. */
	@Test
	public void a_requestAcceptedBothWaysThenPresenceChanges() throws Exception {
		// The MIDlet shows an incoming request as an AccountFormScreen in mode 1, which the poll
		// waits for before pressing a key.
		bob.send("<presence to='" + me + "@localhost' type='subscribe'/>");
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() instanceof AccountFormScreen
						&& ((AccountFormScreen) app.getCurrentScreen()).getMode() == 1;
			}
		});
		((AccountFormScreen) app.getCurrentScreen()).onLeftSoftKey(); // left soft key: accept
		// Accepting also sends a subscribe back, and the test continues only once bob has received
		// it; bob's subscribed then completes the second direction.
		await(bob, "subscribe", null);
		bob.send("<presence to='" + me + "@localhost' type='subscribed'/>");
		// The away presence goes right after, so the poll waits for subscription 3 and display
		// state 2 together, and only then reads the status text.
		bob.send("<presence><show>away</show><status>at lunch</status></presence>");
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				RosterContact c = bobContact();
				return c != null && c.subscription == 3 && c.getDisplayState() == 2;
			}
		});
		assertEquals("at lunch", bobContact().getStatusText());
		// The default group's title is looked up by text id rather than a fixed string, and bob
		// must be among its entries.
		ContactGroup all = app.findGroup(MainController.getText(RosterScreen.TXT_DEFAULT_GROUP));
		assertTrue(all.getAllEntries().contains(bobContact()));
		// Unavailable must move the display state off the away value and clear isAvailable; a
		// plain presence after that must give display state 1.
		bob.send("<presence type='unavailable'/>");
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				return bobContact().getDisplayState() != 2 && !bobContact().isAvailable();
			}
		});
		bob.send("<presence/>");
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				return bobContact().getDisplayState() == 1;
			}
		});
	}

	/** J13: deny (right soft key) refuses the request both ways; the user does not become a contact. */
	@Test
	public void a_requestDenied() throws Exception {
		// dave is used only here and closed in finally, so a failed assertion does not leave its
		// session open.
		XmppPeer dave = new XmppPeer(me + "d", "secret1");
		try {
			dave.request("<iq type='get' id='%s'><query xmlns='jabber:iq:roster'/></iq>"); // the server tells only these
			dave.send("<presence/>");
			dave.send("<presence to='" + me + "@localhost' type='subscribe'/>");
			Emulator.poll(new Emulator.Condition() {
				public boolean holds() {
					return app.getCurrentScreen() instanceof AccountFormScreen
							&& ((AccountFormScreen) app.getCurrentScreen()).getMode() == 1;
				}
			});
			((AccountFormScreen) app.getCurrentScreen()).onRightSoftKey(); // right soft key: deny
			// Deny must send unsubscribed to dave, leave no contact for dave and take the request
			// screen away.
			await(dave, "unsubscribed", null);
			assertNull(app.findContact(dave.jid));
			assertFalse(app.getCurrentScreen() instanceof AccountFormScreen);
		} finally {
			dave.close();
		}
	}

	/** J11: away, busy and invisible from the "me" status menu reach the contact; online again. */
	@Test
	public void b_ownStatusReachesTheContact() throws Exception {
		// Rows 1, 2 and 3 of menu 84 must each send one presence to bob: away, dnd, then
		// unavailable with a resource; row 0 brings the user back with priority 10.
		command(84, 1);
		await(bob, null, "away");
		command(84, 2);
		await(bob, null, "dnd");
		command(84, 3);
		await(bob, "unavailable", null);
		// The alert is not always shown, so the test goes back only when it is on screen, keeping
		// the roster in front for the next command.
		if (app.getCurrentScreen() instanceof AlertScreen) {
			app.goBack(); // the one-time invisible notice
		}
		command(84, 0);
		assertEquals("10", await(bob, null, null).childText("priority"));
	}

	/** J14: options -> edit: the alias is stored on the server and comes back to the roster. */
	@Test
	public void c_aliasIsStored() throws Exception {
		// The selection decides whom the menu entries act on; 16 then 18 must open the edit form
		// in mode 4.
		app.getRosterScreen().setSelection(bobContact());
		command(16, 0);
		command(18, 0);
		AccountFormScreen form = (AccountFormScreen) app.getCurrentScreen();
		assertEquals(4, form.getMode());
		Emulator.fill(form, "Bobby");
		// Left soft key saves; the alias arrives only with the server's roster push, hence the
		// poll, and the display name must then use it.
		form.onLeftSoftKey();
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				return "Bobby".equals(bobContact().getAlias());
			}
		});
		assertEquals("Bobby", bobContact().getDisplayName());
	}

	/** J21: contact menu -> chat: the written text goes to the contact and opens the chat with it. */
	@Test
	public void c_chatFromTheContactMenu() throws Exception {
		// The main screen must be in front before selecting and choosing; entry 12 opens a text
		// box, which type fills and confirms.
		app.showMainScreen();
		app.getRosterScreen().setSelection(bobContact());
		command(12, 0);
		type("hello from the roster");
		XmppPeer.Node m = bob.await(new XmppPeer.Match() {
			public boolean matches(XmppPeer.Node s) {
				return s.name.equals("message") && "hello from the roster".equals(s.childText("body"));
			}
		}, 10000);
		// The message must be of type chat and leave a chat item for bob; entry 2 on the chat
		// screen closes it so later tests start without an open chat.
		assertEquals("chat", m.attr("type"));
		assertTrue(app.getChatScreen().containsItem(bobContact()));
		app.showChats();
		app.getChatScreen().chooseEntry(new MenuCommand(2, "")); // close the chat
	}

	/** J10: typing on the roster moves the cursor to the first contact whose name starts with the text. */
	@Test
	public void c_findByTypingTheName() throws Exception {
		app.showMainScreen();
		// rosterList is declared on ChatScreen and read from the roster screen by reflection,
		// since the test needs the list object itself.
		java.lang.reflect.Field f = ChatScreen.class.getDeclaredField("rosterList");
		f.setAccessible(true);
		RosterList rows = (RosterList) f.get(app.getRosterScreen());
		ContactGroup all = app.findGroup(MainController.getText(RosterScreen.TXT_DEFAULT_GROUP));
		// Walks the rows until getItemAt returns null and selects the default group's row when
		// met; if the group is missing, the assert below fails.
		for (int i = 0; rows.getItemAt(i) != null; i++) {
			if (rows.getItemAt(i) == all) {
				rows.selectIndex(i);
			}
		}
		assertTrue(rows.getCurrentObject() == all);
		// RIGHT is sent only to a collapsed group, so bob's row is among the visible rows when the
		// typed search runs.
		if (!all.expanded) {
			rows.onKey(-4, 5); // RIGHT opens the group
		}
		// Typing "bob" must put the cursor on bob's own row object.
		app.getRosterScreen().onTypedText("bob");
		assertTrue(rows.getCurrentObject() == bobContact());
	}

	/** J12: contacts -> add: a home-network address sends a subscription request to that user. */
	@Test
	public void d_addContactSendsARequest() throws Exception {
		// carol goes available before the request so that the subscribe reaches her session.
		XmppPeer carol = new XmppPeer(me + "c", "secret1");
		try {
			carol.send("<presence/>");
			// Entry 52 opens the add form in mode 2, a network list; FIRE on row 0 switches it to
			// mode 3, where carol's user name is typed as the address.
			command(52, 0);
			AccountFormScreen form = (AccountFormScreen) app.getCurrentScreen();
			assertEquals(2, form.getMode());
			form.setSelectedIndex(0);
			form.onKeyDown(-5, 8); // FIRE on the home network
			assertEquals(3, form.getMode());
			Emulator.fill(form, carol.user);
			form.onLeftSoftKey();
			// carol is closed in finally, but the MIDlet keeps her as a pending contact, which
			// d_sendMyContacts needs.
			await(carol, "subscribe", null);
		} finally {
			carol.close();
		}
	}

	/** J16: options -> send contacts: the checked contact goes to bob as a roster item exchange. */
	@Test
	public void d_sendMyContacts() throws Exception {
		// The pending contact from the previous test may reach the roster late, so the test waits
		// for it before opening the send form.
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				return app.findContact(me + "c@localhost") != null; // the pending contact added before
			}
		});
		app.showMainScreen();
		app.getRosterScreen().setSelection(bobContact());
		command(16, 0);
		command(20, 0);
		AccountFormScreen form = (AccountFormScreen) app.getCurrentScreen();
		assertEquals(5, form.getMode());
		// Visits every form item and acts only on the SelectList: the row whose text equals
		// carol's user name is selected, and FIRE must leave exactly one row checked.
		for (int i = 0; i < form.getItemCount(); i++) {
			form.setSelectedIndex(i);
			if (form.getSelectedItem() instanceof SelectList) {
				SelectList list = (SelectList) form.getSelectedItem();
				list.setSelectedIndex(java.util.Arrays.asList(list.getItems()).indexOf(me + "c"));
				list.onKey(-5, 8); // FIRE checks carol
				assertEquals(1, list.getSelectedCount());
			}
		}
		form.onLeftSoftKey();
		// bob receives the exchange as a message with an x child, whose item must carry carol's
		// full address.
		XmppPeer.Node sent = bob.await(new XmppPeer.Match() {
			public boolean matches(XmppPeer.Node s) {
				return s.name.equals("message") && s.child("x") != null;
			}
		}, 10000);
		assertEquals(me + "c@localhost", sent.child("x").child("item").attr("jid"));
		app.showMainScreen();
	}

	/** The next roster push the user's other client gets that puts bob in that group. */
	static void awaitGroup(XmppPeer self, final String group) throws InterruptedException {
		self.await(new XmppPeer.Match() {
			public boolean matches(XmppPeer.Node s) {
				// Matches a stanza whose query holds an item for bob; every child of that item is
				// compared by its text, so any child whose text equals the group name counts.
				XmppPeer.Node q = s.child("query");
				XmppPeer.Node item = q == null ? null : q.child("item");
				if (item != null && bob.jid.equals(item.attr("jid"))) {
					for (XmppPeer.Node g : item.children) {
						if (group.equals(g.text.toString())) {
							return true;
						}
					}
				}
				return false;
			}
		}, 10000);
	}

	/** J17: a group from the server is renamed; a new group gets bob as its member (both stored on the server). */
	@Test
	public void e_renameAndCreateGroups() throws Exception {
		// A second session of the same account, which the server sends the roster pushes that the
		// MIDlet's changes cause.
		XmppPeer self = new XmppPeer(me, "secret1"); // the user's other client files bob under "Work"
		try {
			self.request("<iq type='get' id='%s'><query xmlns='jabber:iq:roster'/></iq>"); // to get its pushes
			self.request("<iq type='set' id='%s'><query xmlns='jabber:iq:roster'><item jid='" + bob.jid
					+ "' name='Bobby'><group>Work</group></item></query></iq>");
			// Signing out and in again makes the MIDlet load the roster with bob filed under Work;
			// the old controller is replaced.
			Emulator.signOut();
			app = Emulator.signIn(me, "secret1");
			final ContactGroup work = app.findGroup("Work");
			assertTrue(work.getAllEntries().contains(bobContact()));

			// Selecting the group and choosing 17 then 22 opens the rename box; the same
			// ContactGroup object must take the new title.
			app.getRosterScreen().setSelection(work);
			command(17, 0);
			command(22, 0); // rename
			type("Team");
			awaitGroup(self, "Team");
			assertEquals("Team", work.title);

			// Entry 54 creates a group: after its name, a ContactSelectScreen lists the contacts
			// to put in it, and bob, the only contact, is row 0.
			command(54, 0); // new group
			type("Friends");
			ChatView members = app.getCurrentScreen();
			assertTrue(members instanceof ContactSelectScreen);
			members.setSelectedIndex(0);
			members.onKeyDown(-5, 8); // FIRE checks bob, the only contact
			members.onLeftSoftKey();
			awaitGroup(self, "Friends");
			Emulator.poll(new Emulator.Condition() { // the phone files bob anew as the server's pushes come
				public boolean holds() {
					// findGroup returns null until the push for Friends is handled, hence the null
					// check.
					ContactGroup friends = app.findGroup("Friends");
					return friends != null && friends.getAllEntries().contains(bobContact());
				}
			});
		} finally {
			self.close();
		}
	}

	/** J15: options -> remove, confirmed: the contact leaves the roster (server and screen). */
	@Test
	public void f_removeContact() throws Exception {
		app.showMainScreen();
		app.getRosterScreen().setSelection(bobContact());
		// Entries 16 then 19 ask to remove the selected contact; the alert's left soft key
		// confirms.
		command(16, 0);
		command(19, 0);
		((AlertScreen) app.getCurrentScreen()).onLeftSoftKey(); // yes
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				return bobContact() == null;
			}
		});
		await(bob, "unsubscribe", null); // the server ended the subscription both ways
	}
}
