/*
 * Exercises the own profile, people search, the number, e-mail and buzz settings, and the inbox
 * from end to end. Each test drives the emulator by soft keys, DOWN, RIGHT, FIRE and text-box
 * commands. It checks the outcome on screen and on the local server, either through a vCard
 * fetched over a second user's connection or through the server's stored account file. Class setup
 * creates the peer and signs the user in. Tests that sign out or register other accounts sign the
 * main user in again, and most end with showMainScreen so the next menu call finds the contact
 * list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 10 (J35-J39): the own profile, people search and the account settings (number,
 * e-mail, buzzes; the avatar, J34, is AvatarTest's), each driven from the MIDlet's menus against the local server, with a second
 * user (XmppPeer) on the other side.
 */
public class ProfileTest {

	/**
	 * The per-run prefix keeps account names apart between runs; all search hits share it.
	 */
	private static final String TAG = "tp" + System.currentTimeMillis() % 100000;
	private static final String USER = TAG + "me";
	private static XmppPeer peer;
	private static MainController app;

	@BeforeClass
	public static void signIn() throws Exception {
		peer = new XmppPeer(TAG + "peer", "secret");
		app = Emulator.signIn(USER, "secret");
	}

	@AfterClass
	public static void closePeer() {
		peer.close();
	}

	/** Chooses a menu entry as the roster's menu does when the user picks it (the e-mail and buzz pages). */
	private static void choose(int command) throws Exception {
		final ChatScreen roster = app.getRosterScreen();
		app.showMainScreen();
		roster.chooseEntry(new MenuCommand(command, "entry"));
	}

	/**
	 * From the contact list, by keys: the left soft key opens the menu, DOWN walks to each entry
	 * (by its command id), RIGHT opens a submenu and FIRE chooses the last entry.
	 */
	private static void menu(int... commands) throws Exception {
		assertTrue(app.getCurrentScreen() == app.getRosterScreen());
		Emulator.leftSoft();
		for (int i = 0; i < commands.length; i++) {
			ChatView s = app.getCurrentScreen();
			// The menu on top of the stack is the open submenu; when no submenu is open, the root
			// menu is searched.
			Object open = s.menuStack != null && !s.menuStack.empty() ? s.menuStack.peek() : s.menu;
			Object list = Emulator.field(open, "list");
			MenuCommand[] entries = (MenuCommand[]) Emulator.field(list, "entries");
			// DOWN until the selected entry has the wanted id; once the presses reach the number
			// of entries, the assertion fails and names the missing id.
			for (int n = 0; entries[(Integer) Emulator.field(list, "selected")].commandId != commands[i]; n++) {
				assertTrue("no menu entry " + commands[i], n < entries.length);
				Emulator.key(Canvas.DOWN);
			}
			// RIGHT opens a submenu for every id but the last, which FIRE chooses; e.g. menu(3,
			// 33, 41) opens two submenus and then fires 41.
			Emulator.key(i < commands.length - 1 ? Canvas.RIGHT : Canvas.FIRE);
		}
	}

