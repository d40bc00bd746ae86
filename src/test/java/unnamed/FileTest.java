/*
 * End-to-end tests of files, photos and voice messages, run against the local server's files
 * service. The phone registers as a fresh user named after TAG, and a second connection, XmppPeer
 * as TAG+"p", becomes its contact. The peer uploads to the phone through files.localhost in
 * 4096-byte in-band blocks, and it reads file notices and downloads files from the phone. The
 * tests run in name order and share the app, the peer and the server's file list, so each test
 * relies on what the ones before it left or removed. screen and dialog wait for the MIDlet's
 * screens, while push and injectDuringDownload feed stanzas straight to a download.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Files, photos and voice messages (issue 12, J29-J34) against the local server's files service
 * (stubs/xmpp-server/modules/mod_quabedor_files.lua), with a second user (XmppPeer).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileTest {

	/**
	 * Unique per run, e.g. millis ending in 12345 gives "tf12345". Account names and the
	 * file-system folder therefore differ from run to run.
	 */
	private static final String TAG = "tf" + System.currentTimeMillis() % 100000;
	/**
	 * The phone user's bare JID. It is the upload recipient and the sender expected on notices.
	 */
	private static final String ME = TAG + "@localhost";
	private static MainController app;
	private static XmppPeer peer;
	private static File folder;
	/**
	 * Counts uploads so that each transfer gets its own sid: "tf12345u1", "tf12345u2", and so on.
	 */
	private static int uploads;

	@BeforeClass
	public static void signIn() throws Exception {
		// The phone's file system, as bin/start's --impl org.microemu.cldc.file.FileSystem gives
		// it: every folder under fsRoot is a root ("card/").
		folder = new File("/tmp/" + TAG + "fs/card/docs");
		// mkdirs returns false if the folder already exists, so a run that reuses a TAG fails
		// here.
		assertTrue(folder.mkdirs());
		app = Emulator.start();
		// fsRoot is the folder's grandparent, /tmp/tf12345fs, so card/ is the only root and docs/
		// lies under it.
		new org.microemu.cldc.file.FileSystem().registerImplementation(
				Collections.singletonMap("fsRoot", folder.getParentFile().getParent()));
		peer = new XmppPeer(TAG + "p", "secret1");
		// The peer announces itself available before the phone asks to subscribe.
		peer.send("<presence/>");
		Emulator.signIn(TAG, "secret1");
		// The phone's session asks to subscribe to the peer. The peer waits for that request, then
		// sends subscribed.
		MainController.getSession().sendSubscription(5, peer.jid, null, 0);
		peer.await(new XmppPeer.Match() {
			public boolean matches(XmppPeer.Node n) {
				return "subscribe".equals(n.attr("type"));
			}
		}, 10000);
		peer.send("<presence to='" + ME + "' type='subscribed'/>");
		// Setup ends only once the phone's roster holds the peer, which focusPeer depends on.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.findContact(peer.jid) != null;
			}
		}, 10000);
	}

	// ---- helpers: the user's screens, the peer's side of the files protocol ----

	private static FileTransferScreen screen(final int items) throws InterruptedException {
		// A negative items value accepts any FileTransferScreen. An exact count tells successive
		// screens of the file browser apart, because the browser keeps the same class.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				ChatView s = app.getCurrentScreen();
				return s instanceof FileTransferScreen && (items < 0 || s.getItemCount() == items);
			}
		}, 10000);
		return (FileTransferScreen) app.getCurrentScreen();
	}

	/** Waits for the dialog of that type, or for a message dialog with that text. */
	private static AlertScreen dialog(final int type, final String text) throws InterruptedException {
		// When text is given, only the message is compared and the type is ignored.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				ChatView s = app.getCurrentScreen();
				return s instanceof AlertScreen && (text != null ? text.equals(((AlertScreen) s).message)
						: AlertScreen.getMode((AlertScreen) s) == type);
			}
		}, 10000);
		return (AlertScreen) app.getCurrentScreen();
	}

	/** Moves the roster's cursor with DOWN keys onto the peer's row. */
	private static ChatScreen focusPeer() throws InterruptedException {
		app.showMainScreen();
		ChatScreen roster = app.getRosterScreen();
		RosterContact contact = app.findContact(peer.jid);
		// At most 30 DOWN presses, sent directly through the roster's onKeyDown, before giving up.
		for (int i = 0; i < 30 && roster.getSelectedContacts()[0] != contact; i++) {
			roster.onKeyDown(-2, javax.microedition.lcdui.Canvas.DOWN);
		}
		// The first match may be the group row (its entries): expanded, the contact's row follows.
		roster.onKeyDown(-4, javax.microedition.lcdui.Canvas.RIGHT);
		// After RIGHT expands the row, one DOWN lands on the contact if the earlier match was its
		// group row. If the cursor moved past the contact, UP brings it back.
		roster.onKeyDown(-2, javax.microedition.lcdui.Canvas.DOWN);
		if (roster.getSelectedContacts()[0] != contact) {
			roster.onKeyDown(-1, javax.microedition.lcdui.Canvas.UP);
		}
		// The contact must be selected and not as a group entry, so that commands act on this one
		// contact.
		if (roster.getSelectedContacts()[0] == contact && !roster.hasSelectedGroupEntries()) {
			return roster;
		}
		throw new AssertionError("the peer's row is not focused");
	}

	/** FIRE on the screen's n-th item. */
	private static void fire(ChatView s, int index) {
		// Selects by index and fires directly, without the key delay that Emulator.press adds.
		s.setSelectedIndex(index);
		s.onFire();
	}

	/** FIRE on the n-th link (CheckBox) of a details view. */
	private static void fireLink(ChatView s, int n) {
		// n counts CheckBoxes only, and the post-decrement makes it zero-based: n = 1 fires the
		// second link.
		for (int i = 0; i < s.getItemCount(); i++) {
			s.setSelectedIndex(i);
			if (s.getSelectedItem() instanceof CheckBox && n-- == 0) {
				s.onFire();
				return;
			}
		}
		throw new AssertionError("no link");
	}

	/**
	 * Matches a message whose x child carries the file name, waiting up to 15 s.
	 */
	private static XmppPeer.Node fileNotice(XmppPeer p, final String name) throws InterruptedException {
		return p.await(new XmppPeer.Match() {
			public boolean matches(XmppPeer.Node n) {
				return "message".equals(n.name) && n.child("x") != null && name.equals(n.child("x").attr("name"));
			}
		}, 15000);
	}

	/** The peer sends a file (or a voice message) to the user through the files service. */
	private static void upload(String name, byte[] data, boolean voice) throws Exception {
		// Protocol order: the file announcement addressed to ME, then open with block-size 4096,
		// data with seq counting up from 0, then close. Each step goes out through peer.request.
		String sid = TAG + "u" + (++uploads);
		String to = "<iq type='set' to='files.localhost' id='%s'>";
		// A voice message adds the type and a duration of 3000, which later tests expect to see
		// shown as 3.
		peer.request(to + "<file xmlns='urn:quabedor:files' id='" + sid + "' name='" + name + "' size='" + data.length
				+ (voice ? "' type='voicemessage' duration='3000'>" : "'>") + "<to jid='" + ME + "'/></file></iq>");
		peer.request(to + "<open xmlns='http://jabber.org/protocol/ibb' sid='" + sid + "' block-size='4096' mode='saf'/></iq>");
		// For 10000 bytes, off takes the values 0, 4096 and 8192 with seq 0, 1 and 2, and the last
		// block holds 1808 bytes.
		for (int off = 0, seq = 0; off < data.length; off += 4096, seq++) {
			byte[] block = java.util.Arrays.copyOfRange(data, off, Math.min(data.length, off + 4096));
			peer.request(to + "<data xmlns='http://jabber.org/protocol/ibb' sid='" + sid + "' seq='" + seq + "'>"
					+ Base64.getEncoder().encodeToString(block) + "</data></iq>");
		}
		peer.request(to + "<close xmlns='http://jabber.org/protocol/ibb' sid='" + sid + "'/></iq>");
	}

	private static byte[] bytes(int n, int salt) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// A deterministic pattern, (i * 7 + salt) cut to a byte, so that each salt gives
			// distinct contents to compare.
			b[i] = (byte) (i * 7 + salt);
		}
		return b;
	}

	// ---- J29: a file picked on the phone reaches the other user ----

	@Test
	public void aFilePickedOnThePhoneReachesTheOtherUserWhoListsAndDownloadsIt() throws Exception {
		byte[] data = bytes(9000, 1); // three blocks: 4096, 4096, 808
		FileOutputStream out = new FileOutputStream(new File(folder, "notes.bin"));
		out.write(data);
		out.close();
		ChatScreen roster = focusPeer();
		// Issues the command as if it were picked from the focused contact's menu.
		roster.onDialogChanged(new MenuCommand(76, "file"));
		fire(screen(1), 0); // the root card/
		fire(screen(2), 1); // "..", docs/
		fire(screen(2), 1); // "..", notes.bin
		FileTransferScreen send = screen(5); // name, size, hint, comment, hint
		Emulator.fill(send, "for you");
		send.onLeftSoftKey();
		// The upload must end in the sent dialog before the peer-side checks start.
		dialog(0, MainController.getText(Strings.FILE_SENT));

		XmppPeer.Node x = fileNotice(peer, "notes.bin").child("x");
		assertEquals(ME, x.attr("from"));
		XmppPeer.Node list = peer.request("<iq type='get' to='files.localhost' id='%s'><list xmlns='urn:quabedor:files' type='all'/></iq>").child("list");
		// The newest upload is expected to be the last item in the list.
		XmppPeer.Node item = list.children.get(list.children.size() - 1);
		assertEquals("notes.bin", item.attr("name"));
		assertEquals("9000", item.attr("size"));
		assertEquals("for you", item.attr("comment"));
		// The download: open with the size, data from seq 0, close, done; each answered.
		peer.send("<iq type='get' to='files.localhost' id='dl1'><download xmlns='urn:quabedor:files' name='notes.bin'/></iq>");
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		int seq = 0;
		while (true) {
			XmppPeer.Node push = peer.await(new XmppPeer.Match() {
				public boolean matches(XmppPeer.Node n) {
					return "set".equals(n.attr("type")) && "files.localhost".equals(n.attr("from"));
				}
			}, 10000);
			// Each push is acknowledged with its own id before it is examined, so the service goes
			// on sending.
			peer.send("<iq type='result' to='files.localhost' id='" + push.attr("id") + "'/>");
			XmppPeer.Node c = push.children.get(0);
			if (c.name.equals("open")) {
				assertEquals("9000", c.attr("size"));
			} else if (c.name.equals("data")) {
				// Chunks must arrive in order: 0, 1, 2 for 9000 bytes.
				assertEquals(String.valueOf(seq++), c.attr("seq"));
				got.write(Base64.getDecoder().decode(c.text.toString()));
			} else if (c.name.equals("done")) {
				break;
			}
		}
		assertArrayEquals(data, got.toByteArray());
	}

	/** My files (main menu 108) -> type "all" -> the list screen (state 20) once the list came. */
	private static FileTransferScreen openMyFiles() throws InterruptedException {
		app.showMainScreen();
		app.getRosterScreen().onDialogChanged(new MenuCommand(108, "files"));
		FileTransferScreen types = screen(-1);
		fire(types, 0); // the type list; its cursor is on "all"
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// The list screen must be a different instance from the type list and must already
				// hold the server's entries.
				return app.getCurrentScreen() instanceof FileTransferScreen && app.getCurrentScreen() != types
						&& app.getCurrentScreen().getItemCount() > 0; // the server's list has come
			}
		}, 10000);
		return screen(-1);
	}

	// ---- J33: files sent to the user: listed, forwarded, declined, deleted ----

	@Test
	public void aReceivedFileIsListedForwardedDeclinedAndDeleted() throws Exception {
		upload("a.txt", bytes(100, 2), false);
		upload("b.txt", bytes(200, 3), false);
		// Gives both notices time to reach the phone before the list is opened.
		Thread.sleep(500);
		// forward a.txt back to the peer (the recipients are the contacts group)
		FileTransferScreen list = openMyFiles();
		fire(list, 0);
		FileTransferScreen details = screen(-1);
		fireLink(details, 1); // Forward
		screen(1); // the recipients: the contacts group
		details.setSelectedIndex(0);
		// A visible popup takes every key, so it is closed before the cursor moves.
		if (app.getPopup() != null && app.getPopup().isVisible()) {
			details.onKeyDown(ChatView.rightKeyCode, 0); // the file notice's popup has the keys: close it
		}
		details.onKeyDown(-2, javax.microedition.lcdui.Canvas.DOWN); // onto the first contact
		details.onKeyDown(-5, javax.microedition.lcdui.Canvas.FIRE); // check it
		details.onLeftSoftKey();
		dialog(0, MainController.getText(Strings.FILE_SENT));
		assertEquals(ME, fileNotice(peer, "a.txt").child("x").attr("from"));
		// decline a.txt
		fire(openMyFiles(), 0);
		fireLink(screen(-1), 0);
		dialog(0, MainController.getText(Strings.FILE_DECLINED));
		// delete b.txt from the list: Delete, then OK in the confirmation
		openMyFiles().onLeftSoftKey();
		dialog(7, null).onLeftSoftKey();
		dialog(0, MainController.getText(Strings.FILE_DELETED));
		app.showMainScreen();
		// With both files gone, choosing "all" yields the nothing-to-show message instead of a
		// list.
		app.getRosterScreen().onDialogChanged(new MenuCommand(108, "files"));
		fire(screen(-1), 0);
		dialog(0, MainController.getText(ChatScreen.NOTHING_TO_SHOW, BoshSession.getMediaLabel("all")));
	}

	// ---- J33 voice messages: download in sequence, then the player's own answer ----

	@Test
	public void aVoiceMessageIsDownloadedWholeAndPlayingItEndsInTheProgramsMessage() throws Exception {
		// 10000 bytes arrive as 4096, 4096 and 1808.
		upload("v.amr", bytes(10000, 4), true); // three chunks
		Thread.sleep(500);
		fire(openMyFiles(), 0);
		FileTransferScreen voice = screen(-1);
		fireLink(voice, 0); // Download
		// The whole download completes; the playback failure is the MIDlet's own answer in the
		// emulator.
		dialog(0, MainController.getText(Strings.PLAYBACK_FAILED));
		// delete it from the details view: Delete, then OK
		app.goBack();
		// The details view's second link is Delete.
		fireLink(screen(-1), 1);
		dialog(7, null).onLeftSoftKey();
		dialog(0, MainController.getText(Strings.FILE_DELETED));
	}

	// ---- J31, J30: voice and photo commands in the emulator (no capture) ----

	@Test
	public void voiceAndPhotoCommandsEndInTheProgramsOwnMessage() throws Exception {
		app.showMainScreen();
		app.getRosterScreen().onDialogChanged(new MenuCommand(92, "voice"));
		// The voice command ends in the unavailable message without opening a screen.
		dialog(0, MainController.getText(RosterScreen.TXT_VOICE_UNAVAILABLE));
		app.showMainScreen();
		app.getRosterScreen().onDialogChanged(new MenuCommand(87, "photo"));
		dialog(7, null).onRightSoftKey(); // the first-time hint
		// no camera: the camera view holds only the program's "unavailable" line and no Capture key
		FileTransferScreen camera = screen(1);
		camera.setSelectedIndex(0);
		assertTrue(camera.getSelectedItem() instanceof WrappedTextItem);
		// No left soft key label, so no Capture action is offered.
		assertEquals(null, camera.leftText);
		camera.onRightSoftKey(); // Back
	}

	// ---- the download rules: the user's cancel, a chunk out of sequence, a file too big ----

	/** A push of the files service as the session hands it to the screen. */
	private static IqPacket push(String child, String attr, String value) {
		// Builds a set iq to ME from files.localhost, e.g. with id "fakeopen", which looks like
		// the service's pushes.
		IqPacket iq = Account.createIq("set", ME, "fake" + child);
		Account.setAttr(iq, "from", "files.localhost");
		XmlElement e = Account.addChild(iq, child, Account.IBB_NS);
		// Carries the current download's sid, so the screen treats the stanza as part of the
		// download in progress.
		Account.setAttr(e, "sid", Account.DOWNLOAD_ID);
		Account.setAttr(e, attr, value);
		if (child.equals("data")) {
			// Data pushes carry three bytes, base64-encoded.
			e.appendText(Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}));
		}
		return iq;
	}


	/**
	 * Starts the download and hands the screen the stanzas right after the open: holding the
	 * session's lock keeps its thread from answering the open, so the service sends no chunk yet.
	 */
	private static void injectDuringDownload(final FileTransferScreen voice, IqPacket... stanzas) throws InterruptedException {
		BoshSession session = MainController.getSession();
		// Holding the session's monitor keeps its thread from acknowledging the open, so no real
		// chunk arrives until this block ends.
		synchronized (session) {
			fireLink(voice, 0); // Download
			final Thread receiver = FileTransferScreen.getChunkReceiver(voice);
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					return receiver.isAlive(); // the open came (its ack waits for the lock)
				}
			}, 10000);
			try {
				for (IqPacket stanza : stanzas) {
					// Stanzas go straight to the screen on the test thread, in the order given.
					voice.handleStanza(stanza, 2);
				}
			} catch (IllegalThreadStateException e) {
				// a second open: the receiver thread of this download runs already
			}
		}
	}

	@Test
	public void theDownloadStopsOnCancelOnAChunkOutOfSequenceAndOnAFileTooBig() throws Exception {
		// 400000 bytes are 97 full 4096-byte chunks plus 2688 bytes, which makes 98.
		upload("big.amr", bytes(400000, 5), true); // 98 chunks
		Thread.sleep(500);
		fire(openMyFiles(), 0);
		final FileTransferScreen voice = screen(-1);
		// the user's cancel (right key of the download dialog): later chunks are ignored
		fireLink(voice, 0);
		dialog(67, null).onRightSoftKey();
		// Enough time for chunks still in flight; they must not move the screen away from the
		// details view.
		Thread.sleep(1500);
		assertTrue(app.getCurrentScreen() == voice);
		// A cancelled download leaves no expected size.
		assertEquals(0, FileTransferScreen.getExpectedSize(voice));
		// an announced size above half the free memory
		injectDuringDownload(voice, push("open", "size", String.valueOf(Runtime.getRuntime().maxMemory())));
		dialog(69, null);
		app.goBack();
		// a chunk whose seq does not follow the last one: the part before it is dropped, not played
		injectDuringDownload(voice, push("data", "seq", "0"), push("data", "seq", "9999"));
		dialog(68, null);
		app.goBack();
		// the service said no such file: error code 10 ends the download with the error text
		MainController.getSession().deleteFile("big.amr");
		Thread.sleep(500);
		fireLink(voice, 0);
		dialog(0, "No such file");
	}

	// ---- issue 27: notices kept for a user who is away, opened from History; the list after Decline ----

	/** In the inbox list: DOWN onto the row of that record kind, then FIRE; the details open. */
	private static FileTransferScreen openRow(int kind) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() instanceof ListScreen;
			}
		}, 10000);
		// Rows are read by reflection. There is one DOWN for every row before the first whose
		// pollingInterval equals kind, counted from the cursor's starting place on row 0.
		java.util.Vector rows = (java.util.Vector) Emulator.field(app.getCurrentScreen(), "entries");
		for (int i = 0; ((BoshSession) rows.elementAt(i)).pollingInterval != kind; i++) {
			Emulator.key(javax.microedition.lcdui.Canvas.DOWN);
		}
		Emulator.fire();
		return screen(-1);
	}

	@Test
	public void withTheUserAwayAFileAndAVoiceMessageAreNoticedAtLoginAndHandledFromHistory() throws Exception {
		// Signing out first means the uploads arrive while the user is away.
		Emulator.signOut(); // (a logout also empties the inbox)
		upload("away.txt", bytes(5000, 6), false);
		upload("away.amr", bytes(100, 7), true);
		app = Emulator.signIn(TAG, "secret1");
		// Both notices must be counted as unread at login, one of each kind, before History is
		// opened.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return BoshSession.getUnreadCount(6) == 1 && BoshSession.getUnreadCount(7) == 1;
			}
		}, 15000);
		app.showMainScreen();
		Emulator.leftSoft(); // the main menu
		Emulator.choose(MainController.getText(ChatScreen.MENU_MESSAGES)); // Messages
		// The History entry is matched by its command id, not by its label.
		Emulator.choose(Integer.valueOf(101)); // History
		openRow(6);
		ProfileTest.shows(MainController.getText(Strings.FILE_NAME_FORMAT, "away.txt"));
		// The test expects 5000 bytes to be shown with the size text 4.
		ProfileTest.shows(MainController.getText(Strings.FILE_SIZE_FORMAT, "4"));
		Emulator.fire(); // Decline, the first link
		dialog(0, MainController.getText(Strings.FILE_DECLINED));
		Emulator.leftSoft(); // OK: back to History
		openRow(7);
		// The duration of 3000 sent with the upload is expected to be shown as 3.
		ProfileTest.shows(MainController.getText(Strings.DURATION_FORMAT, "3"));
		Emulator.fire(); // Download: the whole file comes, and the emulator cannot play it
		dialog(0, MainController.getText(Strings.PLAYBACK_FAILED));
		Emulator.leftSoft();
		screen(-1);
		// After the playback message, the second link of the details view is Delete.
		Emulator.key(javax.microedition.lcdui.Canvas.DOWN); // Delete
		Emulator.fire();
		dialog(7, null);
		Emulator.leftSoft(); // Yes
		dialog(0, MainController.getText(Strings.FILE_DELETED));
		Emulator.leftSoft();
	}

	@Test
	public void withTwoFilesListedADeclinedOneLeavesTheList() throws Exception {
		upload("first.txt", bytes(100, 8), false);
		upload("second.txt", bytes(100, 9), false);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// The unread summary popup must appear before the main screen is shown, so that
				// rightSoft closes it and does not act on the roster.
				return app.getPopup() != null && app.getPopup().isVisible(); // the unread summary
			}
		}, 10000);
		app.showMainScreen();
		Emulator.rightSoft(); // Close it
		Emulator.leftSoft(); // the main menu
		Emulator.choose(MainController.getText(ChatScreen.MENU_MESSAGES)); // Messages
		Emulator.choose(Integer.valueOf(108)); // Files
		screen(-1);
		Emulator.fire(); // All files
		ProfileTest.shows("second.txt");
		// The cursor starts on the first row, which the test expects to be first.txt.
		Emulator.fire(); // first.txt
		ProfileTest.shows(MainController.getText(Strings.FILE_NAME_FORMAT, "first.txt"));
		Emulator.fire(); // Decline
		dialog(0, MainController.getText(Strings.FILE_DECLINED));
		Emulator.leftSoft(); // OK: back to the list
		ProfileTest.shows("second.txt");
		// After the decline, only second.txt may remain in the drawn list.
		assertTrue(!Emulator.screenText().contains("first.txt"));
		app.showMainScreen();
	}
}
