/*
 * Sends key presses straight into the canvas's keyPressed and checks how dialog lists, popups, the
 * soft-key menu and the main roster list react. Each test sets the shared static app first,
 * because press and pressGame reach the canvas through it. Raw codes are used for the soft keys
 * and digits, and game actions are mapped to the device's codes. Choices records which entries a
 * dialog list chooses. The two roster tests sign in as the same USER, and finally blocks clear the
 * dialogs and popups a failed assertion would leave behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Issue 5: the widgets answer the keys the way a user's presses reach them (GameCanvas.keyPressed),
 * on the screens that use them: dialog lists (MenuCommand), the soft-key menu and its submenus
 * (ScaledItem), MainController's popup, and the main list (RosterList) with its type-ahead bar.
 */
public class WidgetTest {

	/**
	 * One user per run, shared by both signed-in tests; the clock modulo 100,000 keeps reruns
	 * apart.
	 */
	private static final String USER = "t8w" + System.currentTimeMillis() % 100000;

	/**
	 * Set by each test before any key is pressed; press reads the canvas from it.
	 */
	private static MainController app;

	private static void press(int keyCode) throws InterruptedException {
		app.getCanvas().keyPressed(keyCode);
		// Gives the key's handling 20 ms before the next press or assertion.
		Thread.sleep(20);
	}

	private static void pressGame(int gameAction) throws InterruptedException {
		// getKeyCode turns the game action into this device's key code, so the tests do not depend
		// on the keypad layout.
		press(app.getCanvas().getKeyCode(gameAction));
	}

	/** A listener standing in for the screen that opened a dialog list: it records the choices. */
	private static final class Choices implements Listener {
		final List<Integer> chosen = new ArrayList<Integer>();

		public void onSelect(int i) {
		}

		public void onCommand(MenuCommand command) {
			chosen.add(Integer.valueOf(command.id));
		}

		public void onAction(int i) {
		}
	}

	@Test
	public void dialogListSkipsDisabledEntriesAndSeparatorsWrapsAndClosesByKey() throws Exception {
		app = Emulator.start();
		ChatView screen = app.getCurrentScreen();
		Choices choices = new Choices();
		// Entry 1 is enabled, entry 2 is disabled, then comes a separator and the enabled entry 3.
		MenuCommand[] entries = { new MenuCommand(1, "One", null, true, false), new MenuCommand(2, "Two", null, false, false),
				new MenuCommand(true), new MenuCommand(3, "Three", null, true, false) };
		screen.showMenu(MenuCommand.createMenu(entries, choices, screen, "Pick"));
		try {
			pressGame(Canvas.FIRE); // the first selectable entry is selected on opening
			pressGame(Canvas.DOWN); // over the disabled entry and the separator
			pressGame(Canvas.FIRE);
			pressGame(Canvas.DOWN); // wraps to the top
			pressGame(Canvas.FIRE);
			pressGame(Canvas.UP); // wraps to the bottom
			press(ChatView.leftKeyCode); // the left soft key chooses too
			// Trace: FIRE chooses 1; DOWN skips 2 and the separator to reach 3, and FIRE chooses
			// it; DOWN wraps to 1; UP wraps back to 3, which the left soft key chooses. That gives
			// [1, 3, 1, 3].
			assertEquals("[1, 3, 1, 3]", choices.chosen.toString());
			// a second list stacks; LEFT closes only the top one, the right soft key all of them
			screen.showMenu(MenuCommand.createMenu(new MenuCommand[] { new MenuCommand(9, "Nine", null, true, false) }, choices, screen, null));
			// Choosing entries left the first list open, so the new one is stacked on it.
			assertEquals(2, screen.dialogStack.size());
			pressGame(Canvas.LEFT);
			assertEquals(1, screen.dialogStack.size());
			screen.showMenu(MenuCommand.createMenu(new MenuCommand[] { new MenuCommand(9, "Nine", null, true, false) }, choices, screen, null));
			press(ChatView.rightKeyCode);
			// Closing everything sets dialogStack to null, not just to empty.
			assertNull(screen.dialogStack);
		} finally {
			// Clears any list that a failed assertion left open, so it cannot take the keys in
			// later tests.
			screen.clearDialogStack();
		}
	}

