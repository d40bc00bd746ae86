/*
 * Runs the MIDlet once per test JVM inside MicroEmulator's headless host, on a daemon thread, and
 * lets tests drive it the way a user would. start() launches the host lazily and waits for the
 * first screen. signIn and signOut build on it to bring the shared MIDlet into a known state.
 * press, key, leftSoft and rightSoft send key events to the MIDlet's canvas, and screenText,
 * screenImage and showsTheScreenAsItIs read back what it paints. The controller, the first screen
 * and the set of known users are shared by every test in the JVM. waitFor, poll and leaves are the
 * polling loops that every other helper uses to wait on the MIDlet's own threads.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Starts the real MIDlet, com.quabedor.Quabedor, once per test JVM in MicroEmulator's headless
 * host, with an in-memory record store (-Dquabedor.rms=file: files under user.home) and the
 * settings of quabedor.jad (the local server).
 */
final class Emulator {

	/**
	 * Null until the first successful start. Once it is set, later start() calls return it at once
	 * without launching another host.
	 */
	private static MainController controller;
	/** The first screen the MIDlet showed after starting, and its RegisterForm mode (-1 if none). */
	static ChatView firstScreen;
	static int firstMode;

	private Emulator() {
	}

	/**
	 * Because the method is static synchronized, concurrent callers block until the first launch
	 * has finished, and all of them get the same controller. If no screen appears within 20 s,
	 * waitFor throws before controller is set, so the next call launches another host.
	 */
	static synchronized MainController start() throws InterruptedException {
		if (controller == null) {
			// Set before the host thread starts, so that anything the emulator loads afterwards
			// sees headless mode.
			System.setProperty("java.awt.headless", "true");
			Thread host = new Thread(new Runnable() {
				public void run() {
					// The record store comes from the quabedor.rms system property and is "memory"
					// when that property is unset.
					Headless.main(new String[] { "--rms", System.getProperty("quabedor.rms", "memory"), "--appclassloader", "system",
							"com.quabedor.Quabedor", "--propertiesjad", "quabedor.jad" });
				}
			});
			// A daemon thread, so the host still running does not keep the test JVM alive after
			// the tests end.
			host.setDaemon(true);
			host.start();
			waitFor(new Condition() {
				public boolean holds() {
					// Both checks are needed: the instance can exist before the MIDlet has made
					// any screen current.
					return MainController.getInstance() != null && MainController.getInstance().getCurrentScreen() != null;
				}
			}, 20000);
			controller = MainController.getInstance();
			firstScreen = controller.getCurrentScreen();
			// -1 means the first screen was not a RegisterForm.
			firstMode = firstScreen instanceof RegisterForm ? ((RegisterForm) firstScreen).getMode() : -1;
		}
		return controller;
	}

	/** Users this JVM's MIDlet has registered or logged in as (known to exist on the server). */
	private static final java.util.Set<String> known = new java.util.HashSet<String>();

