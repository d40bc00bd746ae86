package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet, com.quabedor.Quabedor, once per test JVM in MicroEmulator's headless
 * host, with an in-memory record store (-Dquabedor.rms=file: files under user.home) and the
 * settings of quabedor.jad (the local server).
 */
final class Emulator {

	private static MainController controller;
	/** The first screen the MIDlet showed after starting, and its RegisterForm mode (-1 if none). */
	static ChatView firstScreen;
	static int firstMode;

	private Emulator() {
	}

	static synchronized MainController start() throws InterruptedException {
		if (controller == null) {
			System.setProperty("java.awt.headless", "true");
			Thread host = new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] { "--rms", System.getProperty("quabedor.rms", "memory"), "--appclassloader", "system",
							"com.quabedor.Quabedor", "--propertiesjad", "quabedor.jad" });
				}
			});
			host.setDaemon(true);
			host.start();
			waitFor(new Condition() {
				public boolean holds() {
					return MainController.getInstance() != null && MainController.getInstance().getCurrentScreen() != null;
				}
			}, 20000);
			controller = MainController.getInstance();
			firstScreen = controller.getCurrentScreen();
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
	 * text-input callback, submitted with stopPlayback), which then logs in; a taken name falls
	 * back to the login form (mode 3, status online). Logged in as someone else: signOut() first.
	 * Returns the controller once the roster screen is up; fails after 60 s.
	 */
	static synchronized MainController signIn(String user, String password) throws InterruptedException {
		final MainController app = start();
		long end = System.currentTimeMillis() + 60000;
		ChatView submitted = null;
		while (System.currentTimeMillis() < end) {
			ChatView s = app.getCurrentScreen();
			XmppConnection account = app.getAccount();
			boolean same = account != null && user.equals(account.userName);
			if (MainController.isLoggedIn() && !same) {
				signOut();
				submitted = null;
			} else if (MainController.isLoggedIn() && s instanceof ChatScreen && s == app.getRosterScreen()) {
				known.add(user);
				Thread.sleep(300);
				return app;
			} else if (MainController.isLoggedIn() && s != null && !(s instanceof RegisterForm)) {
				app.showMainScreen(); // the first-login wizard, a chat, a dialog: back to the roster
				submitted = null;
			} else if (s instanceof RegisterForm && s != submitted) {
				RegisterForm form = (RegisterForm) s;
				if (submitted instanceof RegisterForm && ((RegisterForm) submitted).getMode() == 3 && form.getMode() == 3) {
					throw new AssertionError("login as " + user + " failed");
				}
				if (submitted != null && form.getMode() == 2) {
					known.add(user); // the name is taken
				}
				submitted = null;
				if (form.getMode() == 2 && !known.contains(user)) {
					fill(form, user, password, password);
					submitted = form;
					form.stopPlayback();
				} else if (form.getMode() == 3 && !known.contains(user)) {
					for (int i = 0; i < form.getItemCount(); i++) {
						form.setSelectedIndex(i);
						if (form.getSelectedItem() instanceof CheckBox) { // the "register" link
							form.onMenuRequested();
							break;
						}
					}
				} else if (form.getMode() == 3) {
					fill(form, user, password);
					submitted = form;
					form.stopPlayback();
				} else {
					app.showLogin(3);
				}
			} else if (s != null && !(s instanceof RegisterForm) && !MainController.isLoggedIn() && s != submitted) {
				Thread.sleep(2000); // a dialog or notice while logged out: give it time, then go to the login form
				if (app.getCurrentScreen() == s && !MainController.isLoggedIn()) {
					app.showLogin(3);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("could not sign in as " + user + "; screen " + app.getCurrentScreen());
	}

	/** Logs the MIDlet out (MainController.logout: the login form) if it is logged in. */
	static synchronized void signOut() throws InterruptedException {
		final MainController app = start();
		if (MainController.isLoggedIn()) {
			app.logout();
			waitFor(new Condition() {
				public boolean holds() {
					return app.getCurrentScreen() instanceof RegisterForm && !MainController.isLoggedIn();
				}
			}, 10000);
		}
	}

	/** Types the texts into the form's text fields, in order, as the text-input box hands them back. */
	static void fill(ChatView form, String... texts) {
		int next = 0;
		for (int i = 0; i < form.getItemCount() && next < texts.length; i++) {
			form.setSelectedIndex(i);
			if (form.getSelectedItem() instanceof TextField2) {
				((TextField2) form.getSelectedItem()).accept(texts[next++]);
			}
		}
	}

	interface Condition {
		boolean holds();
	}

	/** A field of the object or of one of its superclasses, private ones included. */
	static Object field(Object o, String name) throws Exception {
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
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen " + controller.getCurrentScreen());
			}
			MainController.getSession().sendKeepAlive();
			Thread.sleep(200);
		}
	}

	/** Waits until the condition holds; fails the test when it does not within the time. */
	static void waitFor(Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms");
			}
			Thread.sleep(50);
		}
	}
}
