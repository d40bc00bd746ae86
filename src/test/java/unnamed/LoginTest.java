/*
 * Exercises registration, login, transport choice, password recovery, reconnection, logout and the
 * update prompt against a local XMPP server, driving the program's forms by emulated keys. form
 * logs out and reaches a RegisterForm in a given mode. fire moves the selection to the n-th
 * CheckBox and presses FIRE. The await helpers poll until the screen changes or the login ends.
 * Most tests first call app(), so that the shared USER account exists, and then restart through
 * Emulator.start. Tests that change settings or static fields put them back in finally blocks, so
 * later tests start from the defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

/** J2-J8 against the local server: register, log in, connection type, SMS password, reconnect, replaced session, logout, update. */
public class LoginTest {

	private static final String TAG = "tl" + System.currentTimeMillis() % 100000;
	private static final String USER = TAG + "a";
	private static final String PASSWORD = "secret1";

	/**
	 * Signs the shared user in. The first call creates the account, since a name unknown to the
	 * server goes through registration.
	 */
	private static MainController app() throws Exception {
		return Emulator.signIn(USER, PASSWORD);
	}

	/** Logs out and waits for a RegisterForm of the given mode (3 login, 2 registration via the login form's link). */
	private static RegisterForm form(int mode) throws Exception {
		// After signOut the login form, mode 3, is made current if it is not already, because the
		// register and forgot-password links live on it.
		final MainController app = Emulator.start();
		Emulator.signOut();
		if (!(app.getCurrentScreen() instanceof RegisterForm) || ((RegisterForm) app.getCurrentScreen()).getMode() != 3) {
			app.showLogin(3);
		}
		if (mode != 3) {
			// Mode 2 fires the first CheckBox; any other mode fires the second, so form(5) presses
			// index 1.
			fire((RegisterForm) app.getCurrentScreen(), mode == 2 ? 0 : 1); // the "register" / "forgot password" links
		}
		return (RegisterForm) app.getCurrentScreen();
	}

	/** FIRE on the n-th check box of the current screen (the links, radios and options are CheckBoxes). */
	private static void fire(ChatView form, int n) throws InterruptedException {
		// Each item is selected in turn, but n counts down only on CheckBoxes, so fire(form, 3)
		// stops on the fourth CheckBox and skips any text fields between. The selection stays on
		// the fired item, which callers read back.
		for (int i = 0; i < form.getItemCount(); i++) {
			form.setSelectedIndex(i);
			if (form.getSelectedItem() instanceof CheckBox && n-- == 0) {
				Emulator.fire();
				return;
			}
		}
		throw new AssertionError("no such item");
	}