	/**
	 * Brings the shared MIDlet, from whatever state it is in, to the main contact list (the
	 * ChatScreen, current screen) logged in as user. A user this helper has not seen yet is
	 * registered through the registration form (RegisterForm mode 2: fields filled through their
	 * text-input callback, submitted with onLeftSoftKey), which then logs in; a taken name falls
	 * back to the login form (mode 3, status online). Logged in as someone else: signOut() first.
	 * Returns the controller once the roster screen is up; fails after 60 s.
	 */
	static synchronized MainController signIn(String user, String password) throws InterruptedException {
		// Each pass of the loop reads the current state, takes one step toward the roster and then
		// reads again. submitted holds the form last sent. This keeps that same form instance from
		// being filled twice while the server's answer is pending. It also shows whether an
		// earlier submit came back as a login failure or as a taken name.
		final MainController app = start();
		long end = System.currentTimeMillis() + 60000;
		ChatView submitted = null;
		while (System.currentTimeMillis() < end) {
			ChatView s = app.getCurrentScreen();
			XmppConnection account = app.getAccount();
			// An absent account counts as a different user, so only a session already named user
			// is kept.
			boolean same = account != null && user.equals(account.userName);
			Popup popup = app.getPopup();
			if (popup != null && popup.isVisible()) {
				rightSoft(); // a notice popup takes every key: the user closes it first
			} else if (MainController.isLoggedIn() && !same) {
				// After signing out, the next form is a fresh attempt, so the memory of an earlier
				// submit is cleared.
				signOut();
				submitted = null;
			} else if (MainController.isLoggedIn() && s instanceof ChatScreen && s == app.getRosterScreen()) {
				// Remembering the user makes later calls log in instead of registering again.
				known.add(user);
				Thread.sleep(300);
				return app;
			} else if (MainController.isLoggedIn() && s != null && !(s instanceof RegisterForm)) {
				// the first-login wizard, a chat, a dialog: its right soft key (Skip, Next, Back, Close)
				rightSoft();
				// A screen that ignores its right soft key fails within 5 s here instead of
				// looping until the 60 s deadline.
				if (!leaves(app, s, 5000)) {
					throw new AssertionError("the right soft key does not leave " + s);
				}
				submitted = null;
			} else if (s instanceof RegisterForm && s != submitted) {
				final RegisterForm form = (RegisterForm) s;
				waitFor(new Condition() { // the phone has drawn the form (keys scroll by the drawn positions)
					public boolean holds() {
						return form.getItemCount() > 0 && form.items[0].getY() > 0;
					}
				}, 5000);
				// A login form was sent and a login form came back, which means the credentials
				// were refused, so retrying is pointless.
				if (submitted instanceof RegisterForm && ((RegisterForm) submitted).getMode() == 3 && form.getMode() == 3) {
					throw new AssertionError("login as " + user + " failed");
				}
				// A registration form came back after a submit, so the name is taken. The branches
				// below then reach the final else, which calls showLogin(3), and the next pass
				// fills the login form with the same credentials.
				if (submitted != null && form.getMode() == 2) {
					known.add(user); // the name is taken
				}
				submitted = null;
				if (form.getMode() == 2 && !known.contains(user)) {
					// The registration form receives the name, then the password twice, in the
					// order its input fields appear.
					fill(form, user, password, password);
					submitted = form;
					leftSoft();
				} else if (form.getMode() == 3 && !known.contains(user)) {
					// This presses DOWN at most once per item, looking for the CheckBox link. If
					// no link is found, the loop simply ends and the next pass tries again.
					for (int i = 0; i < form.getItemCount(); i++) {
						if (form.getSelectedItem() instanceof CheckBox) { // the "register" link
							fire();
							break;
						}
						key(Canvas.DOWN);
					}
				} else if (form.getMode() == 3) {
					fill(form, user, password);
					submitted = form;
					leftSoft();
				} else {
					// Any other form mode is replaced by the login form.
					app.showLogin(3);
				}
			} else if (s != null && !(s instanceof RegisterForm) && !MainController.isLoggedIn() && s != submitted) {
				Thread.sleep(2000); // a dialog or notice while logged out: give it time, then go to the login form
				// The login form is forced only when nothing moved on by itself during the wait.
				if (app.getCurrentScreen() == s && !MainController.isLoggedIn()) {
					app.showLogin(3);
				}
			}
			// Spaces out the passes, so each step has time to take effect before the state is read
			// again.
			Thread.sleep(100);
		}
		throw new AssertionError("could not sign in as " + user + "; screen " + app.getCurrentScreen());
	}

	/** Logs the MIDlet out (MainController.logout: the login form) if it is logged in. */
	static synchronized void signOut() throws InterruptedException {
		final MainController app = start();
		// When the MIDlet is already logged out, this method does nothing.
		if (MainController.isLoggedIn()) {
			app.logout();
			// Waits up to 10 s for both conditions, a RegisterForm on screen and the logged-out
			// flag, so that callers which refill the form do not race the logout.
			waitFor(new Condition() {
				public boolean holds() {
					return app.getCurrentScreen() instanceof RegisterForm && !MainController.isLoggedIn();
				}
			}, 10000);
		}
	}

	/** Types the texts into the form's text fields, in order, as the text-input box hands them back. */
	static void fill(ChatView form, String... texts) {
		// Selecting each item before accept() means the text reaches the field that is current.
		// Items that are not InputFields are skipped without using up a text. Texts beyond the
		// number of fields are ignored. For example, fill(send, "for you") puts the text into the
		// first input field only.
		int next = 0;
		for (int i = 0; i < form.getItemCount() && next < texts.length; i++) {
			form.setSelectedIndex(i);
			if (form.getSelectedItem() instanceof InputField) {
				((InputField) form.getSelectedItem()).accept(texts[next++]);
			}
		}
	}

	/**
	 * Evaluated over and over on the calling thread by waitFor and poll, so holds() should only
	 * read state.
	 */
	interface Condition {
		boolean holds();
	}

