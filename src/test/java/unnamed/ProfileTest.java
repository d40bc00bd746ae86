package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 10 (J35-J39): the own profile, people search and the account settings (number,
 * e-mail, buzzes; the avatar, J34, is AvatarTest's), each driven from the MIDlet's menus against the local server, with a second
 * user (XmppPeer) on the other side.
 */
public class ProfileTest {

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

	/** Chooses a menu entry as the roster's menu does when the user picks it. */
	private static void choose(int command) throws Exception {
		final ChatScreen roster = app.getRosterScreen();
		app.showMainScreen();
		roster.pushDialogItem(new Command2(command, "entry"));
	}

	private static <T> T await(final Class<T> type) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return type.isInstance(app.getCurrentScreen());
			}
		}, 10000);
		return type.cast(app.getCurrentScreen());
	}

	/** The form's first item of the type, made the selected one. */
	private static <T> T select(ChatView form, Class<T> type) {
		for (int i = 0; i < form.getItemCount(); i++) {
			form.setSelectedIndex(i);
			if (type.isInstance(form.getSelectedItem())) {
				return type.cast(form.getSelectedItem());
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The n-th text field of the form (0 = the first), made the selected item. */
	private static TextField2 textField(ChatView form, int n) {
		for (int i = 0; i < form.getItemCount(); i++) {
			form.setSelectedIndex(i);
			if (form.getSelectedItem() instanceof TextField2 && n-- == 0) {
				return (TextField2) form.getSelectedItem();
			}
		}
		throw new AssertionError("no text field " + n);
	}

	/** Waits for the alert with this text (a confirmation the screen shows on the server's reply). */
	private static void awaitAlert(final int textId) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() instanceof AlertScreen
						&& MainController.getText(textId).equals(((AlertScreen) app.getCurrentScreen()).message);
			}
		}, 10000);
	}

	private static XmppPeer.Node vcardOf(String user) throws Exception {
		return peer.request("<iq type='get' to='" + user + "@localhost' id='%s'><vCard xmlns='vcard-temp'/></iq>").child("vCard");
	}

	@Test
	public void ownProfileEditedAndSavedIsSeenByTheSecondUser() throws Exception {
		choose(48); // Me -> profile: a new user has none (item-not-found), so the editor opens empty
		AccountForm form = await(AccountForm.class);
		// nickname, name, day, month, year, country, region, locality
		Emulator.fill(form, "Zed", "Zed Quux", "5", "3", "1990", "Chile", "RM", "Santiago");
		form.stopPlayback(); // Save
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() == app.getRosterScreen();
			}
		}, 10000);
		XmppPeer.Node vcard = vcardOf(USER);
		assertEquals("Zed", vcard.childText("NICKNAME"));
		assertEquals("1990-03-05", vcard.childText("BDAY"));
		assertEquals("Santiago", vcard.child("ADR").childText("LOCALITY"));
		assertEquals("Zed Quux", vcard.childText("FN"));
		// opened again, the editor shows the stored profile (BDAY read back without leading zeros)
		choose(48);
		form = awaitOther(form);
		assertEquals("Zed|Zed Quux|5|3|1990|Chile|RM|Santiago", texts(form));
		// a birth date in the future is refused before anything is sent
		textField(form, 4).accept("2999");
		form.stopPlayback();
		awaitAlert(ChatScreen.INVALID_DATE);
		assertEquals("1990-03-05", vcardOf(USER).childText("BDAY"));
		app.showMainScreen();
	}

	/** The texts of the form's text fields, joined with "|". */
	private static String texts(ChatView form) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < form.getItemCount(); i++) {
			form.setSelectedIndex(i);
			if (form.getSelectedItem() instanceof TextField2) {
				b.append(b.length() > 0 ? "|" : "").append(((TextField2) form.getSelectedItem()).getText());
			}
		}
		return b.toString();
	}

	/** Waits for a screen of the same type as before but a new one. */
	@SuppressWarnings("unchecked")
	private static <T extends ChatView> T awaitOther(final T before) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return before.getClass().isInstance(app.getCurrentScreen()) && app.getCurrentScreen() != before;
			}
		}, 10000);
		return (T) app.getCurrentScreen();
	}

	@Test
	public void peopleSearchFromTheContactsMenuFindsTheSecondUserAndOpensItsProfile() throws Exception {
		peer.request("<iq type='set' id='%s'><vCard xmlns='vcard-temp'><FN>Pia Peer</FN><NICKNAME>pia</NICKNAME></vCard></iq>");
		choose(1); // the contacts menu
		ChatScreen roster = app.getRosterScreen();
		Command2 search = null;
		for (Command2 entry : (Command2[]) Emulator.field(Emulator.field(roster.menuStack.peek(), "list"), "entries")) {
			if (entry.commandId == 53) {
				search = entry;
			}
		}
		assertNotNull("the contacts menu offers the search", search);
		roster.pushDialogItem(search);
		final AccountForm query = await(AccountForm.class);
		Emulator.fill(query, TAG + "nobody");
		query.stopPlayback(); // Search: the server finds none (item-not-found)
		awaitAlert(ChatScreen.NO_RESULTS);
		Emulator.fill(query, TAG + "pe");
		query.stopPlayback();
		AccountForm results = awaitOther(query);
		SelectList list = select(results, SelectList.class);
		assertEquals(Arrays.asList(TAG + "peer"), Arrays.asList(list.getItems()));
		results.onMenuRequested(); // FIRE on the hit: chat or profile
		results.pushDialogItem(new Command2(3, "profile"));
		ChatView profile = awaitOther(results);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < profile.getItemCount(); i++) {
			profile.setSelectedIndex(i);
			if (profile.getSelectedItem() instanceof WrappedTextItem) {
				shown.append(Emulator.field(profile.getSelectedItem(), "text")).append('|');
			}
		}
		assertTrue(shown.toString(), shown.indexOf("|pia|") >= 0 && shown.indexOf("|Pia Peer|") >= 0);
		app.showMainScreen();
	}

	@Test
	public void numberAndEmailAreSavedAndABuzzIsRefusedOnceForbidden() throws Exception {
		choose(41); // server settings: the number page
		SocialAccountsForm page = await(SocialAccountsForm.class);
		int other = -1; // the last radio box: "Other..."
		for (int i = 0; i < page.getItemCount(); i++) {
			other = page.items[i] instanceof CheckBox ? i : other;
		}
		page.setSelectedIndex(other);
		page.onMenuRequested(); // FIRE on "Other...": the server's country list
		final ChatView numberPage = page;
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() == numberPage && numberPage.getItemCount() == 1;
			}
		}, 10000);
		SelectList countries = select(page, SelectList.class);
		countries.onKey(-2, 6); // DOWN: Australia, after Argentina
		page.onMenuRequested(); // FIRE: back to the number page, country "Other (Australia)"
		textField(page, 1).accept("5550123"); // the number (after the country field)
		page.stopPlayback(); // Save
		awaitAlert(Strings.NUMBER_SAVED);
		String stored = new String(Files.readAllBytes(new File(System.getenv().getOrDefault("XMPP_SERVER_DIR", "/tmp/quabedor-xmpp") + "/data/localhost/quabedor_account/" + USER + ".dat").toPath()));
		assertTrue(stored, stored.contains("\"AU\""));
		choose(41);
		page = await(SocialAccountsForm.class);
		assertEquals("5550123", textField(page, 1).getText());

		choose(47); // e-mail
		page = await(SocialAccountsForm.class);
		select(page, TextField2.class).accept("me@example.org");
		page.stopPlayback();
		awaitAlert(Strings.EMAIL_SAVED);
		choose(47);
		page = await(SocialAccountsForm.class);
		assertEquals("me@example.org", select(page, TextField2.class).getText());

		setBuzzes(true);
		setBuzzes(false);
		peer.send("<message to='" + USER + "@localhost' id='bz1'><body>call me</body><x xmlns='http://quabedor.com/protocol/buzz' type='call'/></message>");
		XmppPeer.Node refused = peer.await(new XmppPeer.Match() {
			public boolean matches(XmppPeer.Node stanza) {
				return "bz1".equals(stanza.attr("id"));
			}
		}, 5000);
		assertEquals("error", refused.attr("type"));
		assertNotNull(refused.child("error").child("not-allowed"));
	}

	/** The buzz page (command 46): FIRE on the box when it differs, then Save. */
	private static void setBuzzes(final boolean allowed) throws Exception {
		choose(46);
		final SocialAccountsForm page = await(SocialAccountsForm.class);
		CheckBox box = select(page, CheckBox.class);
		assertEquals(!allowed, box.isChecked());
		box.onKey(-5, 8);
		page.stopPlayback();
		awaitAlert(Strings.BUZZ_SETTING_SAVED);
	}
}
