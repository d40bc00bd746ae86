/*
 * Drives the settings pages, the template list and picker, the groups page and the contact list of
 * the shared emulated MIDlet through the key and soft-key events a user produces, then checks each
 * change both in the live settings and in a fresh BoshSession.loadSettings read. Each test gets
 * the app through ready or Emulator.signIn, opens a page by number with open or by walking the
 * menu with fromTheMenu, and saves through save or saveByKeys. Both save helpers wait for the
 * saved notice and for its dismissal before the test goes on. The static started flag makes only
 * the first ready call wait for start-up. Several tests write settings back at the end (menu size,
 * phonebook, avatars, hide offline), and helpers reach private fields by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * Issue 13 (J19, J23, J43, J46): the settings pages, the message templates, the alerts and the
 * phonebook group. Pages are driven with the keys a user presses (game actions, the left soft key
 * saves); "a restart" is the settings record read back by a fresh load (BoshSession.loadSettings).
 */
public class SettingsTest {

	/**
	 * Game-action codes passed as the second argument of onKeyDown, with 0 as the key code; save
	 * does the reverse, passing leftKeyCode with game action 0.
	 */
	private static final int RIGHT = 5, LEFT = 2, DOWN = 6, FIRE = 8;

	/**
	 * Presses one game action times times; with 0 nothing is sent. For example, key(page, LEFT,
	 * 10) sends ten LEFT presses so the volume bar reaches 0 whatever it held.
	 */
	private static void key(ChatView screen, int gameAction, int times) {
		for (int i = 0; i < times; i++) {
			screen.onKeyDown(0, gameAction);
		}
	}

	/** The shared MIDlet, past its start-up (the login form shown once, or logged in). */
	private static MainController ready() throws InterruptedException {
		// On the first call the loop polls up to 200 times at 100 ms, about 20 s in all, until the
		// register form shows or a login has finished.
		MainController app = Emulator.start();
		for (int i = 0; i < 200 && !started; i++) {
			started = app.getCurrentScreen() instanceof RegisterForm || MainController.isLoggedIn();
			Thread.sleep(100);
		}
		// Set even when the wait ran out, so later calls return at once instead of waiting again.
		started = true;
		return app;
	}

	/**
	 * Once true it stays true for the rest of the run, so only the first ready call pays for the
	 * start-up wait.
	 */
	private static boolean started;

	private static SettingsScreen open(MainController app, int page) {
		app.showSettings(page);
		// The cast needs showSettings to make the page the current screen before it returns.
		return (SettingsScreen) app.getCurrentScreen();
	}