	/** A field of the object or of one of its superclasses, private ones included. */
	static Object field(Object o, String name) throws Exception {
		// The search walks up from the runtime class, so a subclass field hides a superclass field
		// of the same name. Only NoSuchFieldException moves the search on; any other reflection
		// failure is thrown to the caller.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Waits up to 15 s for the condition, polling the BOSH session the way its keep-alive does
	 * (incoming stanzas come with polls).
	 */
	static void poll(Condition condition) throws InterruptedException {
		// Reports the current screen on timeout, which requires start() to have set controller.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen " + controller.getCurrentScreen());
			}
			// Each keep-alive is one more poll of the session, which is how pending stanzas are
			// fetched while the test waits.
			MainController.getSession().sendKeepAlive();
			Thread.sleep(200);
		}
	}

	/** Waits until the condition holds; fails the test when it does not within the time. */
	static void waitFor(Condition condition, long millis) throws InterruptedException {
		// The condition is checked before any sleep, so a condition that already holds returns at
		// once. Otherwise it is checked every 50 ms until the deadline.
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms");
			}
			Thread.sleep(50);
		}
	}

	/** Presses and releases a key on the phone, as the device hands it to the MIDlet's canvas. */
	static void press(int keyCode) throws InterruptedException {
		// The key events go straight to the canvas on the test thread, with no event queue in
		// between. The 150 ms sleep gives the MIDlet time to act before the next key is sent.
		GameCanvas canvas = start().getCanvas();
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
	static void key(int gameAction) throws InterruptedException {
		// getKeyCode maps a game action to this device's key code, so callers need not know the
		// phone's layout.
		press(start().getCanvas().getKeyCode(gameAction));
	}

	static void fire() throws InterruptedException {
		key(Canvas.FIRE);
	}

	/** The left soft key: the screen's menu, or its primary action (OK, Save, Send). */
	static void leftSoft() throws InterruptedException {
		// Uses the soft key codes that ChatView declares, not a code derived from a game action.
		press(ChatView.leftKeyCode);
	}

	/** The right soft key: Back, Cancel, Close. */
	static void rightSoft() throws InterruptedException {
		press(ChatView.rightKeyCode);
	}

	/** Whether another screen than s is current within the time. */
	static boolean leaves(final MainController app, final ChatView s, long millis) throws InterruptedException {
		// Compares screens by identity, so a new instance of the same class counts as a change. A
		// null screen also counts as leaving.
		long end = System.currentTimeMillis() + millis;
		while (app.getCurrentScreen() == s) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	/** The texts the MIDlet draws on the phone's screen now, one line per drawn string. */
	static String screenText() throws InterruptedException {
		final MainController app = start();
		GameCanvas canvas = app.getCanvas();
		// Drawing through TextGraphics over a canvas-sized offscreen image means every draw call
		// both records its text and renders normally.
		final TextGraphics g = new TextGraphics(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
		// Painting under the controller's monitor keeps this paint from interleaving with other
		// code that synchronizes on the controller. screenImage does the same.
		synchronized (app) {
			app.paint(g);
		}
		// Lines appear in paint order, not in the order of their position on screen.
		return g.text.toString();
	}

	/** Records the strings drawn; everything is drawn on an image as well. */
	private static final class TextGraphics extends Graphics {
		/**
		 * Grows by one line for every text draw call.
		 */
		final StringBuilder text = new StringBuilder();
		/**
		 * The image's Graphics that receives every call, so drawing behaves as it would on the
		 * real screen.
		 */
		private final Graphics g;

		TextGraphics(Graphics g) {
			this.g = g;
		}

		/**
		 * Each text-drawing method appends only the characters it draws. For example,
		 * drawSubstring("Hello", 1, 3, …) records "ell".
		 */
		public void drawString(String s, int x, int y, int anchor) {
			text.append(s).append('\n');
			g.drawString(s, x, y, anchor);
		}

		public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
			text.append(s, offset, offset + len).append('\n');
			g.drawSubstring(s, offset, len, x, y, anchor);
		}

		public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
			text.append(data, offset, length).append('\n');
			g.drawChars(data, offset, length, x, y, anchor);
		}

		public void drawChar(char c, int x, int y, int anchor) {
			text.append(c).append('\n');
			g.drawChar(c, x, y, anchor);
		}

		/**
		 * The remaining methods forward unchanged, so clip, translation, colour and font stay in
		 * step with the delegate.
		 */
		public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
		public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
		public int getClipX() { return g.getClipX(); }
		public int getClipY() { return g.getClipY(); }
		public int getClipWidth() { return g.getClipWidth(); }
		public int getClipHeight() { return g.getClipHeight(); }
		public void translate(int x, int y) { g.translate(x, y); }
		public int getTranslateX() { return g.getTranslateX(); }
		public int getTranslateY() { return g.getTranslateY(); }
		public void setColor(int rgb) { g.setColor(rgb); }
		public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
		public int getColor() { return g.getColor(); }
		public int getRedComponent() { return g.getRedComponent(); }
		public int getGreenComponent() { return g.getGreenComponent(); }
		public int getBlueComponent() { return g.getBlueComponent(); }
		public void setGrayScale(int v) { g.setGrayScale(v); }
		public int getGrayScale() { return g.getGrayScale(); }
		public void setFont(Font font) { g.setFont(font); }
		public Font getFont() { return g.getFont(); }
		public void setStrokeStyle(int style) { g.setStrokeStyle(style); }
		public int getStrokeStyle() { return g.getStrokeStyle(); }
		public int getDisplayColor(int rgb) { return g.getDisplayColor(rgb); }
		public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
		public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
		public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
		public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
		public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
		public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
		public void drawRegion(Image src, int xs, int ys, int w, int h, int t, int xd, int yd, int anchor) { g.drawRegion(src, xs, ys, w, h, t, xd, yd, anchor); }
		public void drawRGB(int[] rgb, int off, int len, int x, int y, int w, int h, boolean alpha) { g.drawRGB(rgb, off, len, x, y, w, h, alpha); }
		public void copyArea(int xs, int ys, int w, int h, int xd, int yd, int anchor) { g.copyArea(xs, ys, w, h, xd, yd, anchor); }
	}

	/** The phone's screen as the MIDlet paints it now (colours read back with Image.getRGB). */
	static Image screenImage() throws InterruptedException {
		final MainController app = start();
		GameCanvas canvas = app.getCanvas();
		// A fresh image the size of the canvas, painted on the test thread. It is not the frame
		// the device last showed.
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		synchronized (app) {
			app.paint(image.getGraphics());
		}
		return image;
	}

	/**
	 * In the open menu (the top submenu or list first), DOWN until the entry whose label starts with
	 * the text (or whose command id is the Integer) is selected, then FIRE: a menu entry chosen as
	 * the user chooses it.
	 */
	static void choose(Object labelOrId) throws Exception {
		// The menu searched is the top dialog if one is open; otherwise it is the top submenu's
		// "list", or the main menu's "list".
		ChatView s = start().getCurrentScreen();
		Object menu = s.dialogStack != null && !s.dialogStack.empty() ? s.dialogStack.peek()
				: field(s.menuStack != null && !s.menuStack.empty() ? s.menuStack.peek() : s.menu, "list");
		// Entries and the selection are read by reflection. The selection is re-read after every
		// key, so it always reflects where the MIDlet's own cursor is.
		MenuCommand[] entries = (MenuCommand[]) field(menu, "entries");
		// Passes through the entries one full round plus one. For example, looking for "Mess"
		// among entries labelled "Chat", "Messages" fires after one DOWN.
		for (int i = 0; i <= entries.length; i++) {
			MenuCommand entry = entries[(Integer) field(menu, "selected")];
			if (labelOrId.equals(entry.id) || entry.label != null && entry.label.startsWith(labelOrId.toString())) {
				fire();
				return;
			}
			key(Canvas.DOWN);
		}
		throw new AssertionError("no menu entry " + labelOrId + " on " + s);
	}

	/** The user's other client files the contact under the group; the contact list shows the group when the push comes. */
	static MainController fileUnder(String user, String jid, final String group) throws Exception {
		// A second connection logged in as the same user makes the roster change. It is closed in
		// finally, even when the request fails.
		XmppPeer self = new XmppPeer(user, "secret1");
		try {
			self.request("<iq type='set' id='%s'><query xmlns='jabber:iq:roster'><item jid='" + jid + "'><group>" + group
					+ "</group></item></query></iq>");
		} finally {
			self.close();
		}
		final MainController app = start();
		poll(new Condition() {
			public boolean holds() {
				try {
					// Only an interrupted repaint counts as not yet shown. The keep-alives in poll
					// bring the roster push in.
					return app.getCurrentScreen() == app.getRosterScreen() && screenText().contains(group);
				} catch (InterruptedException e) {
					return false;
				}
			}
		});
		return app;
	}

	/**
	 * Whether the phone's display shows the current screen as it paints now: the last frame the
	 * device drew (after the MIDlet's repaint) against a fresh paint, pixel for pixel.
	 */
	static boolean showsTheScreenAsItIs() throws Exception {
		Object display = DeviceFactory.getDevice().getDeviceDisplay();
		// The display component is reached through the device display's private "context" field.
		EmulatorContext context = (EmulatorContext) field(display, "context");
		MutableImage shown = context.getDisplayComponent().getDisplayImage();
		Image now = screenImage();
		int w = now.getWidth(), h = now.getHeight();
		// Both images are read as whole ARGB pixel arrays of the fresh image's size and compared
		// element by element.
		int[] a = new int[w * h], b = new int[w * h];
		shown.getRGB(a, 0, w, 0, 0, w, h);
		now.getRGB(b, 0, w, 0, 0, w, h);
		return java.util.Arrays.equals(a, b);
	}
}
