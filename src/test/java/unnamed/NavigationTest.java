/*
 * Drives the signed-in emulator with the keys a user presses and checks that each Back, Cancel,
 * OK, Yes or No lands on the screen it was opened from, usually the contact list. Class setup
 * signs in one user and a peer whose subscription is approved, so the tests can reach the peer in
 * the roster. The tests run in name order because they share the static app and peer, and later
 * ones change them: they switch the status, delete a group, remove the peer, sign out and sign in
 * again. The helpers menu, await, press and fireOn wrap the key steps, and press asserts that a
 * key really left its screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 17 and issue 18 item 3: every screen is left with its Back or Cancel key (the right soft
 * key) to the screen it was opened from, every question closes on Yes and on No, and the open
 * chats are reached from the contact list; all by the keys a user presses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigationTest {

	/**
	 * The user name is unique per run, taken from the last five digits of the clock, so repeated
	 * runs against the same local server register fresh accounts; e.g. a clock ending in 12345
	 * gives tn12345, and the peer becomes tn12345p.
	 */
	static final String ME = "tn" + System.currentTimeMillis() % 100000;
	/**
	 * Reassigned whenever a test signs in again (g_, h_, j_), so the helpers always read the
	 * controller that is current.
	 */
	static MainController app;
	static XmppPeer peer;

	@BeforeClass
	public static void signIn() throws Exception {
		app = Emulator.signIn(ME, "secret1");
		peer = new XmppPeer(ME + "p", "secret1");
		peer.send("<presence/>");
		MainController.getSession().sendSubscription(5, peer.jid, null, 0);
		// The peer's subscribed reply approves the request; until the contact shows in the list
		// the waitFor below keeps polling for up to 10 s.
		peer.send("<presence to='" + ME + "@localhost' type='subscribed'/>");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.findContact(peer.jid) != null;
			}
		}, 10000);
	}

	@AfterClass
	public static void close() {
		// Only the peer's connection is closed; the emulator's session stays as the last test left
		// it.
		peer.close();
	}

	/** The contact list's menu (left soft key), then the entries in turn. */
	static void menu(Object... labels) throws Exception {
		// Asserting the contact list first makes a step that left another screen open fail here,
		// instead of choosing labels in the wrong menu.
		assertSame(app.getRosterScreen(), app.getCurrentScreen());
		Emulator.leftSoft();
		for (Object label : labels) {
			// Labels are strings or numeric command ids (such as 36 or 5) and are passed to
			// Emulator.choose as given.
			Emulator.choose(label);
		}
	}

	/** Waits for a screen of that class (a dialog over it first closes by itself). */
	static ChatView await(final Class<?> type) throws InterruptedException {
		// Matches the screen by class, not identity, so a new instance of the same kind also ends
		// the wait.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return type.isInstance(app.getCurrentScreen());
			}
		}, 10000);
		return app.getCurrentScreen();
	}

	/** The key (left or right soft key) leaves the current screen; returns the one that shows then. */
	static ChatView press(boolean left) throws Exception {
		// The screen is captured before the key so that leaves can check, within 5 s, that this
		// very screen was replaced.
		ChatView s = app.getCurrentScreen();
		if (left) {
			Emulator.leftSoft();
		} else {
			Emulator.rightSoft();
		}
		assertTrue("the key does not leave " + s, Emulator.leaves(app, s, 5000));
		return app.getCurrentScreen();
	}

	/**
	 * The right soft key must lead straight to the contact list; assertSame compares with the
	 * roster instance itself.
	 */
	static void backToTheContactList(Class<?> type) throws Exception {
		await(type);
		assertSame(app.getRosterScreen(), press(false));
	}

	/** A settings page: Back, and OK on "Your changes have been saved.", return to the contact list. */
	@Test
	public void a_settingsPageClosesOnBackAndAfterSaving() throws Exception {
		menu("Tools", "Settings", 36); // the Calls page
		backToTheContactList(SettingsScreen.class);
		menu("Tools", "Settings", 36); // the Calls page
		// Second visit: the left soft key saves, a notice shows, and the notice's OK (left soft
		// key again) must return to the contact list.
		await(SettingsScreen.class);
		assertTrue(press(true) instanceof AlertScreen);
		assertSame(app.getRosterScreen(), press(true));
	}

	/** Edit profile's Cancel; Find people's Back, also after a search (results, Back, Back). */
	@Test
	public void b_profileAndSearchFormsClose() throws Exception {
		menu("My status", "Profile");
		backToTheContactList(AccountForm.class);
		// Find people reuses the AccountForm class, so the private mode field tells its stages
		// apart.
		menu("Add", "Find people");
		AccountForm search = (AccountForm) await(AccountForm.class);
		// Only the local part before '@' is typed; e.g. tn12345p@localhost gives tn12345p.
		Emulator.fill(search, peer.jid.substring(0, peer.jid.indexOf('@')));
		Emulator.leftSoft();
		// Mode 4 is awaited as the results stage; the right soft key then brings the form back to
		// mode 3, and only a second right soft key leaves for the contact list.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return mode(app.getCurrentScreen()) == 4;
			}
		}, 10000);
		Emulator.rightSoft(); // the results turn into the search form
		assertEquals(3, mode(app.getCurrentScreen()));
		assertSame(app.getRosterScreen(), press(false));
	}

	/**
	 * Any screen other than an AccountForm gives -1, so the wait above keeps polling while another
	 * screen shows. A reflection failure becomes an AssertionError, so it fails the test rather
	 * than making the condition false.
	 */
	static int mode(ChatView s) {
		try {
			return s instanceof AccountForm ? (Integer) Emulator.field(s, "mode") : -1;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The four chat-room forms of the rooms group (FIRE on its row). */
	@Test
	public void c_chatRoomFormsClose() throws Exception {
		// Each form is opened from the rooms group and closed back to the contact list, so every
		// round starts from the same first row.
		String[] forms = { "Browse", "Search", "New chat", "New protected" };
		for (String form : forms) {
			Emulator.fire(); // on the rooms group, the first row
			Emulator.choose(form);
			backToTheContactList(ChatRoomScreen.class);
		}
	}

	/** FIRE on the contact list row of o (a group or a contact): DOWN, RIGHT on its closed group. */
	static void fireOn(Object o) throws Exception {
		// Walks at most 20 rows down from the current selection. When the selected row is a group
		// that holds o, RIGHT opens it first, so the DOWN that follows reaches o. Rows are
		// compared by identity, so o must be the very instance the list selects.
		ChatScreen roster = app.getRosterScreen();
		for (int i = 0; i < 20 && Emulator.field(roster, "selection") != o; i++) {
			Object row = Emulator.field(roster, "selection");
			if (row instanceof ContactGroup && ((ContactGroup) row).getAllEntries().contains(o)) {
				Emulator.key(javax.microedition.lcdui.Canvas.RIGHT); // opens the contact's group
			}
			Emulator.key(javax.microedition.lcdui.Canvas.DOWN);
		}
		// Fails when o was not reached within 20 steps.
		assertSame(o, Emulator.field(roster, "selection"));
		Emulator.fire();
	}

	/** The file browser (profile picture, command 110): a listing keeps a row selected, FIRE opens it, Cancel returns. */
	@Test
	public void d_fileBrowserListingsTakeFireAndCancelReturns() throws Exception {
		// A per-run directory tree; mkdirs returns false, and the test fails, if the tree already
		// exists from a run with the same name.
		File root = new File("/tmp/" + ME + "fs/card/docs");
		assertTrue(root.mkdirs());
		// The file system root is the grandparent of docs, so the browser lists one root, card/,
		// which holds docs/.
		new org.microemu.cldc.file.FileSystem().registerImplementation(
				Collections.singletonMap("fsRoot", root.getParentFile().getParent()));
		menu("My status", "Profile picture", 110);
		ChatView files = await(FileTransferScreen.class);
		// Waits for the listing and not only for the screen, since the entries arrive after the
		// browser shows.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen().getItemCount() == 1; // card/
			}
		}, 10000);
		// A listing must keep a row selected, or FIRE would have nothing to open.
		assertNotNull(files.getSelectedItem());
		Emulator.fire(); // into card/: "..", docs/
		// Both the count and a selected row are awaited, so the next FIRE opens ".." and does not
		// land on a list with no selection.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen().getItemCount() == 2 && app.getCurrentScreen().getSelectedItem() != null;
			}
		}, 10000);
		Emulator.fire(); // "..": the roots again
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen().getItemCount() == 1;
			}
		}, 10000);
		// From the roots listing, Cancel (the right soft key) must go straight to the contact
		// list.
		assertSame(app.getRosterScreen(), press(false));
	}

	/** A template attached in the chat prompt: afterwards a dialog (About) closes to the contact list, not to the templates. */
	@Test
	public void e_theTemplateChooserDoesNotComeBackAfterADialog() throws Exception {
		// FIRE on the peer's row opens its menu.
		fireOn(app.findContact(peer.jid));
		Emulator.choose(12); // Chat: the chat prompt, a text box with Attach
		TextInputBox box = MainController.getTextForm();
		// Attach is invoked through the box's command instead of by keys; the template chooser
		// must then be current.
		command(box, "attachCommand");
		assertTrue(app.getCurrentScreen() instanceof AccountSelectScreen);
		// The screen that follows Back is not asserted here.
		press(false); // Back from the templates: to the text box again
		// Cancel leaves the text box; menu then asserts that the contact list is current.
		command(box, "cancelCommand");
		menu("About");
		assertTrue(app.getCurrentScreen() instanceof AlertScreen);
		// The About notice's OK must lead to the contact list and not to a template chooser still
		// remembered from the attach step.
		assertSame(app.getRosterScreen(), press(true));
	}

	/**
	 * Reads the private Command field by name and passes it to commandAction as if the user had
	 * chosen it, with the box itself as the displayable.
	 */
	static void command(TextInputBox box, String name) throws Exception {
		box.commandAction((javax.microedition.lcdui.Command) Emulator.field(box, name), box);
	}

	/** Issue 18 item 3: with a chat open, the contact list's menu entry and its right soft key show the chats. */
	@Test
	public void f_theOpenChatsAreReachedFromTheContactList() throws Exception {
		// An incoming chat message from the peer opens a chat; poll waits until the chat screen
		// holds at least one item.
		peer.send("<message to='" + ME + "@localhost' type='chat'><body>hi</body></message>");
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				return app.getChatScreen() != null && app.getChatScreen().getItems().size() > 0;
			}
		});
		assertSame(app.getChatScreen(), press(false)); // the unread chat: the right soft key
		assertSame(app.getRosterScreen(), press(false)); // the chat's right soft key: the contact list
		// Entry 5 of the contact list's menu opens the chats; menu asserts first that the contact
		// list is current.
		menu(5); // the open chats
		assertSame(app.getChatScreen(), app.getCurrentScreen());
		assertSame(app.getRosterScreen(), press(false));
	}

	/** Invisible status: its notice closes; a group's and a contact's removal questions close on No and on Yes. */
	@Test
	public void g_theContactListsQuestionsClose() throws Exception {
		menu("My status", "Set status", "Invisible");
		await(AlertScreen.class);
		assertSame(app.getRosterScreen(), press(true));
		// The status goes back to Online so that the steps that follow run with the usual status.
		menu("My status", "Set status", "Online");

		// fileUnder returns a new controller, so app is replaced; the peer now sits in the group
		// Work.
		app = Emulator.fileUnder(ME, peer.jid, "Work"); // as the user's other client files it
		assertNotNull(app.findGroup("Work"));
		fireOn(app.findGroup("Work"));
		Emulator.choose("Manage");
		Emulator.choose("Delete group");
		// The left soft key answers Yes to the group's delete question and must return to the
		// contact list.
		assertSame(app.getRosterScreen(), press(true));
		// poll waits for the roster change that removes the group.
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				return app.findGroup("Work") == null;
			}
		});

		// No comes first, so the contact is still there to be reached for the Yes round; both
		// answers must return to the contact list.
		for (boolean yes : new boolean[] { false, true }) {
			fireOn(app.findContact(peer.jid));
			Emulator.choose("Manage");
			Emulator.choose("Remove contact");
			assertSame(app.getRosterScreen(), press(yes));
		}
		// Only the Yes round removes the contact, so this waits for it to vanish.
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				return app.findContact(peer.jid) == null;
			}
		});
	}

	/** Invite friends from the phonebook: Next with nobody ticked asks to pick one; OK closes the notice, Back the list. */
	@Test
	public void h_noContactSelectedCloses() throws Exception {
		// A one-entry phonebook file written in UTF-8; deleteOnExit removes it when the JVM ends.
		File book = File.createTempFile("phonebook", ".txt");
		book.deleteOnExit();
		java.io.Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(book), "UTF-8");
		w.write("Zoe;Young;mobile=+4915100001\n");
		w.close();
		// The property points the emulator's phonebook at that file.
		System.setProperty("quabedor.phonebook", book.getPath());
		// phonebookState is a private static int, so setInt takes null as the object; setting it
		// to 0 before the new login makes the phonebook read again.
		java.lang.reflect.Field probed = Account.class.getDeclaredField("phonebookState");
		probed.setAccessible(true);
		try {
			probed.setInt(null, 0);
			Emulator.signOut(); // the phonebook group comes with the next login
			app = Emulator.signIn(ME, "secret1");
			menu("Add", "Invite friends");
			ChatView people = await(MultiSelectScreen.class);
			assertTrue(press(true) instanceof AlertScreen); // Next: "No contact was selected."
			// OK on the notice must return to the same picker instance.
			assertSame(people, press(true));
			assertSame(app.getRosterScreen(), press(false));
		} finally {
			System.clearProperty("quabedor.phonebook");
			// The finally block clears the property and the state and signs out even when an
			// assertion fails, so later tests run without this phonebook.
			probed.setInt(null, 0);
			Emulator.signOut();
		}
	}

	/** After a dialog the login form has its first field selected again, so FIRE reaches a field. */
	@Test
	public void i_theLoginFormHasASelectedItemAfterADialog() throws Exception {
		Emulator.signOut();
		ChatView form = app.getCurrentScreen();
		assertTrue(form instanceof RegisterForm);
		// Both fields are left empty, so the left soft key reports the missing user name.
		Emulator.fill(form, "", "");
		assertTrue(press(true) instanceof AlertScreen); // no user name
		assertSame(form, press(true));
		// Once the notice closes, the form must have an InputField selected so FIRE edits a field.
		assertTrue(form.getSelectedItem() instanceof InputField);
	}

	/** Menu > Add > New group on a new account without contacts: the name prompt, then the empty member picker; Cancel returns. */
	@Test
	public void j_aNewGroupOnANewAccountOpensTheEmptyPicker() throws Exception {
		// A new name (ME plus n) gives an account without contacts.
		app = Emulator.signIn(ME + "n", "secret1");
		menu("Add", "New group");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// Waits until the text box both exists and is shown before typing into it.
				return MainController.getTextForm() != null && MainController.getTextForm().isShown();
			}
		}, 5000);
		TextInputBox box = MainController.getTextForm();
		box.setString("Family");
		// OK is pressed through the box's private command; the empty member picker must follow.
		box.commandAction((javax.microedition.lcdui.Command) Emulator.field(box, "okCommand"), box);
		assertTrue(await(ContactSelectScreen.class) instanceof ContactSelectScreen);
		assertSame(app.getRosterScreen(), press(false));
	}
}