	/** The left soft key saves on a worker thread; waits until the fresh load shows the change. */
	private static MainController save(ChatView screen, final Emulator.Condition stored) throws InterruptedException {
		final MainController app = MainController.getInstance();
		// The save runs on a worker thread, so the saved notice is waited for, up to 5 s, rather
		// than expected at once.
		screen.onKeyDown(ChatView.leftKeyCode, 0);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() instanceof AlertScreen;
			}
		}, 5000);
		// Kept so the second wait can tell when the notice has been replaced.
		final ChatView notice = app.getCurrentScreen();
		// The condition is checked once, after the notice shows; it must already hold by then, or
		// the test fails instead of waiting longer.
		assertTrue("saved", stored.holds());
		// OK dismisses the notice; waiting for a different current screen keeps the caller's next
		// open or key press from reaching the notice.
		notice.onKeyDown(ChatView.leftKeyCode, 0);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() != notice;
			}
		}, 5000);
		// Callers treat this fresh load of the settings record as the state after a restart.
		return BoshSession.loadSettings();
	}

	private static boolean checked(ChatView screen, int index) {
		// Moves the cursor as a side effect; later FIRE presses act on the row left selected here.
		// A row that is not a CheckBox fails the cast.
		screen.setSelectedIndex(index);
		return ((CheckBox) screen.getSelectedItem()).isChecked();
	}

	/** J43 + J46: the chat sound page keeps volume and vibration, and the alert plays at that level or not at all. */
	@Test
	public void soundPageKeepsItsValuesAndDecidesTheAlert() throws Exception {
		final MainController app = ready();
		// Page 7 opens with the volume bar selected, which the LEFT presses here and the cast at
		// the second open rely on.
		SettingsScreen page = open(app, 7);
		key(page, LEFT, 10); // volume bar first: down to 0
		page.setSelectedIndex(1);
		// FIRE flips the box, so it is pressed only when vibration is on; a blind press could
		// switch it on.
		if (((CheckBox) page.getSelectedItem()).isChecked()) {
			key(page, FIRE, 1); // vibration off
		}
		MainController stored = save(page, new Emulator.Condition() {
			public boolean holds() {
				MainController s = BoshSession.loadSettings();
				return s != null && s.chatVolume == 0 && s.chatVibration == 0;
			}
		});
		assertEquals(0, MainController.getSettings().chatVolume);
		ChatView ui = app.getUiHelper();
		// Cleared so that a true value after playNotification(2) can only come from that call.
		ui.pendingPlayback = false;
		app.playNotification(2);
		assertFalse("volume 0: no chat sound", ui.pendingPlayback);

		page = open(app, 7);
		assertEquals(0, ((SegmentBar) page.getSelectedItem()).getValue());
		assertFalse(checked(page, 1));
		page.setSelectedIndex(0);
		// Six RIGHT presses from 0 raise the bar to 6, which the condition expects to be stored as
		// chatVolume 60: one bar step is 10.
		key(page, RIGHT, 6);
		page.setSelectedIndex(1);
		// FIRE on the box unchecked above switches vibration on; what is stored is 200, not a
		// flag, as asserted below.
		key(page, FIRE, 1);
		stored = save(page, new Emulator.Condition() {
			public boolean holds() {
				MainController s = BoshSession.loadSettings();
				return s != null && s.chatVolume == 60;
			}
		});
		assertEquals(200, stored.chatVibration);
		app.playNotification(2);
		assertTrue("volume 60: the chat sound plays", ui.pendingPlayback);
		ui.pendingPlayback = false;
		// the other sound pages edit their own pair
		page = open(app, 1);
		// Page 1 shows callVolume rounded to the nearest step of ten: callVolume 45 gives (45 + 5)
		// / 10 = 5, while 44 gives 4.
		assertEquals((stored.callVolume + 5) / 10, ((SegmentBar) page.getSelectedItem()).getValue());
		page = open(app, 5);
		assertEquals(stored.alertVibration > 0, checked(page, 1));
		// Leaves the page so the next test does not start on it.
		app.goBack();
	}

	/** J43: radio pages (connection, text size, menu size) and the avatar box keep their value; the sizes change the fonts of new screens and menus. */
	@Test
	public void choicePagesKeepOneChoiceAndTheSizesChangeTheFonts() throws Exception {
		final MainController app = ready();
		// The stored text size, used only to find the row that was checked before the new choice.
		final int before = MainController.getSettings().textSize;
		SettingsScreen page = open(app, 3);
		// Three rows, one per text size; the row index is the size minus 1.
		assertEquals(3, page.getItemCount());
		page.setSelectedIndex(2);
		key(page, FIRE, 1);
		assertTrue(checked(page, 2));
		// For before 1 or 2 the old row is before - 1; for example, before 2 checks row 1. When
		// before is 3 its row is the one just chosen, so row 0 is checked instead.
		assertFalse("a radio choice clears the others", checked(page, before >= 1 && before <= 2 ? before - 1 : 0));
		MainController stored = save(page, new Emulator.Condition() {
			public boolean holds() {
				return MainController.getSettings().textSize == 3;
			}
		});
		assertEquals(3, stored.textSize);
		page = open(app, 3);
		assertTrue(checked(page, 2));
		// The item font is compared by identity with getFontForSize(3), showing that a page built
		// after the save takes the new size.
		assertSame("new screens use the large font", ChatView.getFontForSize(3), page.itemFont);

		page.setSelectedIndex(0);
		key(page, FIRE, 1);
		// The size is left at 1, not put back to before.
		save(page, new Emulator.Condition() {
			public boolean holds() {
				return MainController.getSettings().textSize == 1;
			}
		});
		assertSame(ChatView.getFontForSize(1), open(app, 3).itemFont);

		// menu size: the next menu built uses it
		final int style = MainController.getSettings().textStyle;
		// Stores a template before showTemplates builds its list.
		Account.saveTemplate(new Account("", "a template"));
		// Runs for size 3, then 1 (3 - 2), so the menu size is changed both ways; page 4's row for
		// a size is size - 1.
		for (int size = 3; size > 0; size -= 2) {
			page = open(app, 4);
			page.setSelectedIndex(size - 1);
			key(page, FIRE, 1);
			final int chosen = size;
			save(page, new Emulator.Condition() {
				public boolean holds() {
					return MainController.getSettings().textStyle == chosen;
				}
			});
			app.showTemplates(1, null); // the templates list builds a new soft-key menu
			// The menu built by showTemplates must take the size just saved.
			assertEquals(chosen, ScaledItem.getSavedSize());
		}
		Account.deleteTemplates();
		// Writes the old textStyle back directly through saveSettings, without going through the
		// page.
		MainController.getSettings().textStyle = style;
		BoshSession.saveSettings(MainController.getSettings());

		// The page's row index equals the mode, as checked(page, mode) assumes.
		int mode = MainController.getSettings().connectionMode;
		page = open(app, 2);
		assertEquals(4, page.getItemCount());
		assertTrue(checked(page, mode));
		page.setSelectedIndex(2);
		key(page, FIRE, 1);
		stored = save(page, new Emulator.Condition() {
			public boolean holds() {
				return MainController.getSettings().connectionMode == 2;
			}
		});
		// Choosing a mode on the page also stores connectionModeChosen as true.
		assertTrue(stored.connectionModeChosen);
		page = open(app, 2);
		// The next condition expects connectionMode 0, so the test assumes the mode stored on
		// entry was 0.
		page.setSelectedIndex(mode);
		key(page, FIRE, 1);
		save(page, new Emulator.Condition() {
			public boolean holds() {
				return MainController.getSettings().connectionMode == 0;
			}
		});

		final boolean avatars = MainController.getSettings().loadAvatars;
		// Page 8 has the avatar box as row 0.
		page = open(app, 8);
		assertEquals(avatars, checked(page, 0));
		// The page is opened again after each save, because saving leaves it.
		for (int round = 0; round < 2; round++) { // off and on again (or the other way)
			key(page, FIRE, 1);
			final boolean expected = round == 0 ? !avatars : avatars;
			// Checks the fresh load's loadAvatars as well as the live value that the condition
			// waits for.
			assertEquals(expected, save(page, new Emulator.Condition() {
				public boolean holds() {
					return MainController.getSettings().loadAvatars == expected;
				}
			}).loadAvatars);
			page = open(app, 8);
			assertEquals(expected, checked(page, 0));
		}
		app.goBack();
	}

	/** J23: templates are added, renamed, deleted and deleted all from the list; at most 50. */
	@Test
	public void templatesAreEditedFromTheirList() throws Exception {
		final MainController app = ready();
		// Starts with no templates so that the counts below are exact.
		Account.deleteTemplates();
		app.showTemplates(1, null);
		AccountSelectScreen list = (AccountSelectScreen) app.getCurrentScreen();
		// The left soft key on the list opens a text box for a new template; type fills it and
		// presses OK.
		list.onKeyDown(ChatView.leftKeyCode, 0); // add
		type("On my way");
		// The current screen is read again after each OK, since the text box took the list's place
		// while it was open.
		list = (AccountSelectScreen) app.getCurrentScreen();
		list.onKeyDown(ChatView.leftKeyCode, 0);
		type("Call me");
		Vector stored = Account.loadTemplates();
		assertEquals(2, stored.size());
		// The first template added is element 0.
		assertEquals("On my way", ((Account) stored.elementAt(0)).label);

		list = reopen(app);
		// FIRE on the first row opens the box with that template's text; OK then replaces the
		// template instead of adding one, so the count stays 2.
		key(list, FIRE, 1); // rename the first
		assertEquals("On my way", MainController.getTextForm().getString());
		type("Home soon");
		stored = Account.loadTemplates();
		assertEquals(2, stored.size());
		assertEquals("Home soon", ((Account) stored.elementAt(0)).label);

		list = reopen(app);
		// DOWN selects the second template, "Call me", and command 2 deletes the selected one
		// after the confirmation.
		key(list, DOWN, 1);
		list.onDialogChanged(new MenuCommand(2, "delete"));
		confirm(app);
		stored = Account.loadTemplates();
		assertEquals(1, stored.size());
		assertEquals("Home soon", ((Account) stored.elementAt(0)).label);

		// Adds 49 to the one left, bringing the count to 50.
		for (int i = 1; i < 50; i++) {
			Account.saveTemplate(new Account("", "t" + i));
		}
		list = reopen(app);
		// Kept so that any new text box opened by add would fail assertSame.
		TextInputBox last = MainController.getTextForm();
		list.onDialogChanged(new MenuCommand(1, "add"));
		// At 50 templates, add (command 1) shows an alert instead of a text box.
		assertSame("no 51st template", last, MainController.getTextForm());
		assertTrue(app.getCurrentScreen() instanceof AlertScreen);
		list = reopen(app);
		list.onDialogChanged(new MenuCommand(3, "delete all"));
		confirm(app);
		// Once command 3 is confirmed, loadTemplates returns null, not an empty Vector.
		assertNull(Account.loadTemplates());
	}

	/** J23: Attach in a message box opens the templates; the one picked goes in at the caret. */
	@Test
	public void aPickedTemplateGoesIntoTheMessage() throws Exception {
		final MainController app = ready();
		Account.deleteTemplates();
		Account.saveTemplate(new Account("", "first"));
		Account.saveTemplate(new Account("", "see you at 8"));
		// A one-element array lets the anonymous callback hand the sent text back to the test.
		final String[] sent = new String[1];
		TextCallback chat = new TextCallback() {
			public void accept(String text) {
				sent[0] = text;
			}
		};
		// the message prompt the contact actions open (BoshSession: showTextForm(.., true, ..))
		app.showTextForm(null, chat, "Message", "Hi, ", 250, 0, true, null, null, false);
		TextInputBox box = MainController.getTextForm();
		// The box's commands are private fields read through command; commandAction is called
		// directly with them.
		box.commandAction(command(box, "attachCommand"), box);
		AccountSelectScreen picker = (AccountSelectScreen) app.getCurrentScreen();
		// DOWN then FIRE picks the second template, "see you at 8".
		key(picker, DOWN, 1);
		key(picker, FIRE, 1);
		// The same box stays current, and the template goes in at the caret, here after "Hi, ".
		assertSame(box, MainController.getTextForm());
		assertEquals("Hi, see you at 8", box.getString());
		box.commandAction(command(box, "okCommand"), box);
		// OK hands the whole text to the callback.
		assertEquals("Hi, see you at 8", sent[0]);
		Account.deleteTemplates();
	}

	/**
	 * J19 + J43 page 13: with a phonebook (the PIM stand-in's file) the phonebook group lists its
	 * entries first, rooms next; the page hides and shows each group and keeps the choice.
	 */
	@Test
	public void groupsPageHidesAndShowsThePhonebookAndRooms() throws Exception {
		java.io.File book = java.io.File.createTempFile("phonebook", ".txt");
		book.deleteOnExit();
		java.io.Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(book), "UTF-8");
		// Four lines: a comment, Zoe Young with one mobile number, Anna Berg with a mobile and a
		// home number, and an empty ";;" entry.
		w.write("# test phonebook\nZoe;Young;mobile=+4915100001\nAnna;Berg;mobile=+4915112345,home=0301234\n;;\n");
		w.close();
		// The property points the phonebook probe at this file; probePhonebookAgain clears the
		// cached result so the next probe reads it.
		System.setProperty("quabedor.phonebook", book.getPath());
		probePhonebookAgain();
		// Both groups are shown when the sign-in below builds the groups again from scratch.
		MainController.getSettings().hidePhonebook = false;
		MainController.getSettings().hideRooms = false;
		Emulator.signOut();
		// The clock makes each user name different: a time in milliseconds ending in 1234567 gives
		// "tse34567".
		final MainController app = Emulator.signIn("tse" + System.currentTimeMillis() % 100000, "pw12345");
		try {
			Vector groups = app.getGroups();
			PhoneGroup phone = (PhoneGroup) groups.elementAt(0);
			assertSame(phone, app.getPhoneGroup());
			// Only two entries come from the four lines, since the comment and the ";;" line make
			// none, and Anna Berg comes before Zoe Young.
			assertEquals(2, phone.getEntryCount());
			assertEquals("Anna Berg", ((ContactInfo) phone.getContacts().elementAt(0)).getFullName());
			// The rooms group follows the phonebook group.
			assertTrue(groups.elementAt(1) instanceof RecentList);

			// J18 from the phonebook: the invite lists its people with their mobile numbers; the checked one is invited
			app.getRosterScreen().onDialogChanged(new MenuCommand(9, "", null, true, false));
			ChatView people = app.getCurrentScreen();
			assertTrue(people instanceof MultiSelectScreen);
			people.setSelectedIndex(1);
			((CheckBox) people.getSelectedItem()).setChecked(true);
			assertEquals("Anna Berg (+4915112345)", ((CheckBox) people.getSelectedItem()).getLabel());
			// The left soft key takes the checked people to an account form in mode 14; after it
			// is filled with "Tess" and sent, the test waits up to 10 s for the invite-sent alert.
			people.onLeftSoftKey();
			AccountFormScreen invite = (AccountFormScreen) app.getCurrentScreen();
			assertEquals(14, invite.getMode());
			Emulator.fill(invite, "Tess");
			invite.onLeftSoftKey();
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					ChatView s = app.getCurrentScreen();
					return s instanceof AlertScreen && MainController.getText(RosterScreen.TXT_INVITE_SENT).equals(((AlertScreen) s).message);
				}
			}, 10000);
			app.showMainScreen();

			SettingsScreen page = open(app, 13);
			// Both rows checked means both groups are shown; checked leaves row 1, the phonebook,
			// selected, so the next FIRE toggles it.
			assertTrue(checked(page, 0));
			assertTrue(checked(page, 1));
			key(page, FIRE, 1); // phonebook off
			MainController stored = save(page, new Emulator.Condition() {
				public boolean holds() {
					return MainController.getSettings().hidePhonebook;
				}
			});
			assertTrue(stored.hidePhonebook);
			// Hiding removes the phone group from the very Vector read before, so the rooms group
			// moves to the front.
			assertNull(app.getPhoneGroup());
			assertTrue(groups.elementAt(0) instanceof RecentList);

			page = open(app, 13);
			// The unchecked phonebook row shows that the hidden state came back on a fresh page.
			assertFalse(checked(page, 1));
			page.setSelectedIndex(0);
			key(page, FIRE, 1); // rooms off
			page.setSelectedIndex(1);
			key(page, FIRE, 1); // phonebook on
			stored = save(page, new Emulator.Condition() {
				public boolean holds() {
					return MainController.getSettings().hideRooms;
				}
			});
			assertFalse(stored.hidePhonebook);
			assertTrue(stored.hideRooms);
			// With rooms hidden and the phonebook shown, the phone group is first, the rooms group
			// is no longer second, and the last group is the default one.
			assertTrue(groups.elementAt(0) instanceof PhoneGroup);
			assertFalse(groups.elementAt(1) instanceof RecentList);
			assertTrue(((ContactGroup) groups.lastElement()).isDefault);

			page = open(app, 13);
			// A fresh page starts on row 0, so this FIRE turns rooms back on.
			key(page, FIRE, 1); // rooms on
			page.setSelectedIndex(1);
			key(page, FIRE, 1); // phonebook off again, so the groups stay right without the file
			save(page, new Emulator.Condition() {
				public boolean holds() {
					return !MainController.getSettings().hideRooms;
				}
			});
			assertTrue(groups.elementAt(0) instanceof RecentList);
		} finally {
			// Clears the property, resets the probe and stores hidePhonebook false, so later
			// sign-ins build no group from the file.
			System.clearProperty("quabedor.phonebook");
			probePhonebookAgain();
			MainController.getSettings().hidePhonebook = false;
			BoshSession.saveSettings(MainController.getSettings());
		}
	}

	/**
	 * J43: the settings menu commands open their pages; page 6 "hide offline contacts" takes an
	 * offline contact out of its group and brings it back.
	 */
	@Test
	public void menuCommandsOpenThePagesAndHideOfflineFiltersTheList() throws Exception {
		final MainController app = Emulator.signIn("tsf" + System.currentTimeMillis() % 100000, "pw12345");
		// Each pair holds a menu command id and the text id that the page's header must show.
		int[][] pages = { { 36, SettingsScreen.SETTINGS_CALLS_TITLE }, { 37, SettingsScreen.SETTINGS_AVATARS_TITLE },
				{ 42, SettingsScreen.SETTINGS_CONTACT_LIST_TITLE }, { 43, SettingsScreen.SETTINGS_CHATS_TITLE },
				{ 44, SettingsScreen.SETTINGS_ALERTS_TITLE }, { 50, SettingsScreen.SETTINGS_TEXT_SIZE_TITLE },
				{ 51, SettingsScreen.SETTINGS_MENU_SIZE_TITLE }, { 99, SettingsScreen.SETTINGS_GROUPS_TITLE } };
		for (int i = 0; i < pages.length; i++) {
			((ChatScreen) app.getRosterScreen()).onDialogChanged(new MenuCommand(pages[i][0], "page"));
			ChatView page = app.getCurrentScreen();
			assertTrue("command " + pages[i][0], page instanceof SettingsScreen);
			assertEquals(MainController.getText(pages[i][1]), page.headerText);
			assertTrue(page.getItemCount() > 0);
			// Back must leave the page within 2 s before the next command is sent.
			Emulator.rightSoft(); // Back: the contact list again
			assertTrue(Emulator.leaves(app, page, 2000));
		}

		Presence ask = new Presence(); // asking to see a user who is never online: an offline contact
		ask.setAttribute("type", "subscribe");
		ask.setAttribute("to", "offline.friend@localhost");
		// Sends a subscribe request for a user who never comes online, so the contact it adds
		// stays offline.
		app.getSession().sendStanza(ask);
		// The test expects the new contact to be filed in the last group.
		final ContactGroup group = (ContactGroup) app.getGroups().lastElement();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.findContact("offline.friend@localhost") != null;
			}
		}, 5000);
		// Row 0 of page 6 stores avatarsActive, which here means offline contacts are hidden, so
		// the group shows 0 entries when true and 1 when false.
		final boolean hidden = MainController.getSettings().avatarsActive;
		Emulator.waitFor(new Emulator.Condition() { // a roster push files the contact afresh
			public boolean holds() {
				return group.getVisibleEntries().size() == (hidden ? 0 : 1);
			}
		}, 5000);
		SettingsScreen page = open(app, 6);
		assertEquals(hidden, checked(page, 0));
		for (int round = 0; round < 2; round++) {
			// Each round flips the current value, so two rounds leave it as it was.
			final boolean hide = !MainController.getSettings().avatarsActive;
			page.setSelectedIndex(0);
			key(page, FIRE, 1);
			save(page, new Emulator.Condition() {
				public boolean holds() {
					return MainController.getSettings().avatarsActive == hide;
				}
			});
			// The group's visible entries follow as soon as the save finishes, with no wait.
			assertEquals(hide ? 0 : 1, group.getVisibleEntries().size());
			page = open(app, 6);
		}
		app.goBack();
	}

	/** Issue 33: after a text-size change, both ways, the contact list is drawn at once as it is once laid out: its cursor and whole counts. */
	@Test
	public void theContactListIsDrawnAtOnceAfterATextSizeChange() throws Exception {
		final MainController app = Emulator.signIn("tsz" + System.currentTimeMillis() % 100000, "pw12345");
		final int before = MainController.getSettings().textSize;
		// First a size other than the current one (3, or 1 when it is already 3), then back to
		// before, so both directions are checked and the setting ends as it began.
		for (int size : new int[] { before == 3 ? 1 : 3, before }) {
			SettingsScreen page = (SettingsScreen) fromTheMenu(app, 40, 50); // Connection and display > Text size
			// Moves down until the row for size, at index size - 1, is selected.
			while (page.getSelection() != size - 1) {
				Emulator.key(DOWN);
			}
			Emulator.fire();
			saveByKeys(app);
			// Captured just as the save returns to the contact list; equal pixels after
			// updateItems mean what was first drawn already matched the laid-out list.
			javax.microedition.lcdui.Image changed = Emulator.screenImage();
			app.getRosterScreen().updateItems(); // the list laid out and activated as the screen does it
			assertTrue("size " + size, RoomTest.samePixels(changed, Emulator.screenImage()));
		}
	}

	/** Issue 33: with "Hide empty groups" ticked, a group with no contact shown has no row until one is shown or the box is unticked; the rooms row stays. */
	@Test
	public void hideEmptyGroupsLeavesOutAGroupWithNothingToShow() throws Exception {
		String me = "tsg" + System.currentTimeMillis() % 100000;
		final MainController app = Emulator.signIn(me, "pw12345");
		// The peer's account name is the user's own with "p" added, so each run gets a new pair.
		XmppPeer peer = new XmppPeer(me + "p", "secret1");
		final String group = "Away" + me;
		try {
			ChatTest.addContact(peer, group);
			tickContactListBoxes(app, true, true); // hide offline contacts, hide empty groups
			String rooms = app.getRoomGroup().title;
			assertTrue(rowShown(group) && rowShown(rooms));
			// With offline contacts hidden, the peer going offline leaves its group with nothing
			// to show, so its row goes, while the rooms row stays.
			peer.send("<presence type='unavailable'/>");
			Emulator.poll(() -> !rowShown(group));
			assertTrue("the rooms row", rowShown(rooms));
			peer.send("<presence/>");
			Emulator.poll(() -> rowShown(group));
			peer.send("<presence type='unavailable'/>");
			Emulator.poll(() -> !rowShown(group));
			// Unticking only "hide empty groups" brings the row back, although the contact itself
			// is still hidden.
			tickContactListBoxes(app, true, false);
			assertTrue("unticked", rowShown(group));
		} finally {
			peer.close();
			// Closes the peer and unticks both boxes, so later tests see every group.
			tickContactListBoxes(app, false, false);
		}
	}

	/** From the contact list by keys: Menu > Tools > Settings, then the entries with these command ids. */
	private static ChatView fromTheMenu(final MainController app, int... ids) throws Exception {
		// The left soft key opens the menu; Tools and Settings are chosen by their texts, then
		// each entry by its command id, and the page gets up to 5 s to show.
		Emulator.leftSoft();
		Emulator.choose(MainController.getText(ChatScreen.TOOLS));
		Emulator.choose(MainController.getText(ChatScreen.MENU_SETTINGS));
		for (int id : ids) {
			Emulator.choose(id);
		}
		Emulator.waitFor(() -> app.getCurrentScreen() instanceof SettingsScreen, 5000);
		return app.getCurrentScreen();
	}

	/** The left soft key saves; OK on the notice goes back to the contact list. */
	private static void saveByKeys(final MainController app) throws Exception {
		Emulator.leftSoft();
		Emulator.waitFor(() -> app.getCurrentScreen() instanceof AlertScreen, 5000);
		// The second left soft key is OK on the notice; the wait is for the contact list, so this
		// helper fits only pages opened from it.
		Emulator.leftSoft();
		Emulator.waitFor(() -> app.getCurrentScreen() == app.getRosterScreen(), 5000);
	}

	/** The RosterContact list page (42) by keys: each box FIRE'd into the state asked for, then saved. */
	private static void tickContactListBoxes(MainController app, boolean hideOffline, boolean hideEmpty) throws Exception {
		// The page opens on the first box; each box gets a FIRE only when its state differs from
		// the one asked for, then DOWN moves to the next.
		ChatView page = fromTheMenu(app, 42);
		boolean[] wanted = { hideOffline, hideEmpty };
		for (int i = 0; i < 2; i++) {
			if (((CheckBox) page.getSelectedItem()).isChecked() != wanted[i]) {
				Emulator.fire();
			}
			Emulator.key(DOWN);
		}
		saveByKeys(app);
	}

	/** Whether the contact list has a row titled so. */
	private static boolean rowShown(String title) {
		try {
			// Reads the private rosterList field and walks its items until getItemAt returns null.
			RosterList list = (RosterList) Emulator.field(MainController.getInstance().getRosterScreen(), "rosterList");
			for (int i = 0; list.getItemAt(i) != null; i++) {
				if (list.getItemAt(i) instanceof BaseList && title.equals(((BaseList) list.getItemAt(i)).title)) {
					// A matching row counts only if its title also appears in the screen text.
					return Emulator.screenText().contains(title);
				}
			}
			return false;
		} catch (Exception e) {
			// Reflection failures are wrapped unchecked, so this can be called inside the
			// conditions passed to Emulator.poll.
			throw new RuntimeException(e);
		}
	}

	/** Account.hasPhonebook probes once per run; the test changes the phone, so it is probed again. */
	private static void probePhonebookAgain() throws Exception {
		Field state = Account.class.getDeclaredField("phonebookState");
		state.setAccessible(true);
		// The field is static, hence the null target; writing 0 is what makes the next
		// hasPhonebook call probe the file again.
		state.setInt(null, 0);
	}

	/** Presses OK (the left soft key) on the confirmation dialog that is showing. */
	private static void confirm(MainController app) {
		ChatView dialog = app.getCurrentScreen();
		// Fails here if no dialog is showing, rather than sending the key to another screen.
		assertTrue(dialog instanceof AlertScreen);
		dialog.onKeyDown(ChatView.leftKeyCode, 0);
	}

	private static AccountSelectScreen reopen(MainController app) {
		app.showTemplates(1, null);
		return (AccountSelectScreen) app.getCurrentScreen();
	}

	/** Types text into the open text box and presses its OK command. */
	private static void type(String text) throws Exception {
		TextInputBox box = MainController.getTextForm();
		// setString replaces the box's whole text, so a rename keeps none of the old text.
		box.setString(text);
		box.commandAction(command(box, "okCommand"), box);
	}

	private static Command command(TextInputBox box, String name) throws Exception {
		// getDeclaredField throws NoSuchFieldException when the name does not match a field of
		// TextInputBox.
		Field f = TextInputBox.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Command) f.get(box);
	}
}