	private static <T> T await(final Class<T> type) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return type.isInstance(app.getCurrentScreen());
			}
		}, 10000);
		return type.cast(app.getCurrentScreen());
	}

	/** Waits for a screen of the type that is not the one before. */
	private static <T> T awaitOther(final Class<T> type, final ChatView before) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return type.isInstance(app.getCurrentScreen()) && app.getCurrentScreen() != before;
			}
		}, 10000);
		return type.cast(app.getCurrentScreen());
	}

	/** The form's n-th item of the type (0 = the first). */
	private static <T> T item(ChatView form, Class<T> type, int n) {
		for (int i = 0; i < form.getItemCount(); i++) {
			if (type.isInstance(form.items[i]) && n-- == 0) {
				return type.cast(form.items[i]);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** DOWN until the item has the focus, as the user walks the form. */
	private static void focus(ChatView form, Object item) throws Exception {
		// Bounded to 60 DOWNs, so a form whose selection never reaches the item fails instead of
		// looping.
		for (int n = 0; form.getSelectedItem() != item; n++) {
			assertTrue("the keys never reach " + item, n < 60);
			Emulator.key(Canvas.DOWN);
		}
	}

	/** FIRE on the form's n-th text field, then types into the text box and presses its OK. */
	private static void enter(ChatView form, int n, String text) throws Exception {
		focus(form, item(form, InputField.class, n));
		Emulator.fire();
		TextInputBox box = MainController.getTextForm();
		assertTrue("FIRE opens the text box", box != null && box.isShown());
		box.setString(text);
		java.lang.reflect.Field ok = TextInputBox.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		box.commandAction((javax.microedition.lcdui.Command) ok.get(box), box);
	}

	/** Waits for the alert with this text (a confirmation the screen shows on the server's reply). */
	private static void awaitAlert(final int textId) throws Exception {
		// The alert's message is compared with the localized text for the id, so only that
		// confirmation ends the wait.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() instanceof AlertScreen
						&& MainController.getText(textId).equals(((AlertScreen) app.getCurrentScreen()).message);
			}
		}, 10000);
	}

	/** Waits until the phone's screen shows the text. */
	static void shows(final String text) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// screenText can throw InterruptedException, which holds cannot pass on, so it is
				// turned into an AssertionError.
				try {
					return Emulator.screenText().contains(text);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}, 10000);
	}

	private static XmppPeer.Node vcardOf(String user) throws Exception {
		// The peer asks the server for the user's vCard, so the test checks the profile as the
		// server stored it.
		return peer.request("<iq type='get' to='" + user + "@localhost' id='%s'><vCard xmlns='vcard-temp'/></iq>").child("vCard");
	}

	/** Issue 37: a name typed on two lines, the first shorter than three letters, shows its first line cut with "...". */
	@Test
	public void aNameOnTwoLinesShowsItsFirstLineCut() throws Exception {
		menu(2, 48); // My status -> Profile
		AccountForm form = await(AccountForm.class);
		// Field 1 gets a line break; only the cut first line is expected on screen, and the form
		// stays open.
		enter(form, 1, "Al\nBundy");
		shows("Al...");
		assertTrue(app.getCurrentScreen() == form);
		app.showMainScreen();
	}

	/** J35: the own profile typed by keys, a wrong date refused, saved, and shown again. */
	@Test
	public void ownProfileTypedByKeysIsSavedAndShownAgain() throws Exception {
		menu(2, 48); // My status -> Profile: a new user has none, so the editor opens empty
		AccountForm form = await(AccountForm.class);
		// Fields 2, 3 and 4 form the birthday, day 5, month 3, year 2999; that date is refused.
		// After 1990 is entered, the vCard holds BDAY 1990-03-05.
		String[] texts = { "zed", "Zed Quux", "5", "3", "2999" };
		for (int i = 0; i < texts.length; i++) {
			enter(form, i, texts[i]);
		}
		// FIRE ticks the third check box; afterwards X-GENDER reads 1 in the vCard.
		focus(form, item(form, CheckBox.class, 2)); // the second gender
		Emulator.fire();
		Emulator.leftSoft(); // Save
		awaitAlert(ChatScreen.INVALID_DATE);
		Emulator.leftSoft(); // OK: back to the form
		assertTrue(app.getCurrentScreen() == form);
		enter(form, 4, "1990");
		// Field 7 takes the locality, which the vCard stores under ADR.
		enter(form, 7, "Santiago");
		Emulator.leftSoft();
		// The save is accepted once the contact list returns, and only then is the vCard fetched.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() == app.getRosterScreen();
			}
		}, 10000);
		XmppPeer.Node vcard = vcardOf(USER);
		assertEquals("zed", vcard.childText("NICKNAME"));
		assertEquals("1990-03-05", vcard.childText("BDAY"));
		assertEquals("1", vcard.childText("X-GENDER"));
		assertEquals("Santiago", vcard.child("ADR").childText("LOCALITY"));
		menu(2, 48);
		// A new form instance is required, so the values checked come from a fresh load and not
		// from the old form.
		form = awaitOther(AccountForm.class, form);
		shows("Zed Quux");
		assertEquals("1990", item(form, InputField.class, 4).getText());
		assertTrue(item(form, CheckBox.class, 2).isChecked());
		app.showMainScreen(); // Cancel is the navigation issue's
	}

	/** J37 + J36: a search with more hits than a page pages on, opens a profile and a chat. */
	@Test
	public void peopleSearchPagesOnAndOpensAProfileAndAChat() throws Exception {
		// The peer saves its own vCard first, so its profile has content to show from the results.
		peer.request("<iq type='set' id='%s'><vCard xmlns='vcard-temp'><FN>Pia Peer</FN><NICKNAME>pia</NICKNAME><X-GENDER>1</X-GENDER><ADR><LOCALITY>Lakeside</LOCALITY></ADR></vCard></iq>");
		// With the user and the peer, the shared prefix gives one hit more than a page of ten, so
		// More must show a last page holding one hit.
		for (int i = 0; i < 9; i++) {
			new XmppPeer(TAG + "p" + i, "secret").close(); // 11 hits for TAG: me, p0..p8, peer
		}
		menu(1, 53); // Add -> Find people
		AccountForm query = await(AccountForm.class);
		enter(query, 0, TAG);
		Emulator.leftSoft(); // Search
		AccountForm results = awaitOther(AccountForm.class, query);
		shows("Results 1-10 of 11");
		Emulator.leftSoft(); // More
		results = awaitOther(AccountForm.class, results);
		shows("Result 11 of 11");
		// The single hit on the second page must be the peer's user name.
		assertEquals(Arrays.asList(TAG + "peer"), Arrays.asList(item(results, SelectList.class, 0).getItems()));
		Emulator.fire(); // the hit's menu: Chat, View profile
		Emulator.key(Canvas.DOWN);
		Emulator.fire();
		AccountForm profile = awaitOther(AccountForm.class, results);
		shows("Pia Peer");
		String shown = Emulator.screenText();
		assertTrue(shown, shown.contains("pia") && shown.contains(MainController.getText(ChatScreen.GENDER_FEMALE)) && !shown.contains("Lakeside"));
		// taller than the display, with nothing to select: DOWN scrolls to its last line, UP back to its first
		for (int i = 0; i < 4 && !(Emulator.screenText().contains("Lakeside") && !Emulator.screenText().contains("pia")); i++) {
			Emulator.key(Canvas.DOWN);
		}
		assertTrue(Emulator.screenText(), Emulator.screenText().contains("Lakeside") && !Emulator.screenText().contains("pia"));
		for (int i = 0; i < 3 && !Emulator.screenText().contains("pia"); i++) {
			Emulator.key(Canvas.UP);
		}
		assertTrue(Emulator.screenText(), Emulator.screenText().contains("pia"));
		Emulator.rightSoft(); // Back to the results
		assertTrue(app.getCurrentScreen() == results);
		// FIRE opens the hit's menu again, and the second FIRE chooses its first entry.
		Emulator.fire();
		Emulator.fire(); // Chat
		assertTrue(app.getCurrentScreen() == app.getChatScreen());
		// The newest chat item must be the peer's contact.
		Object chat = app.getChatScreen().getItems().lastElement();
		assertTrue(chat instanceof RosterContact && ((RosterContact) chat).jid.equals(peer.jid));
		app.showMainScreen();
	}

	/** The account-settings store of the local server for the user. */
	private static String stored() throws Exception {
		// The directory comes from XMPP_SERVER_DIR or else the fixed default. A missing file reads
		// as an empty string, so the contains checks then fail and the negative checks pass.
		File f = new File(System.getenv().getOrDefault("XMPP_SERVER_DIR", "/tmp/quabedor-xmpp") + "/data/localhost/quabedor_account/" + USER + ".dat");
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	/** J38: the number asked for, saved with a country, shown again, removed and gone. */
	@Test
	public void numberSavedShownAgainAndRemoved() throws Exception {
		menu(3, 33, 41); // Tools -> Settings -> the number page
		SocialAccountsForm page = await(SocialAccountsForm.class);
		// Field 1 is emptied first so that OK finds no number.
		enter(page, 1, ""); // (another test may have stored one)
		Emulator.leftSoft(); // OK with nothing filled in asks for the number
		awaitAlert(Strings.NUMBER_INFO);
		Emulator.rightSoft();
		assertTrue(app.getCurrentScreen() == page);
		focus(page, item(page, InputField.class, 0));
		Emulator.fire(); // the country field: the preset countries take the focus
		// FIRE on the third preset check box fills field 0 with that preset's country name.
		focus(page, item(page, CheckBox.class, 2));
		Emulator.fire();
		assertEquals(MainController.getText(Strings.PRESET_COUNTRY_THIRD), item(page, InputField.class, 0).getText());
		enter(page, 1, "5550123");
		Emulator.leftSoft();
		awaitAlert(Strings.NUMBER_SAVED);
		// The stored file must hold the number and the upper-cased preset code, each in double
		// quotes.
		assertTrue(stored(), stored().contains("\"5550123\"") && stored().contains("\"" + MainController.getText(Strings.PRESET_CODE_THIRD).toUpperCase() + "\""));
		app.showMainScreen();
		menu(3, 33, 41);
		page = awaitOther(SocialAccountsForm.class, page);
		shows(MainController.getText(Strings.PRESET_COUNTRY_THIRD));
		assertEquals("5550123", item(page, InputField.class, 1).getText());
		enter(page, 1, ""); // cleared: the number is removed
		Emulator.leftSoft();
		awaitAlert(Strings.NUMBER_REMOVED);
		assertFalse(stored(), stored().contains("5550123"));
		assertFalse(app.getSession().running);
		app.showMainScreen();
		menu(3, 33, 41);
		page = awaitOther(SocialAccountsForm.class, page);
		assertEquals("", item(page, InputField.class, 1).getText());
		app.showMainScreen();
	}

	/** The login (3) or registration (2) form, once the phone has drawn it: keys and typing go to what is shown. */
	static RegisterForm drawnForm(final int mode) throws InterruptedException {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				ChatView s = app.getCurrentScreen();
				return s instanceof RegisterForm && ((RegisterForm) s).getMode() == mode && ((RegisterForm) s).items[0].getY() > 0;
			}
		}, 10000);
		return (RegisterForm) app.getCurrentScreen();
	}

	/** J38, the first-login wizard: a number saved there goes out in the presence at once, so contacts can call the new user. */
	@Test
	public void aNumberSavedInTheFirstLoginWizardIsAnnouncedAtOnce() throws Exception {
		final String user = TAG + "w";
		Emulator.signOut(); // the login form
		RegisterForm login = drawnForm(3);
		// DOWN until a CheckBox is selected, bounded by the item count.
		for (int i = 0; i < login.getItemCount() && !(login.getSelectedItem() instanceof CheckBox); i++) {
			Emulator.key(Canvas.DOWN); // to the "register" link
		}
		Emulator.fire();
		// drawnForm(2) waits for the registration form; the user name, the password and its repeat
		// are filled in.
		Emulator.fill(drawnForm(2), user, "secret", "secret");
		Emulator.leftSoft(); // registered and logged in: the wizard's number page
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return MainController.isLoggedIn() && app.getCurrentScreen() instanceof SocialAccountsForm;
			}
		}, 20000);
		// A second, available connection of the new user hears the phone's presence; await needs
		// one whose client child contains callCapability within 10 s.
		XmppPeer self = new XmppPeer(user, "secret"); // the user's other client, available: it hears the phone's presence
		try {
			self.send("<presence/>");
			Emulator.fill(app.getCurrentScreen(), "Netherlands", "+31612345678"); // no preset: the number page opens empty later
			Emulator.leftSoft(); // OK
			self.await(n -> n.name.equals("presence") && n.child("client") != null
					&& n.childText("client").contains(Account.callCapability), 10000);
		} finally {
			self.close();
		}
		// Signs the main user back in so the following tests find it.
		app = Emulator.signIn(USER, "secret");
	}

	/** J38, the first-login wizard: an invalid e-mail with no number is refused there and not sent. */
	@Test
	public void anInvalidEmailInTheFirstLoginWizardIsNotSent() throws Exception {
		Emulator.signOut(); // the login form
		RegisterForm login = drawnForm(3);
		for (int i = 0; i < login.getItemCount() && !(login.getSelectedItem() instanceof CheckBox); i++) {
			Emulator.key(Canvas.DOWN); // to the "register" link
		}
		Emulator.fire();
		Emulator.fill(drawnForm(2), TAG + "e", "secret", "secret");
		Emulator.leftSoft(); // registered and logged in: the wizard's number page
		// Both number fields are empty and the third field holds an invalid e-mail.
		Emulator.fill(await(SocialAccountsForm.class), "", "", "notanemail");
		Emulator.leftSoft(); // OK
		// A fixed pause instead of a condition, since the check is that nothing replaces the
		// notice in that time.
		Thread.sleep(3000); // time for a request and its reply
		ChatView shown = app.getCurrentScreen();
		assertTrue("the notice stays, not " + shown, shown instanceof AlertScreen
				&& MainController.getText(Strings.INVALID_EMAIL).equals(((AlertScreen) shown).message));
		app = Emulator.signIn(USER, "secret");
	}

	/** J39 and the e-mail page: the e-mail is saved, and a buzz is refused once forbidden. */
	@Test
	public void emailIsSavedAndABuzzIsRefusedOnceForbidden() throws Exception {
		choose(47); // e-mail
		SocialAccountsForm page = await(SocialAccountsForm.class);
		enter(page, 0, "me@example.org");
		Emulator.leftSoft();
		awaitAlert(Strings.EMAIL_SAVED);
		choose(47);
		page = awaitOther(SocialAccountsForm.class, page);
		assertEquals("me@example.org", item(page, InputField.class, 0).getText());

		app.getSession().sendProfileUpdate("DE", "5550124"); // buzzes can be allowed with a number only
		// A short pause lets the update reach the server before the buzz page is saved.
		Thread.sleep(500);
		// Allowed first, then forbidden, each saved through the page; setBuzzes asserts before
		// each step that the box shows the opposite state.
		setBuzzes(true);
		setBuzzes(false);
		// A buzz message with id bz1; the answer with that id must be an error that carries
		// not-allowed.
		peer.send("<message to='" + USER + "@localhost' id='bz1'><body>call me</body><x xmlns='http://quabedor.com/protocol/buzz' type='call'/></message>");
		XmppPeer.Node refused = peer.await(new XmppPeer.Match() {
			public boolean matches(XmppPeer.Node stanza) {
				return "bz1".equals(stanza.attr("id"));
			}
		}, 5000);
		assertEquals("error", refused.attr("type"));
		assertNotNull(refused.child("error").child("not-allowed"));
		app.showMainScreen();
	}

	/** The buzz page (command 46): FIRE on the box when it differs, then Save. */
	private static void setBuzzes(final boolean allowed) throws Exception {
		app.showMainScreen();
		choose(46);
		final SocialAccountsForm page = await(SocialAccountsForm.class);
		CheckBox box = item(page, CheckBox.class, 0);
		assertEquals(!allowed, box.isChecked());
		focus(page, box);
		Emulator.fire();
		Emulator.leftSoft();
		awaitAlert(Strings.BUZZ_SETTING_SAVED);
	}

	/** The peer sends a file or a voice message to the user through the files service. */
	private static void upload(String name, boolean voice) throws Exception {
		String to = "<iq type='set' to='files.localhost' id='%s'>";
		peer.request(to + "<file xmlns='urn:quabedor:files' id='" + name + "' name='" + name + "' size='3'"
				+ (voice ? " type='voicemessage' duration='3000'>" : ">") + "<to jid='" + USER + "@localhost'/></file></iq>");
		peer.request(to + "<open xmlns='http://jabber.org/protocol/ibb' sid='" + name + "' block-size='4096' mode='saf'/></iq>");
		peer.request(to + "<data xmlns='http://jabber.org/protocol/ibb' sid='" + name + "' seq='0'>AQID</data></iq>");
		peer.request(to + "<close xmlns='http://jabber.org/protocol/ibb' sid='" + name + "'/></iq>");
	}

	/** The rows of the inbox list now shown. */
	private static Vector rows() throws Exception {
		// Reads the private entries vector of the list screen shown.
		return (Vector) Emulator.field(app.getCurrentScreen(), "entries");
	}

	/** J27: received messages (live and offline) and the file and voice notices are listed, opened and deleted. */
	@Test
	public void historyListsMessagesAndNoticesOpensAndDeletes() throws Exception {
		Emulator.signOut(); // (a logout also empties the inbox)
		// Sent while the user is signed out, so it arrives after the next sign-in with a delay
		// stamp.
		peer.send("<message to='" + USER + "@localhost'><body>while you were out</body></message>");
		Thread.sleep(500);
		app = Emulator.signIn(USER, "secret");
		peer.send("<message to='" + USER + "@localhost' type='normal'><body>note one</body></message>");
		upload(TAG + ".txt", false);
		upload(TAG + ".amr", true);
		// Waits until all four arrivals are counted as unread before the popup is used.
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				return BoshSession.getUnreadCount(1) == 2 && BoshSession.getUnreadCount(6) == 1 && BoshSession.getUnreadCount(7) == 1;
			}
		});
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getPopup() != null && app.getPopup().isVisible();
			}
		}, 10000);
		Emulator.leftSoft(); // Show on the unread summary: the inbox
		await(ListScreen.class);
		// Four rows: the two messages, the file notice and the voice notice.
		assertEquals(4, rows().size());
		int offline = -1;
		for (int i = 0; i < 4; i++) {
			BoshSession r = (BoshSession) rows().elementAt(i);
			// The rows are BoshSession objects; the one with pollingInterval 1 and a non-empty
			// nickname is taken as the offline message, and the last such index wins.
			offline = r.pollingInterval == 1 && r.nickname.length() > 0 ? i : offline; // dated by its delay stamp
		}
		assertTrue(offline >= 0);
		// DOWN moves the selection from the first row to that row.
		for (int i = 0; i < offline; i++) {
			Emulator.key(Canvas.DOWN);
		}
		Emulator.fire();
		shows("while you were out");
		Emulator.rightSoft();
		await(ListScreen.class); // Back to the list
		Emulator.leftSoft(); // the list's menu: Delete
		// Two DOWNs from the menu's first entry reach the third entry, which FIRE chooses.
		Emulator.key(Canvas.DOWN);
		Emulator.key(Canvas.DOWN);
		Emulator.fire();
		Emulator.leftSoft(); // Yes
		// The deletion counts as done when the list shows again with three rows.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				try {
					return app.getCurrentScreen() instanceof ListScreen && rows().size() == 3;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}, 10000);
		app.showMainScreen();
	}
}
