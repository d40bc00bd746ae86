/*
 * Checks that every text id the program uses has a non-empty text, that named images load, that
 * placeholders fill in order, and that some screens get the right titles. The id test gathers
 * every static int field of the holder classes, then scans each main source file with CALL and
 * resolves each getText argument to an int by reflection. It then asks MainController.getText for
 * each id. The menu tests drive the running emulator with soft keys and read ChatView's menu
 * fields through Emulator.field. They rely on a menu being opened with leftSoft before choose
 * walks a path of labels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 4: every text id the code asks MainController.getText for has a non-empty line. */
public class TextTest {

	/**
	 * Every static int field of these classes counts as a text id, private ones included, except
	 * LIST_ITEM_HEIGHT.
	 */
	private static final Class<?>[] HOLDERS = { Strings.class, TextId.class, TextKeys.class, TextIds.class,
			CustomizableText.class };

	/** getText(NAME, getText(Class.NAME, getText(123 -- the id argument as the code writes it. */
	private static final Pattern CALL = Pattern.compile("getText\\(\\s*(?:\\(int\\)\\s*)?(?:([A-Z][A-Za-z0-9]*)\\.)?([A-Za-z_][A-Za-z0-9_]*|\\d+)\\s*[,)]");

	@BeforeClass
	public static void startTheMidlet() throws Exception {
		Emulator.start(); // the screens' classes need the device, the texts the MIDlet's resources
	}