	@Test
	public void popupTakesTheKeysUntilItsRightSoftKeyAndAPersistentOneStays() throws Exception {
		app = Emulator.start();
		ChatView screen = app.getCurrentScreen();
		Popup reconnect = Popup.create(2, "Connection lost", app, screen, "Reconnect", null, "Close", null);
		app.showPopup(reconnect);
		try {
			assertSame(reconnect, app.getPopup());
			Popup other = Popup.create(1, "Other", app, screen, null, "Summary", "Close", null);
			// Showing another popup replaced reconnect, so reconnect is not persistent.
			app.showPopup(other); // a non-persistent popup is replaced
			assertSame(other, app.getPopup());
			// Reconnect is shown again for the key checks that follow.
			app.showPopup(reconnect);
			Choices choices = new Choices();
			screen.showMenu(MenuCommand.createMenu(new MenuCommand[] { new MenuCommand(1, "One", null, true, false) }, choices, screen, null));
			pressGame(Canvas.FIRE); // swallowed by the popup
			press(ChatView.leftKeyCode); // no left caption: nothing happens
			assertSame(reconnect, app.getPopup());
			// While the popup is up, neither FIRE nor the left soft key reached the list
			// underneath.
			assertTrue(choices.chosen.isEmpty());
			press(ChatView.rightKeyCode);
			assertNull(app.getPopup());
			assertFalse(reconnect.isVisible());
			// With the popup closed, FIRE now reaches the list.
			pressGame(Canvas.FIRE); // now the dialog list gets the key
			assertEquals("[1]", choices.chosen.toString());

			Popup confirm = Popup.create(3, "Sure?", app, screen, null, "Yes", "No", null);
			app.showPopup(confirm);
			app.showPopup(Popup.create(1, "Later", app, screen, null, null, "Close", null));
			// The later popup was dropped, and confirm stays shown.
			assertSame("a persistent popup is not replaced", confirm, app.getPopup());
		} finally {
			app.closePopup();
			screen.clearDialogStack();
		}
	}

	private static RosterList rosterList(ChatScreen screen) throws Exception {
		Field f = ChatScreen.class.getDeclaredField("rosterList");
		f.setAccessible(true);
		// rosterList is a private field of ChatScreen, so it is read by reflection.
		return (RosterList) f.get(screen);
	}

	/**
	 * Scans rows until getItemAt returns null, for at most 200 rows. A row matches by identity,
	 * or, for a String, by a contact's display name or a BaseList's title; the result is -1 when
	 * nothing matches.
	 */
	private static int rowOf(RosterList list, Object wanted) {
		for (int i = 0; i < 200; i++) {
			Object row = list.getItemAt(i);
			if (row == null) {
				return -1;
			}
			if (row == wanted || (wanted instanceof String && row instanceof RosterContact
					&& wanted.equals(((RosterContact) row).getDisplayName()))
					|| (wanted instanceof String && row instanceof BaseList && wanted.equals(((BaseList) row).title))) {
				return i;
			}
		}
		return -1;
	}

	/** J10: typing on the chat rooms row while every contact group is closed opens the bar and leaves the cursor. */
	@Test
	public void typingOnTheRoomsRowWithEveryGroupClosed() throws Exception {
		app = Emulator.signIn(USER, "secret12");
		RosterList list = rosterList(app.getRosterScreen());
		// Collapsing a group at row i removes only the rows after it, so the next row is another
		// group and the scan goes on.
		for (int i = 0; list.getItemAt(i) != null; i++) {
			if (list.getItemAt(i) instanceof ContactGroup && ((ContactGroup) list.getItemAt(i)).expanded) {
				list.selectIndex(i);
				pressGame(Canvas.LEFT); // LEFT closes the group
			}
		}
		// Up to ten UP presses bring the cursor to the rooms row.
		for (int i = 0; i < 10 && list.getCurrentObject() != app.getRoomGroup(); i++) {
			pressGame(Canvas.UP);
		}
		assertSame(app.getRoomGroup(), list.getCurrentObject());
		press(Canvas.KEY_NUM2); // "a"
		// Typing must leave the cursor on the rooms row.
		assertSame(app.getRoomGroup(), list.getCurrentObject());
		press(ChatView.rightKeyCode); // closes the bar
	}