	private static ChatView awaitScreenOtherThan(final MainController app, final ChatView old) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// The screen can be null while it is being switched, so null does not count as a
				// change.
				return app.getCurrentScreen() != null && app.getCurrentScreen() != old;
			}
		}, 20000);
		return app.getCurrentScreen();
	}

	private static void awaitLoggedIn(final MainController app) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return MainController.isLoggedIn() && app.getCurrentScreen() != null;
			}
		}, 20000);
	}

	/** Waits until the login has ended on the contact list, so that the next startLogin is not covered by it. */
	private static void awaitContactList(final MainController app) throws Exception {
		// The login must finish first; the roster screen must then be current, or the next
		// startLogin may be hidden behind the end of this one.
		awaitLoggedIn(app);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() == app.getRosterScreen();
			}
		}, 20000);
	}

	@Test
	public void registrationCreatesTheAccountWithItsPassword() throws Exception {
		String user = TAG + "r";
		MainController app = Emulator.signIn(user, PASSWORD); // a new name: the registration form
		assertEquals(user, app.getAccount().userName);
		// Opening a peer with the same password only succeeds if the server holds that password.
		new XmppPeer(user, PASSWORD).close(); // logs in with the password the form registered
	}

	@Test
	public void theRegistrationFormRejectsBadInputAndATakenName() throws Exception {
		app();
		MainController app = Emulator.start();
		// Three rejected inputs: a password too short, two passwords that differ, and an empty
		// name. A -1 in texts means the alert's wording is not compared.
		String[][] cases = { { TAG + "x", "abc", "abc" }, { TAG + "x", "secret1", "secret2" }, { "", "secret1", "secret1" } };
		int[] texts = { CustomizableText.PASSWORD_TOO_SHORT, CustomizableText.PASSWORD_MISMATCH, -1 };
		for (int i = 0; i < cases.length; i++) {
			// Every case gets a fresh registration form, reached from the login form's link.
			RegisterForm form = form(2);
			Emulator.fill(form, cases[i]);
			Emulator.leftSoft();
			assertTrue(app.getCurrentScreen() instanceof AlertScreen);
			if (texts[i] != -1) {
				assertEquals(MainController.getText(texts[i]), ((AlertScreen) app.getCurrentScreen()).message);
			}
			// After the back key the same form instance must be current again.
			Emulator.rightSoft(); // dialog 74's back key: to the form
			assertEquals(form, app.getCurrentScreen());
			assertFalse(MainController.isLoggedIn());
		}
		RegisterForm form = form(2);
		// USER was registered by app(), so the server refuses the name; the form comes back in
		// mode 2 with the failure text.
		Emulator.fill(form, USER, "other12", "other12");
		Emulator.leftSoft();
		ChatView next = awaitScreenOtherThan(app, form);
		assertTrue(next instanceof RegisterForm);
		assertEquals(2, ((RegisterForm) next).getMode());
		// Whitespace is collapsed because screen text may wrap the message over lines.
		assertTrue(Emulator.screenText().replaceAll("\\s+", " ").contains(MainController.getText(RosterScreen.TXT_REGISTRATION_FAILED)));
		assertFalse(MainController.isLoggedIn());
	}

	@Test
	public void aWrongPasswordShowsTheLoginFormWithTheFailure() throws Exception {
		app();
		MainController app = Emulator.start();
		RegisterForm form = form(3);
		// The item count before the attempt; the failed login adds exactly one item.
		int items = form.getItemCount();
		Emulator.fill(form, USER, "wrong99");
		Emulator.leftSoft();
		ChatView next = awaitScreenOtherThan(app, form);
		assertTrue(next instanceof RegisterForm);
		assertEquals(3, ((RegisterForm) next).getMode());
		assertEquals(items + 1, next.getItemCount()); // the warning line
		assertFalse(MainController.isLoggedIn());
	}

	@Test
	public void theLoginFormLogsInWithTheChosenStatus() throws Exception {
		app();
		MainController app = Emulator.start();
		RegisterForm form = form(3);
		Emulator.fill(form, USER, PASSWORD);
		// The fourth CheckBox on the login form is the away status radio.
		fire(form, 3); // the second status radio: away
		Emulator.leftSoft();
		awaitLoggedIn(app);
		assertEquals(USER, app.getAccount().userName);
		assertEquals(2, app.getAccount().status);
		// The status is reset so that later logins of the shared account are not away.
		app.getAccount().status = 0;
	}

	/** J4: "Ask at start" shows the connection choice, not the splash; each option logs in over its transport, a remembered one without the question. */
	@Test
	public void theStartupChoiceConnectsOverEachTransport() throws Exception {
		final MainController app = Emulator.start();
		RegisterForm form = form(3);
		Emulator.fill(form, USER, PASSWORD);
		// FIRE toggles the box, so it is fired a second time if the first press unchecked it.
		fire(form, 6); // "remember": a saved login (FIRE toggles it; it starts checked for a remembered account)
		if (!((CheckBox) form.getSelectedItem()).isChecked()) {
			fire(form, 6);
		}
		Emulator.leftSoft();
		awaitContactList(app);
		// This mode makes startLogin show the connection choice, which is checked as dialog mode
		// 8.
		MainController.getSettings().connectionMode = 3;
		Account session = (Account) MainController.getSession();
		try {
			// Option 1 comes first, then 0, so the loop ends on BOSH and the remembered socket
			// choice after it must switch transports.
			for (int option = 1; option >= 0; option--) {
				app.startLogin();
				ChatView choice = app.getCurrentScreen();
				assertEquals(8, AlertScreen.getMode((AlertScreen) choice)); // the connection choice, drawn instead of the splash
				assertTrue(Emulator.screenText(), Emulator.screenText().contains(MainController.getText(TextKeys.CONNECT_PROMPT)));
				fire(choice, option); // option two: the socket; option one: BOSH
				awaitContactList(app);
				assertEquals(USER, app.getAccount().userName);
				// The same session object is inspected by reflection for the transport field that
				// the chosen option filled.
				assertTrue(Emulator.field(session, option == 1 ? "socketTransport" : "boshTransport") != null);
			}
			app.startLogin();
			// The remember box is ticked first, and only then is the socket option fired.
			fire(app.getCurrentScreen(), 3); // "remember the choice"
			fire(app.getCurrentScreen(), 1);
			awaitContactList(app);
			MainController.getSession().setConnectionMode(1);
			app.startLogin(); // remembered: no question, straight to the socket
			assertFalse(app.getCurrentScreen() instanceof AlertScreen);
			awaitLoggedIn(app);
			assertTrue(Emulator.field(session, "socketTransport") != null);
		} finally {
			// Startup and connection modes go back to 0 and are saved. The test then logs in once
			// more, so later tests begin signed in over the default transport.
			MainController.getSettings().startupMode = 0;
			MainController.getSettings().connectionMode = 0;
			BoshSession.saveSettings(MainController.getSettings());
			MainController.getSession().setConnectionMode(1);
			app.startLogin();
			awaitLoggedIn(app);
		}
	}

	/** J5: the login form's "forgot password" link, the number form, the HTTP service's answer shown. */
	@Test
	public void aForgottenPasswordIsRequestedBySms() throws Exception {
		final MainController app = Emulator.start();
		// Eight digits follow the prefix, from 10000000 plus the clock modulo 10000000; a clock
		// ending in 1234567 gives +4915111234567.
		String number = "+49151" + (10000000 + System.currentTimeMillis() % 10000000);
		// The owner account stores the number through the account query, so the first lookup finds
		// it.
		XmppPeer owner = new XmppPeer(TAG + "s", PASSWORD);
		owner.request("<iq type='set' id='%s'><query xmlns='http://quabedor.com/protocol/account'><number>" + number
				+ "</number></query></iq>");
		owner.close();
		// A registered number and one with no account, each paired by index with its expected
		// answer.
		String[] numbers = { number, "+4915099999999" };
		String[] answers = { "Your password has been sent by SMS to " + number + ".", "No account is registered with this number." };
		for (int i = 0; i < numbers.length; i++) {
			RegisterForm form = form(5);
			assertEquals(5, form.getMode());
			Emulator.fill(form, numbers[i]);
			Emulator.leftSoft();
			final String answer = answers[i];
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					return app.getCurrentScreen() instanceof AlertScreen && answer.equals(((AlertScreen) app.getCurrentScreen()).message);
				}
			}, 10000);
		}
	}

	/** J5: an answer of the service longer than one read comes whole, with the spaces where the reads meet. */
	@Test
	public void aLongSmsAnswerIsShownWhole() throws Exception {
		// Eight copies of a 36-character sentence, trimmed of the last space, give a 287-character
		// answer.
		final String answer = String.join("", java.util.Collections.nCopies(8, "Your password has been sent by SMS. ")).trim();
		// Port 0 lets the system pick a free port, which is read back and written into smsHost.
		com.sun.net.httpserver.HttpServer service = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		service.createContext("/", x -> {
			byte[] body = ("<result>" + answer + "</result>").getBytes("UTF-8");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		service.start();
		java.lang.reflect.Field host = MainController.class.getDeclaredField("smsHost");
		host.setAccessible(true);
		// The configured host is kept so the finally block can restore it after the test.
		Object configured = host.get(null);
		try {
			host.set(null, "127.0.0.1:" + service.getAddress().getPort());
			final MainController app = Emulator.start();
			Emulator.fill(form(5), "+4915112345678");
			Emulator.leftSoft();
			Emulator.waitFor(() -> app.getCurrentScreen() instanceof AlertScreen && answer.equals(((AlertScreen) app.getCurrentScreen()).message), 10000);
		} finally {
			host.set(null, configured);
			service.stop(0);
		}
	}

	/**
	 * J2: the session drops once during the first login, after the roster came and before the
	 * account query's reply: the login still ends in the wizard or the contact list. The drop
	 * races that reply, so a registration whose login finished first is tried again with another
	 * name.
	 */
	@Test
	public void aDropDuringTheFirstLoginStillEndsTheLogin() throws Exception {
		final MainController app = Emulator.start();
		// Slot 0 is set by the watcher once it has injected the drop; slot 1 tells the watcher to
		// stop after the sign-in ends.
		final boolean[] dropped = new boolean[2]; // dropped, signed in
		// Up to four attempts, each with a new user name, stop at the first one in which the drop
		// landed inside the window.
		for (int attempt = 0; attempt < 4 && !dropped[0]; attempt++) {
			final String user = TAG + "d" + attempt;
			dropped[1] = false;
			Thread watcher = new Thread(new Runnable() {
				public void run() {
					try {
						while (!dropped[1]) {
							XmppConnection account = app.getAccount();
							// The window is open while the account is this user's, the roster
							// screen exists and the splash screen is still set.
							if (account != null && user.equals(account.userName) && app.getRosterScreen() != null && Emulator.field(app, "splashScreen") != null) {
								MainController.getSession().onError(new java.io.IOException("dropped")); // as the transport reports a lost connection
								dropped[0] = true;
								return;
							}
							Thread.yield();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// The window is short, so the watcher spins with yield at top priority so it can catch
			// it.
			watcher.setPriority(Thread.MAX_PRIORITY);
			watcher.start();
			try {
				Emulator.signIn(user, PASSWORD); // registers by keys, leaves the wizard; fails while the splash stays
			} finally {
				// Set in finally so the watcher exits even when signIn throws, and join does not
				// wait forever.
				dropped[1] = true;
			}
			watcher.join();
		}
		assertTrue(dropped[0]);
	}

	/** Logs the user in with the MIDlet's own resource from elsewhere; the server replaces the MIDlet's session. */
	private static Socket replaceSession(String user) throws Exception {
		// A raw client on port 5222 authenticates with the same resource as the program, so the
		// server has to replace the program's session.
		Socket socket = new Socket("127.0.0.1", 5222);
		socket.getOutputStream().write(("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>"
				+ "<iq type='set' id='a1'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>" + PASSWORD
				+ "</password><resource>" + Account.resource + "</resource></query></iq>").getBytes("UTF-8"));
		return socket;
	}

	/** What the socket receives in the time. */
	private static String read(Socket socket, long millis) throws Exception {
		// Short 200 ms timeouts let the loop check its deadline between reads; a timeout is
		// ignored, and a negative count means the stream closed.
		socket.setSoTimeout(200);
		StringBuilder seen = new StringBuilder();
		byte[] buffer = new byte[4096];
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			try {
				int n = socket.getInputStream().read(buffer);
				if (n < 0) {
					break;
				}
				seen.append(new String(buffer, 0, n, "UTF-8"));
			} catch (java.net.SocketTimeoutException e) {
			}
		}
		return seen.toString();
	}

	/** J6: a session another login replaced does not log in again by itself: the disconnect dialog asks, and its "Connect again" logs in. */
	@Test
	public void aReplacedSessionShowsTheDisconnectDialog() throws Exception {
		final MainController app = app();
		Socket socket = replaceSession(USER);
		try {
			Emulator.poll(new Emulator.Condition() { // BOSH polls bring the conflict in
				public boolean holds() {
					return app.getCurrentScreen() instanceof AlertScreen && AlertScreen.getMode((AlertScreen) app.getCurrentScreen()) == 9;
				}
			});
			assertFalse(MainController.isLoggedIn());
			assertTrue(Emulator.screenText(), Emulator.screenText().contains(MainController.getText(TextKeys.BOSH_AGAIN_LABEL)));
			String seen = read(socket, 8000); // no new login by itself: the other login keeps its session
			// The auth reply with id a1 must have come and no conflict must follow: the program
			// did not log in again and push this login out.
			assertTrue(seen, seen.indexOf("id='a1'") > 0 && seen.indexOf("conflict") == -1);
			assertFalse(MainController.isLoggedIn());
			Emulator.fire(); // "Connect again", the first option
			awaitLoggedIn(app);
			assertTrue(app.getCurrentScreen() == app.getRosterScreen());
		} finally {
			socket.close();
		}
	}

	/** J6: after a drop the MIDlet logs in again and is available: a message sent to the user then arrives. */
	@Test
	public void aReconnectAfterADropMakesTheUserAvailable() throws Exception {
		// A new user, so no roster entries make the test slower.
		final String user = TAG + "n"; // a new user: an empty roster
		final MainController app = Emulator.signIn(user, PASSWORD);
		MainController.getSession().onError(new java.io.IOException("dropped")); // as the transport reports a lost connection
		awaitLoggedIn(app);
		XmppPeer peer = new XmppPeer(TAG + "m", PASSWORD);
		try {
			peer.send("<message to='" + user + "@localhost' type='chat'><body>back?</body></message>");
			Emulator.poll(new Emulator.Condition() {
				public boolean holds() {
					return app.getChatScreen() != null && app.getChatScreen().getItems().size() > 0;
				}
			});
		} finally {
			peer.close();
		}
	}

	/** J7: logging out ends the server session and shows the login form with the name kept. */
	@Test
	public void logoutEndsTheSessionAndShowsTheLoginForm() throws Exception {
		final MainController app = app();
		XmppPeer peer = new XmppPeer(TAG + "p", PASSWORD);
		try {
			// The template's %s is filled here with p1, and later by request with a fresh id.
			String ping = "<iq type='get' to='" + USER + "@localhost/" + Account.resource + "' id='%s'><ping xmlns='urn:xmpp:ping'/></iq>";
			peer.send(ping.replace("%s", "p1"));
			MainController.getSession().sendKeepAlive(); // a BOSH poll, so the ping comes in now
			assertEquals("result", peer.await(new XmppPeer.Match() {
				public boolean matches(XmppPeer.Node stanza) {
					return "p1".equals(stanza.attr("id"));
				}
			}, 10000).attr("type"));
			peer.send("<message to='" + USER + "@localhost' type='chat'><body>hi</body></message>");
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					// Each check sends a keep-alive, so the BOSH transport fetches the message
					// while the wait runs.
					MainController.getSession().sendKeepAlive();
					return app.getChatScreen() != null && app.getChatScreen().getItems().size() > 0;
				}
			}, 10000);
			app.logout();
			assertTrue(app.getChatScreen() == null || app.getChatScreen().getItems().isEmpty()); // no chats left for the next user
			assertTrue(app.getCurrentScreen() instanceof RegisterForm);
			assertEquals(3, ((RegisterForm) app.getCurrentScreen()).getMode());
			// The saved account keeps the name but not the saved-login flag.
			assertEquals(USER, app.loadSavedAccount().userName);
			assertFalse(app.loadSavedAccount().savedLogin);
			// After a pause for the logout to reach the server, the same ping must come back as an
			// error, because the resource no longer exists.
			Thread.sleep(500);
			assertEquals("error", peer.request(ping).attr("type"));
		} finally {
			peer.close();
		}
	}

	/** J8: a version reply that names a download shows the update prompt (dialog 14); back keeps the program running. */
	@Test
	public void aNewerVersionPromptsForTheUpdate() throws Exception {
		final MainController app = app();
		// A version reply is built by hand and handed straight to handleStanza, so no server
		// exchange is needed.
		IqPacket reply = Account.createIq("result", null, Account.newId("version"));
		reply.setAttribute("from", "localhost");
		XmlElement query = Account.addChild(reply, "query", "jabber:iq:version");
		Account.addTextChild(query, "version", "9.9.9");
		Account.addTextChild(query, "url", "http://127.0.0.1:8765/redir/mobile/wapclient");
		app.handleStanza(reply, 3);
		ChatView prompt = app.getCurrentScreen();
		assertTrue(String.valueOf(prompt), prompt instanceof AlertScreen);
		assertEquals(14, AlertScreen.getMode((AlertScreen) prompt));
		assertTrue(((AlertScreen) prompt).message, ((AlertScreen) prompt).message.indexOf("9.9.9") >= 0);
		Emulator.rightSoft();
		// Back must leave the prompt while the session stays logged in.
		assertNotSame(prompt, app.getCurrentScreen());
		assertTrue(MainController.isLoggedIn());
	}
}