	/**
	 * Ids are collected into a TreeMap from id to a description, so each id is looked up once and
	 * the failure list comes out sorted by id; when two names share a value, the later description
	 * replaces the earlier one.
	 */
	@Test
	public void everyIdOfTheHoldersAndOfTheCodesCallsHasAText() throws Exception {
		TreeMap<Integer, String> ids = new TreeMap<Integer, String>();
		for (Class<?> holder : HOLDERS) {
			for (Field f : holder.getDeclaredFields()) {
				// Strings.LIST_ITEM_HEIGHT is MenuScreen's row height in pixels, not a text id
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class && !f.getName().equals("LIST_ITEM_HEIGHT")) {
					// getDeclaredFields also returns private fields, which getInt would refuse
					// without this.
					f.setAccessible(true);
					ids.put(f.getInt(null), holder.getSimpleName() + "." + f.getName());
				}
			}
		}
		// The path is relative, so the test must run from the project root; listFiles gives null
		// when the folder is missing.
		File[] sources = new File("src/main/java/unnamed").listFiles();
		// Requiring more than 50 files makes a wrong folder fail here instead of passing with
		// nothing scanned.
		assertTrue(sources != null && sources.length > 50);
		for (File source : sources) {
			// Names without a qualifier are looked up in the class the file is named after, for
			// example ChatScreen for ChatScreen.java.
			String owner = source.getName().replace(".java", "");
			// Whole lines that start with // or * are blanked before matching, so getText calls
			// quoted in comments and javadoc are not counted; a comment after code on the same
			// line still is.
			Matcher m = CALL.matcher(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8)
					.replaceAll("(?m)^\\s*(//|\\*).*$", ""));
			while (m.find()) {
				String cls = m.group(1) != null ? m.group(1) : owner;
				String name = m.group(2);
				// A literal argument such as getText(123) is the id itself and needs no lookup.
				if (Character.isDigit(name.charAt(0))) {
					ids.put(Integer.valueOf(name), owner + ": getText(" + name + ")");
					continue;
				}
				Integer value = constant(cls, name);
				// An unqualified name that the file's own class does not resolve is tried once
				// more as a public constant of ChatView.
				if (value == null && m.group(1) == null) {
					value = constant("ChatView", name);
				}
				// A name that resolves nowhere, such as a local variable or parameter, is dropped
				// without failing.
				if (value != null) {
					ids.put(value, cls + "." + name);
				}
			}
		}
		// Guards against the regex or the holders silently matching almost nothing.
		assertTrue(ids.size() > 500);
		List<String> missing = new ArrayList<String>();
		for (Integer id : ids.keySet()) {
			String text = MainController.getText(id.intValue());
			// A whitespace-only text counts as missing, the same as null.
			if (text == null || text.trim().length() == 0) {
				missing.add(id + " " + ids.get(id));
			}
		}
		// Comparing the list's string with "[]" makes a failure print every missing id with where
		// it came from.
		assertEquals("ids without a text", "[]", missing.toString());
	}

	/**
	 * getField sees only public fields, inherited ones included; a field that is not a static int,
	 * and any lookup failure such as an unknown class, give null.
	 */
	private static Integer constant(String cls, String name) {
		try {
			Field f = Class.forName("unnamed." + cls).getField(name);
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
				return Integer.valueOf(f.getInt(null));
			}
		} catch (Exception notAConstant) {
			// a local variable or a parameter: its ids come from the holders
		}
		return null;
	}

	@Test
	public void everyImageTheScreensLoadByNameExists() throws Exception {
		// The current screen's loadImage is used only to test whether each name loads.
		ChatView screen = Emulator.start().getCurrentScreen();
		// Only string-literal arguments match, so image names built at run time are not checked.
		Pattern load = Pattern.compile("loadImage\\(\"([^\"]+)\"\\)");
		List<String> missing = new ArrayList<String>();
		for (File source : new File("src/main/java/unnamed").listFiles()) {
			Matcher m = load.matcher(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
			while (m.find()) {
				if (screen.loadImage(m.group(1)) == null) {
					missing.add(m.group(1));
				}
			}
		}
		assertEquals("images missing", "[]", missing.toString());
	}

	@Test
	public void placeholdersAreFilledInOrder() {
		// One argument must replace {0}, and no {0} may remain in the result.
		String one = MainController.getText(TextKeys.CONTACT_MESSAGE, "Ann Example");
		assertTrue(one, one.indexOf("Ann Example") >= 0 && one.indexOf("{0}") < 0);
		// The three array elements fill the text's placeholders in order, giving exactly this
		// string.
		assertEquals("Rooms 1-5 of 12", MainController.getText(Strings.ROOM_RANGE_HEADER, new String[] { "1", "5", "12" }));
	}

	/**
	 * Issue 21: each item of Tools > Settings (and of its submenus) opens the settings page its text
	 * names, chosen by keys from the contact list.
	 */
	@Test
	public void eachSettingsItemOpensThePageItNames() throws Exception {
		// The user name ends in the clock modulo 1,000,000, so reruns rarely collide with an
		// account that already exists.
		MainController app = Emulator.signIn("texts" + System.currentTimeMillis() % 1000000, "secret1");
		ChatView list = app.getCurrentScreen();
		String tools = MainController.getText(ChatScreen.TOOLS), settings = MainController.getText(ChatScreen.MENU_SETTINGS);
		List<String> checked = new ArrayList<String>(), wrong = new ArrayList<String>();
		// Items with a submenu are opened one level deeper, and each of their entries is checked
		// instead of the item.
		for (MenuCommand item : entries(list, tools, settings)) {
			if (!item.hasSubmenu()) {
				check(app, list, item.label, checked, wrong, tools, settings, item.label);
				continue;
			}
			for (MenuCommand sub : entries(list, tools, settings, item.label)) {
				check(app, list, sub.label, checked, wrong, tools, settings, item.label, sub.label);
			}
		}
		// check only records items that open a SettingsScreen, so this floor keeps the test from
		// passing when no page was judged.
		assertTrue(checked.toString(), checked.size() >= 8);
		assertEquals("items whose page has another title", "[]", wrong.toString());
	}

	/**
	 * Issue 27: a received message's view is titled by its sender (no invite), the group call's
	 * contact picker asks for the call, and the message prompt for picked contacts names no group.
	 */
	@Test
	public void recordsAndPickersNameWhatTheyShow() throws Exception {
		// The name ends in the clock modulo 100,000; the peer below signs in as this name plus
		// "p".
		String me = "txn" + System.currentTimeMillis() % 100000;
		final MainController app = Emulator.signIn(me, "secret1");
		XmppPeer peer = new XmppPeer(me + "p", "secret1");
		try {
			ChatTest.addContact(peer, null);
			final RosterContact contact = app.findContact(peer.jid);
			// Presence from the peer carries a client element with the program's feature list and
			// call capability.
			peer.send("<presence><client xmlns='" + Account.CLIENT_NS + "'>" + Account.defaultFeatures + " " + Account.callCapability
					+ "</client></presence>"); // a phone of this program with a number
			// Waits until the app has handled that presence and marks the contact callable.
			Emulator.poll(() -> contact.isCallable());
			// A type='normal' message from the peer raises the unread popup that the next steps
			// open.
			peer.send("<message to='" + me + "@localhost' type='normal'><body>a note</body></message>");
			Emulator.waitFor(() -> app.getPopup() != null && app.getPopup().isVisible(), 10000);
			Emulator.leftSoft(); // Show on the unread summary: the inbox
			Emulator.waitFor(() -> app.getCurrentScreen() instanceof ListScreen, 10000);
			Emulator.fire(); // the message
			Emulator.waitFor(() -> app.getCurrentScreen() instanceof ContactListScreen, 10000);
			String view = Emulator.screenText();
			// One whole line of the view must equal the sender's display name, and the body must
			// appear too.
			assertTrue(view, java.util.Arrays.asList(view.split("\n")).contains(contact.getDisplayName()) && view.contains("a note"));
			app.showMainScreen();

			ChatTest.select(app.findGroup(MainController.getText(RosterScreen.TXT_DEFAULT_GROUP)));
			Emulator.fire(); // the group's menu
			Emulator.choose(11); // call: its members are picked first
			Emulator.waitFor(() -> app.getCurrentScreen() instanceof AccountFormScreen, 10000);
			assertTrue(Emulator.screenText(), Emulator.screenText().contains("for the call"));
			Emulator.rightSoft();

			ChatTest.select(app.findGroup(MainController.getText(RosterScreen.TXT_DEFAULT_GROUP)));
			Emulator.fire();
			Emulator.choose(94); // send a group message: its members are picked first
			Emulator.waitFor(() -> app.getCurrentScreen() instanceof AccountFormScreen, 10000);
			Emulator.fire(); // ticks the contact
			Emulator.leftSoft();
			Emulator.waitFor(() -> MainController.getTextForm() != null && MainController.getTextForm().isShown(), 10000);
			String title = MainController.getTextForm().getTitle();
			// The prompt for picked contacts must not mention a group.
			assertTrue(title, !title.contains("group"));
			RosterTest.type("to the picked ones");
		} finally {
			// The peer's socket is closed even when an assertion fails; returning to the main
			// screen happens only on success.
			peer.close();
		}
		app.showMainScreen();
	}

	/** Opens the menus along the path and returns the enabled entries of the last one, closing the menus again. */
	private static List<MenuCommand> entries(ChatView list, String... path) throws Exception {
		// The left soft key opens the soft-key menu, and each label of the path is then chosen in
		// order.
		Emulator.leftSoft();
		for (String label : path) {
			choose(list, label);
		}
		List<MenuCommand> entries = new ArrayList<MenuCommand>();
		// The shown menu's private entries array is read directly; separators and disabled entries
		// are left out.
		for (MenuCommand entry : (MenuCommand[]) Emulator.field(shownMenu(list), "entries")) {
			if (!entry.isSeparator() && entry.enabled) {
				entries.add(entry);
			}
		}
		// Up to five right soft presses back out of nested menus; the bound stops a menu that
		// never closes from looping forever.
		for (int i = 0; i < 5 && list.menuOpen; i++) {
			Emulator.rightSoft();
		}
		return entries;
	}

	/** Opens the item along the path; a settings page must be titled with the start of the item's text. */
	private static void check(MainController app, ChatView list, String item, List<String> checked, List<String> wrong, String... path) throws Exception {
		Emulator.leftSoft();
		for (String label : path) {
			choose(list, label);
		}
		ChatView page = null;
		// Polls every 100 ms for up to 5 s while the screen is still null, the list itself or an
		// alert, so a slow page change is awaited.
		for (int i = 0; i < 50 && (page == null || page == list || page instanceof AlertScreen); i++) {
			Thread.sleep(100);
			page = app.getCurrentScreen();
		}
		// Pages other than SettingsScreen are closed without being judged or counted.
		if (page instanceof SettingsScreen) {
			String title = (String) Emulator.field(page, "headerText");
			checked.add(item);
			// The page's header text, with any "..." removed, must begin the item's label; for
			// example, a header "Sounds..." fits an item labelled "Sounds and alerts".
			if (!item.startsWith(title.replace("...", ""))) {
				wrong.add(item + " -> " + title);
			}
		}
		// Leaving the page and waiting up to 5 s for ChatScreen makes the next check start from
		// the list again.
		Emulator.rightSoft();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return MainController.getInstance().getCurrentScreen() instanceof ChatScreen;
			}
		}, 5000);
	}

	/** Moves the focus of the open menu down to the entry with this text and presses FIRE. */
	private static void choose(ChatView list, String label) throws Exception {
		// At most 20 DOWN presses are made, so a missing label ends the loop instead of cycling
		// forever.
		for (int i = 0; i < 20 && !label.equals(focused(list)); i++) {
			Emulator.key(Canvas.DOWN);
		}
		// Fails naming the label instead of firing whatever entry has focus.
		assertEquals(label, focused(list));
		Emulator.fire();
	}

	private static Object shownMenu(ChatView list) throws Exception {
		// With a submenu open, the top of menuStack is shown; otherwise the root menu is. Its
		// "list" field holds the entries and the selection.
		Object shown = list.menuStack != null && !list.menuStack.empty() ? list.menuStack.peek() : list.menu;
		return Emulator.field(shown, "list");
	}

	private static String focused(ChatView list) throws Exception {
		Object menu = shownMenu(list);
		// The focused label is entries[selected].label of the shown menu.
		return ((MenuCommand[]) Emulator.field(menu, "entries"))[((Integer) Emulator.field(menu, "selected")).intValue()].label;
	}
}