	@Test
	public void mainListMovesExpandsCollapsesOpensMenusAndFindsByTyping() throws Exception {
		app = Emulator.signIn(USER, "secret12");
		final ChatScreen screen = (ChatScreen) app.getCurrentScreen();
		// two contacts added as the add-contact dialog does: a roster item, then a subscription request
		for (String name : new String[] { "Ann", "Bob" }) {
			String jid = name.toLowerCase() + USER + "@localhost";
			app.getSession().updateRosterItem(jid, name + " Example", 0, new String[] { "Work" });
			app.getSession().sendSubscription(5, jid, null, 0);
		}
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				try {
					return rowOf(rosterList(screen), "Work") >= 0;
				} catch (Exception e) {
					return false;
				}
			}
		}, 10000);
		// Also waits until Bob's pendingSubscription is 1, after the Work row has appeared.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				RosterContact bob = app.findContact("bob" + USER + "@localhost");
				return bob != null && bob.pendingSubscription == 1;
			}
		}, 10000);
		Thread.sleep(500);
		RosterList list = rosterList(screen);
		int group = rowOf(list, "Work");
		// At most ten DOWN presses bring the cursor to the group row.
		for (int i = 0; i < 10 && list.getCurrentIndex() != group; i++) {
			pressGame(Canvas.DOWN); // DOWN moves the cursor row by row
		}
		assertEquals(group, list.getCurrentIndex());
		// RIGHT expands the group, LEFT collapses it
		pressGame(Canvas.RIGHT);
		// Expanding puts Ann and then Bob directly below the group row.
		assertEquals(group + 1, rowOf(list, "Ann Example"));
		assertEquals(group + 2, rowOf(list, "Bob Example"));
		pressGame(Canvas.LEFT);
		// Collapsed, Ann's row is gone.
		assertEquals(-1, rowOf(list, "Ann Example"));
		// Expanded again for the steps that follow.
		pressGame(Canvas.RIGHT);
		// UP/DOWN move the cursor row by row
		pressGame(Canvas.DOWN);
		assertEquals(group + 1, list.getCurrentIndex());
		pressGame(Canvas.UP);
		assertEquals(group, list.getCurrentIndex());

		// FIRE on a contact opens its contact menu; the right soft key closes it
		list.selectIndex(group + 1);
		pressGame(Canvas.FIRE);
		// Either kind of stack counts as the contact menu being open.
		assertTrue("contact menu open", (screen.dialogStack != null && !screen.dialogStack.empty())
				|| (screen.menuStack != null && !screen.menuStack.empty()));
		press(ChatView.rightKeyCode);
		assertTrue(screen.dialogStack == null || screen.dialogStack.empty());

		// the left soft key opens the soft-key menu; a submenu entry stacks its submenu, LEFT pops
		// it, the right soft key closes everything
		press(ChatView.leftKeyCode);
		assertTrue(screen.menuOpen);
		assertNotNull(screen.menu);
		int opened = -1;
		// Tries up to twelve entries: RIGHT does nothing on an entry without a submenu, and DOWN
		// then moves to the next one.
		for (int i = 0; i < 12 && opened < 0; i++) {
			pressGame(Canvas.RIGHT); // RIGHT chooses only an entry with a submenu
			if (screen.menuStack != null && !screen.menuStack.empty()) {
				opened = i;
			} else {
				pressGame(Canvas.DOWN);
			}
		}
		assertTrue("some menu entry opened a submenu", opened >= 0);
		pressGame(Canvas.LEFT);
		assertTrue(screen.menuStack == null || screen.menuStack.empty());
		press(ChatView.rightKeyCode);
		assertFalse(screen.menuOpen);

		// typing "bo" (2-6-6-6 on the keypad) in the type-ahead bar selects Bob
		list.selectIndex(group);
		// On the usual multitap layout, two presses of 2 give "b", the pause commits it, and three
		// presses of 6 give "o".
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM2);
		Thread.sleep(1200); // the multitap pause ends the letter
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM6);
		// Waits up to 3 s, since the selection may follow the typing only after a delay.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				try {
					Object row = rosterList(screen).getCurrentObject();
					return row instanceof RosterContact && "Bob Example".equals(((RosterContact) row).getDisplayName());
				} catch (Exception e) {
					return false;
				}
			}
		}, 3000);
		press(ChatView.rightKeyCode);
	}
}
