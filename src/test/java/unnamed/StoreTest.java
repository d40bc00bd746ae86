/*
 * Writes the MIDlet's record stores and reads them back by fresh loads, treating each load as a
 * restart. The first test signs in, out and in again to follow the saved login, the traffic
 * counters and the wipe when another user logs in. The second stores records in one inbox group,
 * then flags, updates and removes them by their kind. The third round-trips the cached roster,
 * rooms, statistics and settings. The tests share the emulated record stores, so each clears or
 * restores what it wrote.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Issue 7: the record stores (MIDP RMS in MicroEmulator). A "restart" is the store read back by a
 * fresh load, as the MIDlet does at start-up (MainController.startUp / startLogin).
 */
public class StoreTest {

	/**
	 * The clock makes the user name new each run: a time in milliseconds ending in 1234567 gives
	 * "tst34567".
	 */
	private static final String USER = "tst" + System.currentTimeMillis() % 100000;

	/**
	 * J1/J2 saved login: the login stores it (with the client id), logout keeps only the name, and
	 * logging in as another user than the stored one wipes the stored user's data.
	 */
	@Test
	public void savedLoginIsStoredAtLoginClearedAtLogoutAndAnotherUserWipesTheData() throws Exception {
		final MainController app0 = Emulator.signIn(USER, "secret1");
		MainController app = app0;
		XmppConnection saved = BoshSession.loadAccount();
		assertEquals(USER, saved.userName);
		assertEquals("secret1", saved.password);
		assertTrue(saved.savedLogin);
		assertNotNull("the client id is made at the first login", BoshSession.getClientId());
		// J47: the traffic statistics count what the session sends and receives
		final BoshSession statistics = app.getStatistics();
		// Logging in has already received data, so bytesReceived is above 0; a ping must then
		// raise bytesSent within 5 s.
		assertTrue(statistics.bytesReceived > 0);
		final long sent = statistics.bytesSent;
		app.getSession().sendPing();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return statistics.bytesSent > sent;
			}
		}, 5000);

		Emulator.signOut();
		saved = BoshSession.loadAccount();
		// After sign-out the name stays while the password is blanked and savedLogin is cleared,
		// so hasSavedAccount is still true.
		assertEquals(USER, saved.userName);
		assertEquals("", saved.password);
		assertFalse(saved.savedLogin);
		assertTrue(app.hasSavedAccount());

		// Storing another user as the saved account, plus an inbox record and a room, makes the
		// next sign-in as USER a change of user, which must wipe both.
		BoshSession.saveAccount(new XmppConnection("someoneelse", "pw", null, true));
		BoshSession.storeRecord(1, new BoshSession(0, "a@localhost", "A", null, false), "old user's message");
		BoshSession.saveRooms(new Contact[] { new Contact("oldroom") });
		app = Emulator.signIn(USER, "secret1"); // the login form this time
		assertEquals(USER, BoshSession.loadAccount().userName);
		assertNull("another user's inbox is wiped", BoshSession.loadRecords(1, false));
		assertNull("another user's rooms are wiped", BoshSession.loadRooms());
	}

	/** Inbox: one store per kind, read back oldest first, unread counted, flags set in place, deletes. */
	@Test
	public void inboxRecordsKeepTheirFieldsFlagsAndCounts() throws Exception {
		// Clears group 7 first, so the counts below start from zero.
		BoshSession.clearGroup(7);
		BoshSession first = new BoshSession(0, "v@localhost", "Vera", "2026-12-14T20:11:19.000Z", false, 3);
		first.messageId = "srv1";
		first.country = "file9";
		first.timestamp = 1234L;
		BoshSession.storeRecord(7, first, null);
		BoshSession second = new BoshSession(0, "w@localhost", "Wim", null, false);
		BoshSession.storeRecord(7, second, "hello");
		// storeRecord set the record's pollingInterval to the group, 7, and gave the later record
		// a larger kind, the key that the calls below take.
		assertEquals(7, first.pollingInterval);
		assertTrue(second.kind > first.kind);

		Vector all = BoshSession.loadRecords(7, false);
		assertEquals(2, all.size());
		BoshSession back = (BoshSession) all.elementAt(0);
		assertEquals(first.kind, back.kind);
		// The address and name given to the constructor come back in birthMonth and gender.
		assertEquals("v@localhost", back.birthMonth);
		assertEquals("Vera", back.gender);
		assertEquals(first.region, back.region);
		assertEquals(first.address, back.address);
		assertEquals("srv1", back.messageId);
		assertEquals("file9", back.country);
		assertEquals(3, back.priority);
		assertEquals(1234L, back.timestamp);
		// A record stored with null text reads back as null text.
		assertNull(BoshSession.getRecordText(7, first.kind));
		assertEquals("hello", BoshSession.getRecordText(7, second.kind));
		assertEquals(2, BoshSession.getUnreadCount(7));
		MainController app = Emulator.start();
		app.updateCounters();
		// updateCounters puts group 7's two unread records into counters[6].
		assertEquals("the voicemail counter", 2, MainController.counters[6]);

		// Marking the second record leaves one unread, and loadRecords(7, true) then lists only
		// the first.
		BoshSession.setFlag(7, second.kind, true);
		assertEquals(1, BoshSession.countUnread(7));
		assertEquals(first.kind, ((BoshSession) BoshSession.loadRecords(7, true).elementAt(0)).kind);
		// The record is found by the "file9" kept in country; after it is marked, nothing is
		// unread and the unread-only load returns null.
		BoshSession.setMessageState(7, "file9", true); // by the file id kept in country
		assertEquals(0, BoshSession.getUnreadCount(7));
		assertNull(BoshSession.loadRecords(7, true));

		// After the call with 2, priority 3 reads back as 5, authenticated is false and messageId
		// is kept.
		BoshSession.updateRecord(7, first.kind, false, 2, false);
		back = (BoshSession) BoshSession.loadRecords(7, false).elementAt(0);
		assertEquals(5, back.priority);
		assertFalse(back.authenticated);
		assertEquals("srv1", back.messageId);

		BoshSession.removeEntry(7, first.kind);
		all = BoshSession.loadRecords(7, false);
		assertEquals(1, all.size());
		assertEquals("hello", BoshSession.getRecordText(7, ((BoshSession) all.elementAt(0)).kind));
		// getStoreName returns null for kind 5, which has no inbox store.
		assertNull("kind 5 (requests) has no inbox store", BoshSession.getStoreName(5));
		BoshSession.clearGroup(7);
		assertNull(BoshSession.loadRecords(7, false));
		assertEquals(0, BoshSession.getUnreadCount(7));
	}

	/** The cached roster, visited rooms, statistics and settings read back as written; empty deletes. */
	@Test
	public void cachesReadBackByAFreshLoad() throws Exception {
		Emulator.start();
		RosterContact[] roster = { new RosterContact("ann@localhost", "Ann", "both", null, 0, new String[] { "Work", "Friends" }),
				new RosterContact("bob@localhost", null, "to", "subscribe", 0, null) };
		assertTrue(BoshSession.saveRoster(roster));
		RosterContact[] cached = BoshSession.loadRoster();
		assertEquals(2, cached.length);
		assertEquals("ann@localhost", cached[0].jid);
		assertEquals("Ann", cached[0].getAlias());
		assertEquals(roster[0].subscription, cached[0].subscription);
		assertArrayEquals(new String[] { "Work", "Friends" }, cached[0].groups);
		assertEquals(roster[1].subscription, cached[1].subscription);
		assertEquals(roster[1].pendingSubscription, cached[1].pendingSubscription);
		// Saving a null roster deletes the cached one, so the load then returns null.
		assertTrue(BoshSession.saveRoster((RosterContact[]) null));
		assertNull(BoshSession.loadRoster());

		// Most recent first in, oldest first out (RecentList.setAll reverses).
		BoshSession.saveRooms(new Contact[] { new Contact("newest"), new Contact("older") });
		Contact[] rooms = BoshSession.loadRooms();
		assertEquals("older", rooms[0].id);
		assertEquals("newest", rooms[1].id);
		BoshSession.saveRooms(null);
		assertNull(BoshSession.loadRooms());

		BoshSession statistics = new BoshSession(false, false, false, false);
		// 5,000,000,000 is beyond the int range, so reading it back shows bytesSent is stored as a
		// long.
		statistics.bytesSent = 5000000000L;
		statistics.bytesReceived = 77;
		statistics.timestamp = 99;
		BoshSession.saveStatistics(statistics);
		BoshSession counted = BoshSession.loadStatistics();
		assertEquals(5000000000L, counted.bytesSent);
		assertEquals(77, counted.bytesReceived);
		assertEquals(99, counted.timestamp);

		// the settings record: every kept field, texts may be null; another format reads as none
		MainController settings = BoshSession.loadSettings();
		if (settings == null) {
			// With no settings record yet, a new MainController supplies the fields.
			settings = new MainController();
		}
		// Fields are flipped or set away from what they held, so a field the record drops would
		// show; countryName null checks that a null text survives.
		settings.autoLogin = !settings.autoLogin;
		settings.resourceSelectionEnabled = true;
		settings.maxRecipients = 17;
		settings.startupMode = 2;
		settings.alertVolume = 30;
		settings.countryName = null;
		settings.countryCode = "Acc";
		settings.rosterVersion = "v42";
		assertTrue(BoshSession.saveSettings(settings));
		MainController restarted = BoshSession.loadSettings();
		assertEquals(settings.autoLogin, restarted.autoLogin);
		assertTrue(restarted.resourceSelectionEnabled);
		assertEquals(settings.hideRooms, restarted.hideRooms);
		assertEquals(17, restarted.maxRecipients);
		assertEquals(2, restarted.startupMode);
		assertEquals(30, restarted.alertVolume);
		assertEquals(settings.textSize, restarted.textSize);
		assertNull(restarted.countryName);
		assertEquals("Acc", restarted.countryCode);
		assertEquals("v42", restarted.rosterVersion);
		assertEquals(settings.platform, restarted.platform);
		// Writes the app's live settings back, so later tests do not load the values set here.
		assertTrue(BoshSession.saveSettings(MainController.getSettings()));
	}
}
