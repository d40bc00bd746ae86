/*
 * Central controller of the client. It keeps the shared screen, roster and connection state in
 * static fields, passes canvas paints and key presses to the current screen, and turns the
 * session's replies, presences and messages into roster changes, notices and screen changes. Each
 * screen is built, rebuilt, stored as nextScreen and shown through setCurrentScreen, which records
 * where Back leads; goBack and closeScreen return along that path, and one dialog at a time sits
 * on top. A login runs startUp, startLogin, login and session.connect; handleStanza then steps
 * through authentication, the roster (or its stored copy when the version matches) and the service
 * info before the contact list or the setup wizard appears. Localized strings come from getText,
 * which reads blocks of ids from resource files and caches what it finds, and persisted settings
 * are a second MainController object (settings) that showSettings copies and applySettings
 * compares.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

/**
 * Two kinds of instance exist. One is the controller built by the Quabedor constructor, which sets
 * instance and drives the UI. The others are settings objects, built by the other constructors or
 * loaded from storage, of which only the persisted fields matter. Several public fields are read
 * on both kinds for different purposes, so check whether a method touches settings.x or this.x
 * before changing one.
 */
public class MainController
  implements NetworkListener, StanzaListener, ContactListener, Listener, Callback
{
  /**
   * Set by notifyChat when a chat message arrives while the chat screen is neither shown nor next.
   * updateCounters copies it into slot 4 of counters, and showing the chat screen clears it.
   */
  private static boolean hasUnreadChats;
  /**
   * Resolved getText entries, keyed by the id as a decimal string. Only values found in a file are
   * stored, through putBounded.
   */
  private static BoundedHashtable textCache = new BoundedHashtable();
  /**
   * Occupant names parsed from the room-info reply that comes before a join; onOwnRoomPresence
   * lists them in the join notice.
   */
  private static String[] roomMembers;
  /**
   * The room being joined or created. handleStanza joins it when its info arrives, and onPresence
   * uses its id in room notices and error handling.
   */
  private static Contact currentRoom;
  /**
   * The account in use. Its userName and the session domain form the JIDs built by getFullJid and
   * getBareJid, and login, reconnect and registration send its credentials.
   */
  private static XmppConnection account;
  /**
   * The controller built by the Quabedor constructor; static code and dialog callbacks reach it
   * through this field.
   */
  private static MainController instance;
  /**
   * Service state. The service-info reply fills active and detail, and the service-type reply
   * fills kind; an active service adds extraFeature to features.
   */
  private static BoshSession serviceInfo;
  /**
   * Roster contacts stored under contact.jid. findContact looks them up by the lowercased bare
   * JID, so an entry is found only when its jid was stored in that form.
   */
  private static Hashtable contacts;
  private static SplashScreen splashScreen;
  /**
   * The composer. Each showComposer and openComposer builds a new one, and activateComposer shows
   * it.
   */
  private static FileTransferScreen messageScreen;
  /**
   * The room-join screen. A room that needs a password reuses it, or builds a new one in mode 8
   * when it is gone.
   */
  private static ChatRoomScreen roomJoinScreen;
  /**
   * The contact screen last built by a showContactScreen overload; returnToContactScreen and the
   * languages reply go back to it.
   */
  private static AccountFormScreen contactScreen;
  /**
   * The chat screen with one tab per open conversation. The first openChat creates it, and
   * closeAllChats and clearCache drop it.
   */
  private static RosterScreen chatScreen;
  /**
   * The native text box that showTextForm puts on the display in place of the canvas.
   */
  private static TextInputBox textForm;
  private static AccountSelectScreen chooserScreen;
  /**
   * The contact list. showRoster creates it, logout and clearCache drop it, and most handlers
   * check it for null before refreshing it.
   */
  private static ChatScreen rosterScreen;
  /**
   * The login or registration form. showLogin and showLoginMessage build it; showing a splash, the
   * main screen or an info page drops it.
   */
  private static RegisterForm loginScreen;
  /**
   * The screen goBack returns to. Each show method sets it to the screen it opens, while dialogs
   * leave it alone, so closing a dialog lands on the screen beneath.
   */
  private static ChatView nextScreen;
  /**
   * Carries an unfinished line from one 256-byte chunk to the next while getText reads a resource
   * file; set to null after each lookup.
   */
  private static StringBuffer lineBuffer;
  /**
   * Counts of sent and received bytes, loaded by getStatistics; addBytesSent and addBytesReceived
   * expect it already loaded.
   */
  private static BoshSession statistics;
  /**
   * The server connection, built in the Quabedor constructor. Most requests below are preceded by
   * a setListener call.
   */
  private static BoshSession session;
  /**
   * The XmppConnection instance that tracks avatar transfers: offers, blocks, completed icons and
   * hash checks.
   */
  private static XmppConnection transferManager;
  /**
   * Pending authorization requests, oldest first. It is created when the first request arrives,
   * and every change synchronizes on the vector itself.
   */
  private static Vector authRequests;
  /**
   * The persisted settings object, loaded once by loadSettings; changes reach storage only through
   * BoshSession.saveSettings.
   */
  private static MainController settings;
  /**
   * The screen that is painted and receives keys; while splashScreen is set, paint draws the
   * splash instead.
   */
  private static ChatView currentScreen;
  /**
   * Runs contact actions: startAction hands it a contact and a mode, then starts it.
   */
  private static BoshSession contactActions;
  /**
   * Roster groups in a fixed order: the phone group (when shown), the room list (when shown), the
   * user's groups, and the default group last. getFirstContactGroupIndex skips the first two
   * kinds.
   */
  private static Vector groups;
  /**
   * Copy of settings taken when the settings screen opens. applySettings compares against it and
   * then clears it.
   */
  private static MainController previousSettings;
  /**
   * Transport names taken from roster items without an "@": the part before the first dot.
   */
  private static Vector transports;
  private static ChatView ui;
  /**
   * Upper bound of queued upload blocks, 15 from the static block, checked by enqueueBlock.
   */
  private static int maxQueueSize;
  /**
   * Roster version from the last version reply; buildRoster saves it with a freshly fetched
   * roster.
   */
  private static String receivedRosterVersion;
  /**
   * Password for the next room join. handleStanza sends it with the join and then clears it.
   */
  private static String roomPassword;
  /** The last room join sent a password: a refusal then means a wrong password. */
  private static boolean roomPasswordSent;
  /**
   * The account is being registered. reconnect then registers again instead of logging in, and an
   * accepted login clears the flag.
   */
  private static boolean registering;
  /**
   * Name of a room being created. While it is set, room replies are read as answers to the
   * creation: the room already exists, was created, or must be configured.
   */
  private static String newRoomName;
  /**
   * Whether the current login shows progress. login decides it, and the roster and service replies
   * read it.
   */
  private static boolean showLoginProgress;
  private static boolean loggedIn;
  private static boolean utf8Supported;
  /**
   * The roster in memory cannot be reused. While it is set, onLoggedIn fetches a new roster;
   * buildRoster clears it.
   */
  private static boolean rosterInvalid;
  /**
   * One-shot flag: logout sets it, so the next login shows progress whatever its caller asks.
   */
  private static boolean forceLoginProgress;
  /**
   * The coming login is the account's first. The service-info reply then starts the setup wizard
   * instead of showing the contact list.
   */
  private static boolean firstLogin;
  /**
   * endSession sets it when quitting; onDisconnected then exits the application instead of logging
   * in again.
   */
  private static boolean quitAfterLogout;
  /**
   * Whether a connection dropped with an error may log in again by itself (onDisconnected). login
   * sets it; resetState and disconnect clear it.
   */
  private static boolean disconnectHandled;
  /**
   * One-shot flag: the next room presence updates currentRoom's role and affiliation instead of
   * those of the open chat.
   */
  private static boolean useCurrentRoom;
  /**
   * Unread counts in seven slots, filled by updateCounters: 0 inbox messages, 1 notifications, 2
   * calls, 3 authorization requests, 4 the unread-chat flag as 0 or 1, 5 offline files, 6
   * voicemails.
   */
  public static int[] counters;
  /**
   * Key code of the left soft key. It is -6 unless parseSoftKeys reads another from the device
   * settings, and 0 once it clashes with a direction key.
   */
  public static int softKeyLeftCode = -6;
  /**
   * The single dialog. Each showDialog disposes the previous one before building its own, and
   * goBack disposes and clears it.
   */
  public static AlertScreen dialog;
  public static int softKeyRightCode = -7;
  public static int notificationSlot;
  public static String features;
  /**
   * The reconnecting state set by setReconnecting; while it is on, the blink timer keeps running.
   */
  public static boolean reconnecting;
  public static boolean blinkOn;
  public static boolean loginCompleted;
  /**
   * Contacts picked for a composer. When set, showComposer uses them with composer mode 1 instead
   * of the contact list's selection.
   */
  private Object[] selectedContacts;
  private Display display;
  private GameCanvas canvas;
  private RosterContact selectedContact;
  private AccountForm profileScreen;
  private BoshSession config;
  private Quabedor midlet;
  /**
   * Rings left for the running call alert: playNotification sets 10, and decrementCallAlerts
   * counts down.
   */
  private short callAlertCount;
  /**
   * Timer that repeats the call alert every 4000 ms; stopCallAlert cancels it.
   */
  private Timer callAlertTimer;
  /**
   * Timer for the PingTask that each roster build schedules; created once and then reused.
   */
  private Timer pingTimer;
  private RosterContact[] queueRecipients;
  /**
   * Blocks waiting for the upload sender. The vector is also the lock held by enqueueBlock,
   * wakeQueue and stopUpload.
   */
  private Vector uploadQueue;
  private MessageSender uploadSender;
  /**
   * The popup drawn over the screen; there is at most one, and showPopup does not replace a
   * persistent one.
   */
  private Popup popup;
  /**
   * Timer running TickTask while unread items or the reconnecting state call for blinking.
   */
  private Timer blinkTimer;
  /**
   * Chat screen to return to after the inbox was opened from its popup; returnToPreviousChat uses
   * it up.
   */
  private RosterScreen previousChatScreen;
  /**
   * Profile screen that a failed profile lookup from search returns to, through dialog 49.
   */
  private AccountForm previousProfileScreen;
  private long lastSendTime;
  /**
   * Message held back by showMessage while a dialog that may not be replaced is shown;
   * showDeferredAlert shows it later.
   */
  private AlertScreen deferredAlert;
  private RosterContact[] voiceRecipients;
  /**
   * The running recorder. onDialogCancel finishes or cancels it, and showMainScreen drops it.
   */
  private BoshSession recorder;
  private long lastReceiveTime;
  /**
   * Screen shown before the authorization-request screens; it comes back when the last request is
   * handled.
   */
  private ChatView screenBeforeRequest;
  /**
   * Service JIDs from the services reply, checked by hasService.
   */
  private Vector services;
  /**
   * Lowercased names of rooms this client asked to join; each roster build starts it empty.
   */
  private Vector joinedRooms;
  private String selectedPath;
  private String audioExtension;
  private String audioMimeType;
  /**
   * AMR playback is available, as checked in the Quabedor constructor; startTransfer requires it
   * for voice messages.
   */
  public boolean amrSupported;
  /**
   * On settings, the result of the voice test. On the controller, set by the inbox popup so that
   * showMainScreen returns to the saved chat.
   */
  public boolean voiceTestPassed;
  /**
   * On settings, whether rooms are offered, from the server's features. On the controller,
   * reconnect clears it and logout sets it; onDisconnected shows the reconnecting state only while
   * it is false.
   */
  public boolean roomsEnabled;
  /**
   * On settings, the room list is left out of the roster. On the controller, closing the
   * reconnecting popup sets it, so setReconnecting does not show that popup again.
   */
  public boolean hideRooms;
  /**
   * The device can record audio (ChatView.canRecord); without it checkVoice reports voice as
   * unavailable.
   */
  public boolean recordingSupported;
  /**
   * On settings, whether avatars are fetched. On the controller, set while a composer waits behind
   * the first-camera question, dialog 7.
   */
  public boolean loadAvatars;
  /**
   * Cleared by logout; setSessionState sets it together with loginCompleted.
   */
  public boolean sessionReady;
  /**
   * On the controller, set by logout, release and disconnect so that a disconnect does not log in
   * again. On settings, set once a roster and its version were saved, after which logins ask for
   * the version first.
   */
  public boolean loggedOut;
  public boolean avatarsActive;
  public boolean resumeOnStart;
  public long timestamp;
  /**
   * Contact whose unavailability closes a waiting dialog with a notice (onPresence); empty when
   * none.
   */
  public String awaitedJid;
  public boolean connectionModeChosen;
  /**
   * Status message to put on the account once the profile update succeeds; null after it was
   * applied. pendingPhotoHash works the same way.
   */
  public String pendingStatusMessage;
  public int chatVolume;
  public String pendingPhotoHash;
  public boolean ignoreNextRoomPresence;
  public int textSize;
  public String versionInfo;
  /**
   * Kind of file list startTransfer asks for; "voicemessage" requires AMR.
   */
  public String transferKind;
  /**
   * Id of the current upload; stopUpload sets "0".
   */
  public String queueId;
  /**
   * On settings, the vibration length for alerts in ms. On the controller, the upload block
   * counter read and raised by getQueueCounter and incrementQueueCounter and reset by stopUpload.
   */
  public int alertVibration;
  /**
   * On settings, the setup wizard has finished. showComposer reads it on the controller to choose
   * the composer form.
   */
  public boolean setupDone;
  /**
   * On settings, the version of the saved roster. On the controller, the upgrade URL from the
   * version reply, which dialog 14 opens.
   */
  public String rosterVersion;
  /**
   * On settings, the vibration length for chat messages in ms. On the controller, the recording
   * state: 59 while a message is recorded, 63 during the voice test, and -1 at start.
   */
  public int chatVibration;
  public boolean numericKeys;
  public int alertVolume;
  public int callVibration;
  /**
   * A change of text size or style lays out the chat and contact screens again in applySettings.
   */
  public int textStyle;
  /**
   * On settings, the phone group is left out of the roster; applySettings adds or removes it when
   * this changes.
   */
  public boolean hidePhonebook;
  public int callVolume;
  /**
   * Connection choice: startUp passes 1 and 2 to the session, and 3 asks at each login unless
   * startupMode holds an answer.
   */
  public int connectionMode;
  /**
   * The microedition.platform system property.
   */
  public String platform;
  /**
   * The setup wizard after a first login. Chats are not brought to the front, alerts and the
   * unread summary stay silent, and returning to the contact list ends it.
   */
  public boolean wizardMode;
  /**
   * On the controller, a voice-test recording is running, so recording results and failures go to
   * the test. On settings, the first-camera question was asked.
   */
  public boolean voiceTesting;
  /**
   * On settings, the voice test was done. On the controller, the resend flag from checkVoice,
   * which makes a passed test open contact screen mode 19.
   */
  public boolean voiceChecked;

  /**
   * Runs once: allows 15 queued upload blocks and zeroes all seven unread slots.
   */
  static
  {
    maxQueueSize = 15;
    counters = new int[] { 0, 0, 0, 0, 0, 0, 0 };
    notificationSlot = -1;
  }

  /**
   * Looks up a localized string by numeric id. Ids fall into blocks of 500, and each block is read
   * from its own resource file: 1–500 from application.txt, 501–1000 from title.txt, and so on up
   * to 16000. Ids above 16000 fall back to title.txt, and ids below 1 return null. A key with no
   * matching line, or a failed read, returns an empty string and is not cached, so the file is
   * read again on the next call. One thread at a time: the files are read through the one shared
   * lineBuffer.
   */
  public static synchronized String getText(int id)
  {
    String text = null;
    String found = null;
    if (id >= 1)
    {
      String key = String.valueOf(id);
      // A cached id skips the file and only goes through toUtf8.
      if (!textCache.containsKey(key))
      {
        String fileName = "/title.txt";
        // A fresh buffer for each lookup; because the buffer is a shared field, the method is
        // synchronized.
        lineBuffer = new StringBuffer(256);
        // Each block of 500 ids maps to one file. For example, id 1203 lies in 1001–1500, so it is
        // read from /command.txt and the key is "1203".
        if (id >= 1 && id <= 500)
        {
          fileName = "/application.txt";
        }
        else if (id > 500 && id <= 1000)
        {
          fileName = "/title.txt";
        }
        else if (id > 1000 && id <= 1500)
        {
          fileName = "/command.txt";
        }
        else if (id > 1500 && id <= 2000)
        {
          fileName = "/text_authorization.txt";
        }
        else if (id > 2000 && id <= 2500)
        {
          fileName = "/text_quabedor.txt";
        }
        else if (id > 2500 && id <= 3000)
        {
          fileName = "/text_chatfield.txt";
        }
        else if (id > 3000 && id <= 3500)
        {
          fileName = "/text_chat.txt";
        }
        else if (id > 3500 && id <= 4000)
        {
          fileName = "/text_chatrooms.txt";
        }
        else if (id > 4000 && id <= 4500)
        {
          fileName = "/text_menu.txt";
        }
        else if (id > 4500 && id <= 5000)
        {
          fileName = "/text_serverconnection.txt";
        }
        else if (id > 5000 && id <= 5500)
        {
          fileName = "/text_settings.txt";
        }
        else if (id > 5500 && id <= 6000)
        {
          fileName = "/text_contact.txt";
        }
        else if (id > 6000 && id <= 6500)
        {
          fileName = "/text_info.txt";
        }
        else if (id > 6500 && id <= 7000)
        {
          fileName = "/text_sendmessage.txt";
        }
        else if (id > 7000 && id <= 7500)
        {
          fileName = "/text_buzz.txt";
        }
        else if (id > 7500 && id <= 8000)
        {
          fileName = "/text_template.txt";
        }
        else if (id > 8000 && id <= 8500)
        {
          fileName = "/text_templatelist.txt";
        }
        else if (id > 8500 && id <= 9000)
        {
          fileName = "/text_messagelist.txt";
        }
        else if (id > 9000 && id <= 9500)
        {
          fileName = "/text_message.txt";
        }
        else if (id > 9500 && id <= 10000)
        {
          fileName = "/text_error.txt";
        }
        else if (id > 10000 && id <= 10500)
        {
          fileName = "/text_groups.txt";
        }
        else if (id > 10500 && id <= 11000)
        {
          fileName = "/text_testconnection.txt";
        }
        else if (id > 11000 && id <= 11500)
        {
          fileName = "/text_profile.txt";
        }
        else if (id > 11500 && id <= 12000)
        {
          fileName = "/text_searchcontacts.txt";
        }
        else if (id > 12000 && id <= 12500)
        {
          fileName = "/text_phonelist.txt";
        }
        else if (id > 12500 && id <= 13000)
        {
          fileName = "/text_file.txt";
        }
        else if (id > 13000 && id <= 13500)
        {
          fileName = "/text_voicemail.txt";
        }
        else if (id > 13500 && id <= 14000)
        {
          fileName = "/text_testaudio.txt";
        }
        else if (id > 14000 && id <= 14500)
        {
          fileName = "/text_popupnotification.txt";
        }
        else if (id > 14500 && id <= 15000)
        {
          fileName = "/text_popupdisconnection.txt";
        }
        else if (id > 15000 && id <= 15500)
        {
          fileName = "/month.txt";
        }
        else if (id > 15500 && id <= 16000)
        {
          fileName = "/emoticon.txt";
        }
        try
        {
          text = null;
          // A missing resource or a read error lands in the empty catch below, so the id returns
          // "" and is not cached.
          InputStream stream = Quabedor.openResource(fileName);
          boolean done = false;
          byte[] chunk = new byte[256];
          while (true)
          {
            text = found;
            // Reads up to 256 bytes; -1 marks the end of the file.
            int read = stream.read(chunk, 0, 256);
            if (read == -1)
            {
              break;
            }
            int lineEnd = -1;
            int lineStart = 0;
            found = null;
            // Bytes are decoded one char a byte here (ISO-8859-1), so the chunk's length in chars
            // is its byte count. toUtf8 later turns them back into bytes and reads those as UTF-8.
            String part = new String(chunk, 0, read, "ISO-8859-1");
            // each line has the form key=value
            do
            {
              // Finds the next newline after the previous one. When none is left, the rest of the
              // chunk is an unfinished line.
              lineEnd = part.indexOf("\n", lineEnd + 1);
              if (lineEnd == -1)
              {
                break;
              }
              // Completes the line with what the buffer carried over from earlier chunks, then
              // tests it as key=value.
              lineBuffer.append(part.substring(lineStart, lineEnd));
              lineStart = lineEnd + 1;
              found = parseEntry(key, lineBuffer.toString());
              lineBuffer = null;
              lineBuffer = new StringBuffer(256);
            }
            while (found == null);
            // The tail after the last newline is kept for the next chunk; after a match it is
            // dropped together with the buffer.
            lineBuffer.append(part.substring(lineStart, read));
            if (found != null)
            {
              text = found;
              done = true;
              break;
            }
          }
          String value;
          // When no complete line matched, the file's last line, which has no newline after it, is
          // tested as well.
          if (!done)
          {
            String rest = lineBuffer.toString();
            if (rest.length() <= 0)
            {
              value = text;
            }
            else
            {
              value = parseEntry(key, rest);
            }
          }
          else
          {
            value = text;
          }
          text = value;
          stream.close();
          if (value != null)
          {
            try
            {
              // Files with CRLF line ends leave a carriage return at the end of the value; it is
              // cut off.
              if (value.charAt(value.length() - 1) == '\r')
              {
                text = value.substring(0, value.length() - 1);
              }
              value = text;
              // The two characters backslash and n inside a value become a real line break, so one
              // entry can span several lines on screen.
              text = replaceAll(text, "\\n", "\n");
            }
            catch (Exception e)
            {
              // An empty value makes charAt(-1) throw; the value is then kept as it is.
              text = value;
            }
            // Only values that were found are stored in the cache.
            textCache.putBounded(key, text);
          }
        }
        catch (Exception e)
        {
        }
        // The buffer is released after every uncached lookup.
        lineBuffer = null;
        if (text != null)
        {
          return toUtf8(text);
        }
        return "";
      }
      // A cache hit is converted again on each call, because the cache holds the raw characters
      // from the file.
      return toUtf8((String) textCache.get(key));
    }
    return null;
  }

  /**
   * Merges the stored records of kinds 1, 3, 4, 6 and 7 with the pending authorization requests
   * turned into records, and returns them all sorted by date.
   */
  public Vector getAllRecords()
  {
    Vector messages = BoshSession.loadRecords(1, false);
    Vector notifications = BoshSession.loadRecords(3, false);
    Vector calls = BoshSession.loadRecords(4, false);
    Vector offlineMessages = BoshSession.loadRecords(6, false);
    Vector voicemails = BoshSession.loadRecords(7, false);
    Vector requests = BoshSession.toRequestRecords(authRequests);
    Vector all = new Vector();
    BoshSession.addAll(messages, all);
    BoshSession.addAll(notifications, all);
    BoshSession.addAll(calls, all);
    BoshSession.addAll(offlineMessages, all);
    BoshSession.addAll(voicemails, all);
    BoshSession.addAll(requests, all);
    return BoshSession.sortByDate(all);
  }

  /**
   * Shorthand for a dialog without contact or text.
   */
  public void showDialog(int type, Callback callback)
  {
    showDialog(type, null, null, callback);
  }

  public void showContactScreen(int mode, RosterContact contact)
  {
    showContactScreen(mode, contact, false);
  }

  public void showProfile(int mode, Object data, boolean wizard, boolean hasMore)
  {
    showProfile(mode, data, wizard, hasMore, 0, 0, 0);
  }

  /**
   * Opens the composer on an existing record; the previous composer is discarded first.
   */
  public void openComposer(int mode, BoshSession record, int index)
  {
    messageScreen = null;
    messageScreen = new FileTransferScreen(mode, record, index);
    activateComposer();
  }

  /**
   * Composer for a list of recipients; single chooses the one-recipient form, as mode 3 does in
   * showComposer(int, Vector).
   */
  private void showComposer(int mode, Vector recipients, boolean single)
  {
    messageScreen = null;
    messageScreen = new FileTransferScreen(mode, recipients, single);
    activateComposer();
  }

  public void showComposer(int mode, BoshSession record)
  {
    messageScreen = null;
    messageScreen = new FileTransferScreen(mode, record);
    activateComposer();
  }

  /**
   * Snapshot, phonebook and connection callbacks have no work to do on the controller.
   */
  public void onSnapshot(byte[] data)
  {
  }

  public void onPhonebookRead(XmppConnection[] accounts)
  {
  }

  public void onConnectionChanged(boolean state)
  {
  }

  /**
   * Sum of all seven unread slots, the unread-chat flag included; stopBlinkTimerIfIdle keeps
   * blinking while it is at least 1.
   */
  public static int getUnreadTotal()
  {
    return counters[0] + counters[1] + counters[2] + counters[3] + counters[4] + counters[5] + counters[6];
  }

  /**
   * The same sum without slot 4, the unread-chat flag.
   */
  public static int getUnreadWithoutChats()
  {
    return counters[0] + counters[1] + counters[2] + counters[3] + counters[5] + counters[6];
  }

  /**
   * currentScreen must be set; before the first screen is shown this throws NullPointerException.
   */
  public static int getCurrentScreenId()
  {
    return currentScreen.getId();
  }

  public int getScreenHeight()
  {
    return canvas.getScreenHeight();
  }

  public int getScreenWidth()
  {
    return canvas.getScreenWidth();
  }

  public long getLastSendTime()
  {
    return lastSendTime;
  }

  public long getLastReceiveTime()
  {
    return lastReceiveTime;
  }

  /**
   * user@domain/resource from the account name, the session domain and BoshSession.resource; for
   * user u, domain d and resource r it gives u@d/r. Needs account and session.
   */
  public String getFullJid()
  {
    return new StringBuffer().append(account.userName).append("@").append(session.getDomain()).append("/").append(BoshSession.resource).toString();
  }

  /**
   * u@d in the same example, without the resource.
   */
  public String getBareJid()
  {
    return new StringBuffer().append(account.userName).append("@").append(session.getDomain()).toString();
  }

  /**
   * Pushes the values of the given controller's stored configuration into the session.
   */
  public static void applyConfig(MainController controller)
  {
    int[] values = controller.getConfig().getValues();
    session.applyValues(values);
  }

  /**
   * After memory ran out: collects garbage, lets the session free what it holds, and shows memory
   * dialog 33 with the controller as callback.
   */
  public static void onOutOfMemory()
  {
    System.gc();
    instance.releaseMemory();
    instance.showDialog(33, null, getText(RosterScreen.TXT_MEMORY_TITLE), getText(RosterScreen.TXT_MEMORY_TEXT), instance, null);
  }

  /**
   * Ends a voice test the user cancelled: back to the contact list, with a notice.
   */
  public void cancelVoiceTest()
  {
    voiceTesting = false;
    showMainScreen();
    showMessage(getText(RosterScreen.TXT_VOICE_TEST_CANCELLED), false, false);
  }

  /**
   * Popup 3 asks whether to share the location; its cancel resets the MapScreen held in nextScreen
   * (handlePopupCancel).
   */
  public void showShareLocationPopup()
  {
    showPopup(Popup.create(3, getText(RosterScreen.TXT_SHARE_LOCATION_QUESTION), this, currentScreen, getText(RosterScreen.TXT_CONFIRM_YES), null, getText(RosterScreen.TXT_CONFIRM_NO), null));
  }

  /**
   * Runs a new BoshSession task built on this controller.
   */
  public void reloadPhonebook()
  {
    new BoshSession(this).execute();
  }

  /**
   * Post-decrement: returns the count before lowering it. With the 10 set by a call alert, the
   * first call returns 10 and leaves 9.
   */
  public static short decrementCallAlerts(MainController controller)
  {
    return controller.callAlertCount--;
  }

  /**
   * Four cases. Connected and quitting: log out and set quitAfterLogout, so onDisconnected exits.
   * Connected and not quitting: only disconnect. Not connected and quitting: exit at once. Not
   * connected and not quitting: nothing. handled decides whether a drop with an error may log in
   * again.
   */
  public void endSession(boolean quit, boolean handled)
  {
    disconnectHandled = handled;
    if (session != null && session.isConnected())
    {
      quitAfterLogout = quit;
      if (!quit)
      {
        session.disconnect();
        return;
      }
      session.logout();
    }
    else if (quit)
    {
      Quabedor.exitApp();
      return;
    }
  }

  /**
   * Recounts every unread slot from storage; slot 3 comes from authRequests and slot 4 from the
   * unread-chat flag.
   */
  public void updateCounters()
  {
    MainController.counters[0] = BoshSession.countUnread(1);
    MainController.counters[1] = BoshSession.countUnread(3);
    MainController.counters[2] = BoshSession.countUnread(4);
    MainController.counters[3] = getAuthRequestCount();
    MainController.counters[4] = hasUnreadChats ? 1 : 0;
    MainController.counters[5] = BoshSession.countUnread(6);
    MainController.counters[6] = BoshSession.countUnread(7);
  }

  public void setLastReceiveTime(long lastReceiveTime)
  {
    this.lastReceiveTime = lastReceiveTime;
  }

  public void setLastSendTime(long lastSendTime)
  {
    this.lastSendTime = lastSendTime;
  }

  /**
   * Drops the login form and both screen references, so paint draws only the splash and keyPressed
   * passes keys to it.
   */
  public void showSplash(int mode, boolean animated)
  {
    loginScreen = null;
    currentScreen = null;
    nextScreen = null;
    splashScreen = new SplashScreen(this);
    splashScreen.setState(mode);
    splashScreen.setRunning(animated);
    showCanvas();
  }

  /**
   * Puts the room at the head of the room list and saves the whole list. The room list must be
   * shown, because getRoomGroup returns null while rooms are hidden.
   */
  public void addRoom(Contact room)
  {
    RecentList roomGroup = getRoomGroup();
    roomGroup.push(room);
    BoshSession.saveRooms(roomGroup.toArray());
  }

  /**
   * Duration in milliseconds, passed to Display.vibrate.
   */
  public void vibrate(int duration)
  {
    display.vibrate(duration);
  }

  public void showList(int mode)
  {
    showList(mode, false);
  }

  /**
   * Static accessors for a given controller's upload state.
   */
  public static Vector setUploadQueue(MainController controller, Vector uploadQueue)
  {
    controller.uploadQueue = uploadQueue;
    return uploadQueue;
  }

  public static TextInputBox getTextForm()
  {
    return textForm;
  }

  public static FileTransferScreen getMessageScreen()
  {
    return messageScreen;
  }

  public static MainController getInstance()
  {
    return instance;
  }

  public static MainController getSettings()
  {
    return settings;
  }

  public BoshSession getSessionRef()
  {
    return session;
  }

  public static BoshSession getSession()
  {
    return session;
  }

  public static ChatView getNextScreen()
  {
    return nextScreen;
  }

  public static ChatView getUi()
  {
    return ui;
  }

  public ChatView getUiHelper()
  {
    return ui;
  }

  public ChatView getCurrentScreen()
  {
    return currentScreen;
  }

  public static ChatView getVisibleScreen()
  {
    return currentScreen;
  }

  public static Vector getAuthRequests()
  {
    return authRequests;
  }

  public static boolean isUtf8Supported()
  {
    return utf8Supported;
  }

  public static boolean isLoggedIn()
  {
    return loggedIn;
  }

  public boolean isSessionActive()
  {
    return loggedIn;
  }

  public boolean hasUnreadChats()
  {
    return hasUnreadChats;
  }

  public Vector getTransports()
  {
    return transports;
  }

  public Vector getGroups()
  {
    return groups;
  }

  public XmppConnection getAccount()
  {
    return account;
  }

  public RosterScreen getChatScreen()
  {
    return chatScreen;
  }

  public AlertScreen getDialog()
  {
    return dialog;
  }

  public ChatScreen getRosterScreen()
  {
    return rosterScreen;
  }

  public Contact getCurrentRoom()
  {
    return currentRoom;
  }

  public SplashScreen getSplashScreen()
  {
    return splashScreen;
  }

  public BoshSession getServiceInfo()
  {
    return serviceInfo;
  }

  public String[] getSoundNames()
  {
    return ui.getSoundNames();
  }

  public void beginRegistration()
  {
    session.startRegistration();
  }

  public void resetFeatures()
  {
    features = BoshSession.defaultFeatures;
  }

  /**
   * nextScreen is set before the composer is shown, so closing a dialog opened over the composer
   * returns to it.
   */
  private void activateComposer()
  {
    nextScreen = messageScreen;
    messageScreen.rebuild();
    setCurrentScreen(messageScreen);
  }

  public void markOnline()
  {
    loggedOut = false;
  }

  public void markSessionReady()
  {
    sessionReady = true;
  }

  public void onSuspend()
  {
  }

  public void onWake()
  {
  }

  public void onFilePicked(int mode, BoshSession record)
  {
  }

  public void onPopupClosed(Popup closed)
  {
  }

  /**
   * A screen shown for the first time gets a back screen. A dialog gets nextScreen, the screen
   * beneath it; any other screen gets the shown screen, or, when a dialog is shown, that dialog's
   * own back screen. So a profile opened from a dialog over the contact list goes back to the
   * contact list, not to the dialog. A screen that already has a back screen keeps it.
   */
  public void setCurrentScreen(ChatView currentScreen)
  {
    ChatView shown = MainController.currentScreen;
    if (currentScreen != null && currentScreen != shown && currentScreen.backScreen == null)
    {
      currentScreen.backScreen = currentScreen instanceof AlertScreen ? nextScreen : shown instanceof AlertScreen ? shown.backScreen : shown;
    }
    MainController.currentScreen = currentScreen;
    repaint();
  }

  public void setNewRoomName(String newRoomName)
  {
    MainController.newRoomName = newRoomName;
  }

  public void setRoomPassword(String roomPassword)
  {
    MainController.roomPassword = roomPassword;
  }

  public void setNextScreen(ChatView nextScreen)
  {
    MainController.nextScreen = nextScreen;
  }

  public void setCurrentRoom(Contact currentRoom)
  {
    MainController.currentRoom = currentRoom;
  }

  public void setForceLoginProgress(boolean forceLoginProgress)
  {
    MainController.forceLoginProgress = forceLoginProgress;
  }

  /**
   * Read by onLoggedIn: while the roster is marked invalid, a reconnect fetches it again.
   */
  public void setRosterInvalid(boolean invalid)
  {
    rosterInvalid = invalid;
  }

  public static void setHasUnreadChats(boolean hasUnreadChats)
  {
    MainController.hasUnreadChats = hasUnreadChats;
  }

  public void setFirstLogin()
  {
    firstLogin = true;
  }

  public void markCurrentRoom()
  {
    useCurrentRoom = true;
  }

  public void clearRosterScreen()
  {
    rosterScreen = null;
  }

  public static String getQueueId(MainController controller)
  {
    return controller.queueId;
  }

  public static RosterContact[] getQueueRecipients(MainController controller)
  {
    return controller.queueRecipients;
  }

  public static Vector getUploadQueue(MainController controller)
  {
    return controller.uploadQueue;
  }

  public Display getDisplay()
  {
    return display;
  }

  public Popup getPopup()
  {
    return popup;
  }

  public GameCanvas getCanvas()
  {
    return canvas;
  }

  public String getPlatform()
  {
    return platform;
  }

  public String getSelectedPath()
  {
    return selectedPath;
  }

  public String getAudioExtension()
  {
    return audioExtension;
  }

  public String getAudioMimeType()
  {
    return audioMimeType;
  }

  public boolean isRecordingSupported()
  {
    return recordingSupported;
  }

  public boolean isResumeOnStart()
  {
    return resumeOnStart;
  }

  public boolean isSessionReady()
  {
    return sessionReady;
  }

  public boolean isAvatarsActive()
  {
    return avatarsActive;
  }

  public static short getCallAlertCount(MainController controller)
  {
    return controller.callAlertCount;
  }

  public static boolean isUploadComplete(MainController controller)
  {
    return controller.hidePhonebook;
  }

  public static int getQueueCounter(MainController controller)
  {
    return controller.alertVibration;
  }

  public static int incrementQueueCounter(MainController controller)
  {
    return controller.alertVibration++;
  }

  /**
   * Asks for the user's own avatar by full and bare JID; requestAvatar does nothing while avatars
   * are off.
   */
  public void requestOwnAvatar()
  {
    requestAvatar(getFullJid(), getBareJid());
  }

  /**
   * statistics must be loaded by getStatistics before bytes are counted.
   */
  public void addBytesSent(int amount)
  {
    statistics.bytesSent += amount;
  }

  public void addBytesReceived(int amount)
  {
    statistics.bytesReceived += amount;
  }

  /**
   * The screen openers below share one pattern: build, rebuild, set nextScreen, then
   * setCurrentScreen, which also records where Back leads.
   */
  public void showRoomJoin(int mode)
  {
    roomJoinScreen = new ChatRoomScreen(mode);
    roomJoinScreen.rebuild();
    nextScreen = roomJoinScreen;
    setCurrentScreen(roomJoinScreen);
  }

  /**
   * The setup menu drops the splash first, then shows the canvas in case a text box held the
   * display.
   */
  public void showSetup(int mode)
  {
    splashScreen = null;
    MenuScreen setupScreen = new MenuScreen(mode);
    setupScreen.rebuild();
    nextScreen = setupScreen;
    setCurrentScreen(setupScreen);
    showCanvas();
  }

  public void showContactDetails(RosterContact contact)
  {
    ContactOptionsScreen detailsScreen = new ContactOptionsScreen(contact);
    detailsScreen.rebuild();
    nextScreen = detailsScreen;
    setCurrentScreen(detailsScreen);
  }

  public void showInfo(int mode, Object data)
  {
    SocialAccountsForm infoScreen = new SocialAccountsForm(mode, data);
    infoScreen.rebuild();
    nextScreen = infoScreen;
    setCurrentScreen(infoScreen);
  }

  public void showList(int mode, boolean showBack)
  {
    ListScreen listScreen = new ListScreen(mode, showBack);
    listScreen.rebuild();
    nextScreen = listScreen;
    setCurrentScreen(listScreen);
  }

  public void showSelection(XmppConnection[] accounts, boolean checked)
  {
    MultiSelectScreen selectScreen = new MultiSelectScreen(accounts, checked);
    selectScreen.rebuild();
    nextScreen = selectScreen;
    setCurrentScreen(selectScreen);
  }

  public void showSelection(int mode, ContactInfo[] phoneContacts)
  {
    MultiSelectScreen selectScreen = new MultiSelectScreen(mode, phoneContacts);
    selectScreen.rebuild();
    nextScreen = selectScreen;
    setCurrentScreen(selectScreen);
  }

  public void showGroup(int mode, ContactGroup group)
  {
    ContactSelectScreen groupScreen = new ContactSelectScreen(mode, group);
    groupScreen.rebuild();
    nextScreen = groupScreen;
    setCurrentScreen(groupScreen);
  }

  public void showRecord(int mode, BoshSession record, boolean readOnly)
  {
    ContactListScreen recordScreen = new ContactListScreen(mode, record, readOnly);
    recordScreen.rebuild();
    nextScreen = recordScreen;
    setCurrentScreen(recordScreen);
  }

  public void showRecord(int mode, BoshSession record, int index)
  {
    ContactListScreen recordScreen = new ContactListScreen(mode, record, index);
    recordScreen.rebuild();
    nextScreen = recordScreen;
    setCurrentScreen(recordScreen);
  }

  /**
   * Every overload replaces contactScreen, so returnToContactScreen and the languages reply reach
   * the latest one.
   */
  public void showContactScreen(int mode, RosterContact contact, RosterContact[] selection)
  {
    contactScreen = new AccountFormScreen(mode, contact, selection, this);
    contactScreen.rebuild();
    nextScreen = contactScreen;
    setCurrentScreen(contactScreen);
  }

  public void showContactScreen(int mode, RosterContact contact, boolean directMode)
  {
    contactScreen = new AccountFormScreen(mode, contact, this, directMode);
    contactScreen.rebuild();
    nextScreen = contactScreen;
    setCurrentScreen(contactScreen);
  }

  public void showContactScreen(int mode, RosterContact contact, int index)
  {
    contactScreen = new AccountFormScreen(mode, contact, this, index);
    contactScreen.rebuild();
    nextScreen = contactScreen;
    setCurrentScreen(contactScreen);
  }

  public void showContactScreenFor(int mode, Object data)
  {
    contactScreen = new AccountFormScreen(mode, data);
    contactScreen.rebuild();
    nextScreen = contactScreen;
    setCurrentScreen(contactScreen);
  }

  public void showChooser(int mode, MessageListener source)
  {
    chooserScreen = new AccountSelectScreen(mode, source);
    chooserScreen.rebuild();
    nextScreen = chooserScreen;
    setCurrentScreen(chooserScreen);
  }

  /**
   * A running upload is stopped first; then an empty queue and a new MessageSender thread start
   * for the given id and recipients.
   */
  public void startUpload(String queueId, RosterContact[] queueRecipients)
  {
    stopUpload();
    hidePhonebook = false;
    this.queueId = queueId;
    this.queueRecipients = queueRecipients;
    uploadQueue = new Vector();
    uploadSender = new MessageSender(this);
    uploadSender.start();
  }

  /**
   * The text box replaces the canvas on the display. redisplayTextForm shows it again, and
   * playNotification does not pull the canvas over it while it is shown.
   */
  public void showTextForm(InputField listener, TextCallback owner, String title, String text, int maxSize, int constraints, boolean showAttach, String leftCommand, String rightCommand, boolean showInsert)
  {
    textForm = new TextInputBox(title, text, maxSize, constraints, this, listener, owner, showAttach, leftCommand, rightCommand, showInsert);
    display.setCurrent(textForm);
  }

  /**
   * Builds a new canvas and puts it on the display; showCanvas reuses the existing one.
   */
  public void createCanvas()
  {
    canvas = new GameCanvas(this);
    display.setCurrent(canvas);
  }

  public void showCanvas()
  {
    display.setCurrent(canvas);
    repaint();
  }

  /**
   * Removes any popup, persistent or not.
   */
  public void closePopup()
  {
    popup = null;
    repaint();
  }

  /**
   * Row height for list items, computed once and cached in alertVolume, where 0 means not yet
   * computed (the Quabedor constructor sets 0). It starts at two text lines; an image taller than
   * the text gives image + 1 + text, and a taller placeholder avatar wins. Example: a 14 px font
   * and a 20 px image give 20 + 1 + 14 = 35; a 40 px avatar raises it to 40.
   */
  public int getRowHeight()
  {
    if (alertVolume == 0)
    {
      int height = ChatView.getFont(ChatView.getDefaultFontSize()).getHeight();
      alertVolume = height * 2;
      Image image = ui.loadImage("nimbuzzonline");
      if (image != null)
      {
        int imageHeight = image.getHeight();
        if (imageHeight > height)
        {
          alertVolume = imageHeight + 1 + height;
        }
      }
      Image avatar = ui.loadImage("no_avatar");
      if (avatar != null && avatar.getHeight() > alertVolume)
      {
        alertVolume = avatar.getHeight();
      }
    }
    return alertVolume;
  }

  /**
   * Loads the statistics record once; with none stored, a fresh record starts.
   */
  public BoshSession getStatistics()
  {
    if (statistics == null)
    {
      statistics = BoshSession.loadStatistics();
      if (statistics == null)
      {
        statistics = new BoshSession(false, false, false, false);
      }
    }
    return statistics;
  }

  /**
   * The phone group goes first, filled from the stored phonebook; it stays empty when nothing is
   * stored.
   */
  public void addPhoneGroup()
  {
    PhoneGroup phoneGroup = new PhoneGroup(getText(RosterScreen.TXT_PHONEBOOK_GROUP));
    groups.insertElementAt(phoneGroup, 0);
    ContactInfo[] phoneContacts = BoshSession.loadPhoneContacts();
    if (phoneContacts != null)
    {
      phoneGroup.setContacts(phoneContacts);
    }
  }

  /**
   * Profile-screen mode from the request id: 10 for the settings request, 9 for the wizard
   * request, and 2 for any other id, null included.
   */
  private int getProfileMode(IqPacket packet)
  {
    String id = packet.getId();
    if (id != null)
    {
      if (id.equals("Quabedor_ProfileSettings_Get"))
      {
        return 10;
      }
      if (id.equals("Quabedor_ProfileWizard_Get"))
      {
        return 9;
      }
    }
    return 2;
  }

  /**
   * "call" gives 4, "chat" 5 and any other type 6. The value is both the stage of the notification
   * record and the type of the dialog that announces it.
   */
  public int getNotificationKind(String type)
  {
    if (!type.equals("call"))
    {
      if (type.equals("chat"))
      {
        return 5;
      }
      return 6;
    }
    return 4;
  }

  /**
   * A negative status is raised to 0 before use.
   */
  public void setAccount(XmppConnection account, boolean registering)
  {
    MainController.account = account;
    MainController.registering = registering;
    if (MainController.account != null && MainController.account.status < 0)
    {
      MainController.account.status = 0;
    }
  }

  /**
   * The version reply may carry an upgrade URL. It is kept in rosterVersion and offered by dialog
   * 14, whose OK opens it.
   */
  public void onVersionInfo(IqPacket packet, String version)
  {
    rosterVersion = BoshSession.parseUpgradeUrl(packet);
    if (rosterVersion != null)
    {
      showDialog(14, null, getText(RosterScreen.TXT_NEW_VERSION, version), this);
    }
  }

  /**
   * Only one blink timer runs; a call while it runs keeps the old period. TickTask fires at once
   * and then every period ms.
   */
  public void startBlinkTimer(long period)
  {
    if (blinkTimer == null)
    {
      blinkTimer = new Timer();
      blinkTimer.schedule(new TickTask(this), 0L, period);
    }
  }

  public static int getAuthRequestCount()
  {
    if (authRequests != null)
    {
      return authRequests.size();
    }
    return 0;
  }

  /**
   * Null until the session exists.
   */
  public static String getDomain()
  {
    if (session != null)
    {
      return session.getDomain();
    }
    return null;
  }

  /**
   * Loads the settings once; with none stored, the no-argument constructor's defaults are used.
   * The result is not saved here.
   */
  public MainController loadSettings()
  {
    if (settings == null)
    {
      settings = BoshSession.loadSettings();
      if (settings == null)
      {
        settings = new MainController();
      }
    }
    return settings;
  }

  /**
   * The phone group sits at index 0 whenever it is shown, which needs a phonebook and
   * hidePhonebook off.
   */
  public PhoneGroup getPhoneGroup()
  {
    if (!settings.hidePhonebook && Quabedor.hasPhonebook())
    {
      return (PhoneGroup) groups.elementAt(0);
    }
    return null;
  }

  /**
   * The room list follows the phone group: index 1 when the phone group is shown, otherwise 0;
   * null when rooms are hidden.
   */
  public RecentList getRoomGroup()
  {
    if (!settings.hideRooms)
    {
      if (!settings.hidePhonebook && Quabedor.hasPhonebook())
      {
        return (RecentList) groups.elementAt(1);
      }
      return (RecentList) groups.elementAt(0);
    }
    return null;
  }

  /**
   * Index of the first user group: 0, plus 1 for a shown phone group, plus 1 for a shown room
   * list. With both shown, the user groups start at 2.
   */
  private int getFirstContactGroupIndex()
  {
    int index = 0;
    if (Quabedor.hasPhonebook() && !settings.hidePhonebook)
    {
      index = 1;
    }
    if (settings.hideRooms)
    {
      return index;
    }
    return index + 1;
  }

  /**
   * Needs exactly five parts, with the soft-key codes in parts 3 and 4 as "LSK:n" and "RSK:n", so
   * "LSK:-6" sets -6. A part without its prefix leaves its code unchanged, and a non-numeric n
   * throws NumberFormatException.
   */
  public void parseSoftKeys(String[] parts)
  {
    if (parts.length == 5)
    {
      if (parts[3].startsWith("LSK:"))
      {
        softKeyLeftCode = Integer.parseInt(parts[3].substring(4));
      }
      if (parts[4].startsWith("RSK:"))
      {
        softKeyRightCode = Integer.parseInt(parts[4].substring(4));
      }
    }
  }

  /**
   * Adds the chat as a tab; the contact list's menu is rebuilt so that it offers the open chats.
   */
  public void openChat(Object target)
  {
    // The chat screen is created on the first chat and reused afterwards.
    if (chatScreen == null)
    {
      chatScreen = new RosterScreen();
      chatScreen.rebuild();
    }
    chatScreen.openChat(target);
    if (rosterScreen != null)
    {
      rosterScreen.buildMenu();
    }
  }

  /**
   * Accepts at most 15 blocks (maxQueueSize) and returns false when full. Without an active
   * queue, it returns true and keeps nothing.
   */
  public boolean enqueueBlock(String block)
  {
    if (uploadQueue != null)
    {
      // The field is checked again under the lock because stopUpload may set it to null in
      // the meantime.
      synchronized (uploadQueue)
      {
        if (uploadQueue != null && uploadQueue.size() < maxQueueSize)
        {
          uploadQueue.addElement(block);
          return true;
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Another login of this account replaced the session (the server's conflict stream error). It
   * does not log in again by itself: the disconnect prompt tells the user, and its choices log in.
   */
  public void onReplaced()
  {
    loggedIn = false;
    onDisconnectChoice(1);
  }

  /**
   * Choice 1 drops the connection, marked as handled, and shows reconnect dialog 9, or 10 when the
   * transport type is 2; OK on either logs in again. Choice 2 goes back. Other choices do nothing.
   */
  public void onDisconnectChoice(int choice)
  {
    if (choice == 1)
    {
      endSession(false, true);
      if (session.getTransportType() != 2)
      {
        showDialog(9, null, null, instance);
      }
      else
      {
        showDialog(10, null, null, instance);
      }
      setReconnecting(false);
    }
    else if (choice == 2)
    {
      goBack();
      return;
    }
  }

  /**
   * Copy constructor that showSettings uses for its snapshot; every argument overwrites the
   * matching field. Fields declared further down, such as startupMode, callingEnabled or
   * countryCode, are not part of it, so applySettings cannot see changes to them.
   */
  public MainController(boolean avatarsActive, boolean wizardMode, int callVolume, int callVibration, int chatVolume, int chatVibration, int alertVolume, int alertVibration, String awaitedJid, String pendingStatusMessage,
      boolean ignoreNextRoomPresence, boolean resumeOnStart, String pendingPhotoHash, boolean sessionReady, boolean loggedOut, String rosterVersion, int connectionMode, int textSize, int textStyle,
      boolean connectionModeChosen, boolean recordingSupported, String versionInfo, boolean amrSupported, boolean hideRooms, boolean hidePhonebook, String platform, boolean voiceTesting,
      boolean voiceChecked, boolean voiceTestPassed, boolean roomsEnabled, boolean numericKeys, boolean loadAvatars, String queueId)
  {
    this.callVolume = 70;
    this.callVibration = 1600;
    this.chatVolume = 70;
    this.chatVibration = 200;
    this.alertVolume = 70;
    this.alertVibration = 800;
    this.awaitedJid = "";
    this.pendingStatusMessage = "";
    this.ignoreNextRoomPresence = true;
    this.pendingPhotoHash = "";
    this.loggedOut = true;
    this.rosterVersion = "";
    this.textSize = 1;
    this.versionInfo = "0.0.0";
    this.roomsEnabled = true;
    this.platform = "";
    this.loadAvatars = true;
    this.queueId = "";
    this.avatarsActive = avatarsActive;
    this.wizardMode = wizardMode;
    this.callVolume = callVolume;
    this.callVibration = callVibration;
    this.chatVolume = chatVolume;
    this.chatVibration = chatVibration;
    this.alertVolume = alertVolume;
    this.alertVibration = alertVibration;
    this.awaitedJid = awaitedJid;
    this.pendingStatusMessage = pendingStatusMessage;
    this.ignoreNextRoomPresence = ignoreNextRoomPresence;
    this.resumeOnStart = resumeOnStart;
    this.pendingPhotoHash = pendingPhotoHash;
    this.sessionReady = sessionReady;
    this.loggedOut = loggedOut;
    this.rosterVersion = rosterVersion;
    this.connectionMode = connectionMode;
    this.textSize = textSize;
    this.textStyle = textStyle;
    this.connectionModeChosen = connectionModeChosen;
    this.recordingSupported = recordingSupported;
    this.versionInfo = versionInfo;
    this.amrSupported = amrSupported;
    this.hideRooms = hideRooms;
    this.hidePhonebook = hidePhonebook;
    this.platform = platform;
    this.voiceTesting = voiceTesting;
    this.voiceChecked = voiceChecked;
    this.voiceTestPassed = voiceTestPassed;
    this.roomsEnabled = roomsEnabled;
    this.loadAvatars = loadAvatars;
    this.numericKeys = numericKeys;
    this.queueId = queueId;
  }

  /**
   * Defaults when no settings are stored: volumes of 70, vibrations of 1600 ms for calls, 200 ms
   * for chats and 800 ms for alerts, text size 1, rooms offered, avatars loaded.
   */
  public MainController()
  {
    callVolume = 70;
    callVibration = 1600;
    chatVolume = 70;
    chatVibration = 200;
    alertVolume = 70;
    alertVibration = 800;
    awaitedJid = "";
    pendingStatusMessage = "";
    ignoreNextRoomPresence = true;
    pendingPhotoHash = "";
    loggedOut = true;
    rosterVersion = "";
    textSize = 1;
    versionInfo = "0.0.0";
    roomsEnabled = true;
    platform = "";
    loadAvatars = true;
    queueId = "";
  }

  /**
   * The snapshot is taken before the screen opens; applySettings compares against it once the user
   * saves.
   */
  public void showSettings(int mode)
  {
    previousSettings = new MainController(settings.avatarsActive, settings.wizardMode, settings.callVolume, settings.callVibration, settings.chatVolume, settings.chatVibration, settings.alertVolume, settings.alertVibration, settings.awaitedJid, settings.pendingStatusMessage, settings.ignoreNextRoomPresence,
        settings.resumeOnStart, settings.pendingPhotoHash, settings.sessionReady, settings.loggedOut, settings.rosterVersion, settings.connectionMode, settings.textSize, settings.textStyle, settings.connectionModeChosen, settings.recordingSupported, settings.versionInfo, settings.amrSupported,
        settings.hideRooms, settings.hidePhonebook, settings.platform, settings.voiceTesting, settings.voiceChecked, settings.voiceTestPassed, settings.roomsEnabled, settings.numericKeys, settings.loadAvatars, settings.queueId);
    SettingsScreen settingsScreen = new SettingsScreen(mode, this);
    settingsScreen.rebuild();
    nextScreen = settingsScreen;
    setCurrentScreen(settingsScreen);
  }

  /**
   * Stores the test outcome so checkVoice asks no more, and ends the test state on the controller.
   */
  private void saveVoiceTestResult(boolean passed)
  {
    voiceTesting = false;
    settings.voiceChecked = true;
    settings.voiceTestPassed = passed;
    BoshSession.saveSettings(settings);
  }

  public void setHidePhonebook(boolean hidePhonebook)
  {
    this.hidePhonebook = hidePhonebook;
  }

  public void setResumeOnStart(boolean resumeOnStart)
  {
    this.resumeOnStart = resumeOnStart;
  }

  public void setRoomsEnabled(boolean enabled)
  {
    roomsEnabled = enabled;
  }

  public void setSelectedContact(RosterContact selectedContact)
  {
    this.selectedContact = selectedContact;
  }

  public void setPreviousChatScreen(RosterScreen previousChatScreen)
  {
    this.previousChatScreen = previousChatScreen;
  }

  public void setPreviousProfileScreen(AccountForm previousProfileScreen)
  {
    this.previousProfileScreen = previousProfileScreen;
  }

  public void setSelectedPath(String selectedPath)
  {
    this.selectedPath = selectedPath;
  }

  public void setScreenBeforeRequest(ChatView screenBeforeRequest)
  {
    this.screenBeforeRequest = screenBeforeRequest;
  }

  public void setSelectedContacts(RosterContact[] selectedContacts)
  {
    this.selectedContacts = selectedContacts;
  }

  public void setVoiceRecipients(RosterContact[] voiceRecipients)
  {
    this.voiceRecipients = voiceRecipients;
  }

  /**
   * Dialog 58 shows the recipients merged into one entry; its OK starts the recording.
   */
  public void startVoiceMessage(RosterContact[] voiceRecipients)
  {
    this.voiceRecipients = voiceRecipients;
    showDialog(58, RosterContact.mergeContacts(this.voiceRecipients), null, this);
  }

  /**
   * Reopens the dialog of the recording under way: 59 with the recipients for a voice message, 63
   * for the voice test. Any other state shows nothing.
   */
  public void showRecordingDialog()
  {
    if (chatVibration != 59)
    {
      if (chatVibration == 63)
      {
        showDialog(63, this);
        return;
      }
    }
    else
    {
      showDialog(59, RosterContact.mergeContacts(voiceRecipients), null, this);
    }
  }

  /**
   * Logs in again with the stored credentials, or registers again while a registration is
   * unfinished; nothing happens after a logout. Clearing roomsEnabled on the controller lets
   * onDisconnected show the reconnecting state on the next clean drop.
   */
  public void reconnect()
  {
    if (!loggedOut)
    {
      if (roomsEnabled)
      {
        roomsEnabled = false;
      }
      setReconnecting(false);
      repaint();
      if (!registering)
      {
        session.login(account.userName, account.password);
        return;
      }
      session.register(account.userName, account.password, account.email);
    }
  }

  /**
   * Sets recording state 59, which showRecordingDialog and onDialogCancel read, and starts a fresh
   * recorder that reports back to this controller.
   */
  public void startRecording()
  {
    if (recorder != null)
    {
      recorder = null;
    }
    chatVibration = 59;
    recorder = new BoshSession(this);
    recorder.startRecording(30000);
  }

  /**
   * In the wizard, the finished update ends the wizard; otherwise the contact list comes back.
   */
  private void finishProfileUpdate(IqPacket packet)
  {
    if (wizardMode)
    {
      finishWizard();
      return;
    }
    if (packet.getId() == null)
    {
      showMainScreen();
      return;
    }
    showMainScreen();
  }

  /**
   * A progress dialog shown during login is refreshed before the roster is built.
   */
  public void onRosterReceived(RosterContact[] roster)
  {
    if (showLoginProgress && dialog != null)
    {
      dialog.refresh();
    }
    buildRoster(roster, false);
  }

  /**
   * A persistent popup stays and the new one is dropped; otherwise the new one replaces whatever
   * popup was shown.
   */
  public void showPopup(Popup popup)
  {
    if (this.popup == null || !this.popup.isPersistent())
    {
      if (this.popup != null)
      {
        this.popup = null;
      }
      this.popup = popup;
      repaint();
    }
  }

  /**
   * On success, the server's features decide whether rooms are offered and shown, and the settings
   * are saved; a failed request leaves them unchanged.
   */
  private void applyFeatures(IqPacket packet, boolean failed)
  {
    if (!failed)
    {
      MainController.settings.roomsEnabled = BoshSession.parseRoomsEnabled(packet);
      MainController.settings.hideRooms = !MainController.settings.roomsEnabled;
      BoshSession.saveSettings(MainController.settings);
    }
  }

  /**
   * Opens the map at the contact's location only when the first two fields are non-empty;
   * otherwise the contact is reported unavailable.
   */
  public void showContactLocation(IqPacket packet)
  {
    // An unknown sender name is shown as empty.
    String name = BoshSession.getSenderName(packet);
    if (name == null)
    {
      name = "";
    }
    String[] fields = BoshSession.parseLocation(packet);
    if (!fields[0].equals("") && !fields[1].equals(""))
    {
      setCurrentScreen(nextScreen = new MapScreen(name, fields[0], fields[1], fields[2]));
      return;
    }
    showMessage(getText(RosterScreen.TXT_CONTACT_UNAVAILABLE, name), true, false);
  }

  /**
   * Text for a connection option: 1 names the type with a primary or secondary label, 2 gives the
   * alternative, anything else is empty.
   */
  private String getConnectionText(int option, boolean primary)
  {
    String label = primary ? getText(RosterScreen.TXT_PRIMARY) : getText(RosterScreen.TXT_SECONDARY);
    switch (option)
    {
      case 1:
        return getText(RosterScreen.TXT_CONNECTION_TYPE, label);
      case 2:
        return getText(RosterScreen.TXT_CONNECTION_ALTERNATIVE);
      default:
        return "";
    }
  }

  /**
   * Replaces every {0}; "Hello {0}" with "Ann" gives "Hello Ann". argument must not be null,
   * because replaceAll reads its length first. Ids below 1 give "".
   */
  public static String getText(int id, String argument)
  {
    String text = getText(id);
    if (text != null)
    {
      text = replaceAll(text, "{0}", argument);
    }
    if (text != null)
    {
      return text;
    }
    return "";
  }

  /**
   * Replaces {0}, {1} and so on in order; "{0} of {1}" with "3" and "5" gives "3 of 5". Ids of 0
   * or below give "".
   */
  public static String getText(int id, String[] arguments)
  {
    String text = null;
    if (id > 0)
    {
      text = getText(id);
      for (int index = 0; index < arguments.length; index++)
      {
        text = replaceAll(text, new StringBuffer().append("{").append(index).append("}").toString(), arguments[index]);
      }
    }
    if (text == null)
    {
      return "";
    }
    return text;
  }

  /**
   * Rebuilds the string at each match and searches again from one past the start of that match, so
   * the text before it is never scanned again.
   */
  private static String replaceAll(String text, String pattern, String replacement)
  {
    int position = 0;
    int length = replacement.length();
    while (true)
    {
      position = text.indexOf(pattern, position);
      if (position == -1)
      {
        return text;
      }
      StringBuffer buffer = new StringBuffer(pattern.length() + length);
      String before = text.substring(0, position);
      if (!before.equals(""))
      {
        buffer.append(before);
      }
      buffer.append(replacement);
      String after = text.substring(position + pattern.length());
      if (!after.equals(""))
      {
        buffer.append(after);
      }
      position++;
      text = buffer.toString();
    }
  }

  /**
   * Re-reads the ISO-8859-1 bytes of text (the file's bytes, as getText read them) as UTF-8. If
   * the platform rejects the encoding, the exception is swallowed and the text comes back
   * unchanged. null stays null.
   */
  private static String toUtf8(String text)
  {
    if (text != null)
    {
      try
      {
        return new String(text.getBytes("ISO-8859-1"), "UTF-8");
      }
      catch (Exception e)
      {
      }
    }
    return text;
  }

  /**
   * With resumeOnStart, the session resumes and nothing else runs. Otherwise it checks UTF-8
   * support, loads settings and statistics, resets features, passes a fixed connection mode 1 or 2
   * to the session (startLogin asks about mode 3), and starts the login.
   */
  public void startUp()
  {
    if (resumeOnStart)
    {
      resumeOnStart = false;
      session.resume();
      return;
    }
    try
    {
      // Decoding a sample as UTF-8 throws UnsupportedEncodingException where the platform lacks
      // the encoding.
      new String("test".getBytes(), "UTF-8");
      utf8Supported = true;
    }
    catch (UnsupportedEncodingException e)
    {
      utf8Supported = false;
    }
    loadSettings();
    getStatistics();
    resetFeatures();
    if (settings.connectionMode > 0)
    {
      if (settings.connectionMode != 1)
      {
        if (settings.connectionMode == 2)
        {
          session.setConnectionMode(2);
        }
      }
      else
      {
        session.setConnectionMode(1);
      }
    }
    startLogin();
  }

  /**
   * The dialog closes first. Mode 3 opens the single-recipient form, any other mode the
   * multi-recipient form. With setupDone set on the controller, the recipients alone are used;
   * otherwise contacts come from selectedContacts (composer mode 1) or the contact list's
   * selection (mode 0).
   */
  public void showComposer(int mode, Vector recipients)
  {
    goBack();
    if (mode == 3)
    {
      if (!setupDone)
      {
        if (selectedContacts != null)
        {
          showComposer(1, recipients, true, (RosterContact[]) selectedContacts, null, 0L);
          return;
        }
        showComposer(0, recipients, true, rosterScreen.getSelectedContacts(), null, 0L);
        return;
      }
      showComposer(0, recipients, true);
      return;
    }
    if (setupDone)
    {
      showComposer(0, recipients, false);
      return;
    }
    if (selectedContacts == null)
    {
      showComposer(0, recipients, false, rosterScreen.getSelectedContacts(), null, 0L);
      return;
    }
    showComposer(1, recipients, false, (RosterContact[]) selectedContacts, null, 0L);
  }

  /**
   * First 1 picks mode 1; first 2 with second 1 picks mode 2; 2 with 2 shows splash state 3. Other
   * pairs, such as 2 with 0, change nothing.
   */
  public synchronized void onConnectionSelected(int first, int second)
  {
    getConnectionText(first, true);
    getConnectionText(second, false);
    if (first != 1)
    {
      if (first != 2 || second != 0)
      {
        if (first == 2 && second == 1)
        {
          applyConnectionMode(2);
          return;
        }
        if (first == 2 && second == 2)
        {
          showSplash(3, false);
          return;
        }
      }
    }
    else
    {
      applyConnectionMode(1);
    }
  }

  /**
   * The result is saved first. A passed test then opens contact screen mode 19 when checkVoice was
   * asked to resend, or otherwise starts the voice message for the stored recipients; a failed
   * test only saves.
   */
  public void onVoiceTestResult(boolean passed, boolean showMain)
  {
    saveVoiceTestResult(passed);
    if (showMain)
    {
      showMainScreen();
    }
    if (passed)
    {
      if (voiceChecked)
      {
        showContactScreen(19, null);
        voiceChecked = false;
        return;
      }
      startVoiceMessage(voiceRecipients);
    }
  }

  public void showProfile(int mode, Object data, boolean wizard, boolean hasMore, int current, int low, int high)
  {
    // A profile screen that replaces the shown one (results over the search form) closes to where that one would.
    ChatView opener = profileScreen != null && nextScreen == profileScreen ? profileScreen.backScreen : null;
    if (profileScreen != null)
    {
      profileScreen = null;
    }
    profileScreen = new AccountForm(mode, data, hasMore, current, low, high);
    // Set before rebuild. setCurrentScreen only fills a back screen that is still null, so a null
    // opener lets it take the shown screen.
    profileScreen.backScreen = opener;
    profileScreen.rebuild();
    nextScreen = profileScreen;
    setCurrentScreen(profileScreen);
  }

  /**
   * Creates the contact list once; later calls only clear its selection. The list becomes
   * nextScreen but is not shown here.
   */
  public void showRoster()
  {
    if (rosterScreen == null)
    {
      rosterScreen = new ChatScreen();
      rosterScreen.refreshAfterChange();
      rosterScreen.rebuild();
    }
    else
    {
      rosterScreen.setSelection(-1);
    }
    nextScreen = rosterScreen;
  }

  public void rebuildRoster()
  {
    if (rosterScreen != null)
    {
      rosterScreen.refreshContacts();
    }
  }

  public void releaseMemory()
  {
    if (session != null)
    {
      session.releaseMemory();
    }
  }

  /**
   * Finishes the dialog in place: progress hidden, dialog active again, then completed.
   */
  public void closeDialog()
  {
    if (dialog != null)
    {
      dialog.hideProgress();
      dialog.setActive(true);
      dialog.complete();
      repaint();
    }
  }

  public void returnToProfile()
  {
    if (previousProfileScreen != null)
    {
      nextScreen = previousProfileScreen;
      setCurrentScreen(previousProfileScreen);
    }
  }

  public void redisplayTextForm()
  {
    if (textForm != null)
    {
      display.setCurrent(textForm);
    }
  }

  /**
   * Drops the text box and asks for garbage collection.
   */
  public void disposeTextForm()
  {
    if (textForm != null)
    {
      textForm = null;
      System.gc();
    }
  }

  public void disableService()
  {
    if (serviceInfo != null)
    {
      serviceInfo.active = false;
    }
  }

  /**
   * Forgets all chats, the saved chat and the joined room names; the next message opens a new chat
   * screen.
   */
  public void closeAllChats()
  {
    hasUnreadChats = false;
    previousChatScreen = null;
    chatScreen = null;
    if (joinedRooms != null)
    {
      joinedRooms.removeAllElements();
    }
  }

  /**
   * Case-insensitive, since names are stored lowercased. joinedRooms must exist, which buildRoster
   * ensures.
   */
  private boolean isJoinedRoom(String roomName)
  {
    if (joinedRooms.indexOf(roomName.toLowerCase()) == -1)
    {
      return false;
    }
    return true;
  }

  /**
   * True for the canvas's four direction keys.
   */
  public boolean isReservedKey(int keyCode)
  {
    if (keyCode != canvas.gameKeyUp && keyCode != canvas.gameKeyDown && keyCode != canvas.gameKeyLeft && keyCode != canvas.gameKeyRight)
    {
      return false;
    }
    return true;
  }

  /**
   * Soft key codes that equal a reserved key are zeroed here and in ChatView, so one key does not
   * act both ways.
   */
  public void clearConflictingSoftKeys(int keyCode)
  {
    if (keyCode == canvas.gameKeyUp || keyCode == canvas.gameKeyDown || keyCode == canvas.gameKeyRight || keyCode == canvas.gameKeyLeft)
    {
      if (softKeyLeftCode == canvas.gameKeyUp || softKeyLeftCode == canvas.gameKeyDown || softKeyLeftCode == canvas.gameKeyRight || softKeyLeftCode == canvas.gameKeyLeft)
      {
        softKeyLeftCode = 0;
        ChatView.leftKeyCode = 0;
      }
      if (softKeyRightCode == canvas.gameKeyUp || softKeyRightCode == canvas.gameKeyDown || softKeyRightCode == canvas.gameKeyRight || softKeyRightCode == canvas.gameKeyLeft)
      {
        softKeyRightCode = 0;
        ChatView.rightKeyCode = 0;
      }
    }
  }

  public void handlePopupOk(int popupType)
  {
    switch (popupType)
    {
      case 1:
        if (currentScreen instanceof RosterScreen)
        {
          previousChatScreen = (RosterScreen) currentScreen;
          // Makes the next showMainScreen return to this chat instead of the contact list.
          voiceTestPassed = true;
        }
        closePopup();
        showList(8); // the inbox, whose Back returns to the saved chat
        break;
      case 2:
        // Reconnect: a new login at once, without waiting for the next retry.
        closePopup();
        login(this, false);
        break;
      default:
        break;
    }
  }

  /**
   * Closing popup 2 stops setReconnecting from showing it again until reconnecting ends. Popup 3
   * expects nextScreen to be a MapScreen.
   */
  public void handlePopupCancel(int popupType)
  {
    switch (popupType)
    {
      case 1:
      case 2:
        if (popupType == 2)
        {
          hideRooms = true;
        }
        closePopup();
        repaint();
        break;
      case 3:
        ((MapScreen) nextScreen).reset();
        return;
      default:
        break;
    }
  }

  /**
   * Nothing happens after a logout. With quitAfterLogout the application exits. Otherwise a clean
   * drop, or an error drop marked as handled, logs in again, while an unhandled error drop stays
   * down. A clean drop shows the reconnecting state while roomsEnabled on the controller is false.
   */
  public void onDisconnected(boolean error)
  {
    loggedIn = false;
    if (!loggedOut)
    {
      if (!quitAfterLogout)
      {
        if (!error || disconnectHandled)
        {
          if (!error && !roomsEnabled)
          {
            setReconnecting(true);
          }
          repaint();
          // A drop before the login finished (its splash still up) logs in again with progress,
          // so the login ends on the contact list or the wizard as the first attempt would have.
          login(this, splashScreen != null);
          return;
        }
      }
      else
      {
        Quabedor.exitApp();
      }
    }
  }

  /**
   * The chosen mode is saved; a saved login then connects with progress, otherwise the login form
   * opens.
   */
  private void applyConnectionMode(int connectionMode)
  {
    settings.connectionModeChosen = true;
    settings.connectionMode = connectionMode;
    BoshSession.saveSettings(settings);
    if (account != null && account.savedLogin)
    {
      login(this, true);
      return;
    }
    showLogin(3);
    showCanvas();
  }

  /**
   * Null when there are none; reads under the vector's lock.
   */
  public static RosterContact getFirstAuthRequest()
  {
    if (authRequests != null)
    {
      synchronized (authRequests)
      {
        if (authRequests.size() <= 0)
        {
          return null;
        }
        return (RosterContact) authRequests.elementAt(0);
      }
    }
    return null;
  }

  /**
   * The held message is rebuilt, shown and then forgotten, so it appears once.
   */
  private void showDeferredAlert()
  {
    if (deferredAlert != null)
    {
      synchronized (deferredAlert)
      {
        deferredAlert.rebuild();
        setCurrentScreen(deferredAlert);
        deferredAlert = null;
        return;
      }
    }
  }

  /**
   * Wakes one thread waiting on the queue's monitor; without a queue nothing happens.
   */
  public void wakeQueue()
  {
    if (uploadQueue != null)
    {
      synchronized (uploadQueue)
      {
        uploadQueue.notify();
        return;
      }
    }
  }

  /**
   * Cancels the sender, empties and drops the queue under its lock, and resets the block counter
   * to 0, the queue id to "0" and the recipients to null.
   */
  public void stopUpload()
  {
    if (uploadSender != null)
    {
      uploadSender.cancel();
    }
    if (uploadQueue != null)
    {
      synchronized (uploadQueue)
      {
        if (uploadQueue != null)
        {
          uploadQueue.removeAllElements();
          uploadQueue = null;
        }
      }
    }
    alertVibration = 0;
    queueId = "0";
    queueRecipients = null;
  }

  public BoshSession getConfig()
  {
    if (config == null)
    {
      config = BoshSession.getConfig();
    }
    return config;
  }

  /**
   * OK on the first-camera hint: a composer still waiting (loadAvatars set) is shown, otherwise
   * the contact list.
   */
  public void continueAfterHint()
  {
    if (loadAvatars && messageScreen != null)
    {
      loadAvatars = false;
      activateComposer();
      return;
    }
    loadAvatars = false;
    showMainScreen();
  }

  /**
   * Not logged in: exit at once. Logged in: save the statistics and log out, after which
   * onDisconnected exits.
   */
  public void exit()
  {
    if (!loggedIn)
    {
      Quabedor.exitApp();
      return;
    }
    BoshSession.saveStatistics(statistics);
    endSession(true, false);
  }

  /**
   * With login progress on, the splash shows state 3 while the session drops.
   */
  public void logoutWithProgress()
  {
    endSession(false, true);
    if (showLoginProgress)
    {
      showSplash(3, false);
    }
  }

  /**
   * Marks setup as done in the stored settings, shows info page 20 and removes the splash.
   */
  public void finishSetup()
  {
    loginScreen = null;
    MainController current = loadSettings();
    current.setupDone = true;
    BoshSession.saveSettings(current);
    firstLogin = false; // a later login of this run ends on the contact list, as after a restart
    showInfoPage(20);
    if (splashScreen != null)
    {
      splashScreen.dismiss();
    }
    splashScreen = null;
  }

  public void showInfoPage(int mode)
  {
    loginScreen = null;
    SocialAccountsForm infoScreen = new SocialAccountsForm(mode);
    infoScreen.rebuild();
    nextScreen = infoScreen;
    setCurrentScreen(infoScreen);
    if (splashScreen != null)
    {
      splashScreen.dismiss();
    }
    splashScreen = null;
    repaint(); // a paint between setCurrentScreen and here still drew the splash
  }

  public void showLogin(int mode)
  {
    loginScreen = new RegisterForm(mode);
    loginScreen.rebuild();
    nextScreen = loginScreen;
    setCurrentScreen(loginScreen);
    if (splashScreen != null)
    {
      splashScreen.dismiss();
    }
    splashScreen = null;
    repaint(); // a paint between setCurrentScreen and here still drew the splash
  }

  public void showLoginMessage(int mode, String message)
  {
    loginScreen = new RegisterForm(mode);
    loginScreen.setWarning(message);
    loginScreen.rebuild();
    nextScreen = loginScreen;
    setCurrentScreen(loginScreen);
    if (splashScreen != null)
    {
      splashScreen.dismiss();
    }
    splashScreen = null;
    repaint(); // a paint between setCurrentScreen and here still drew the splash
  }

  /**
   * While the splash is set it hides every screen. For a screen, the selection is applied again;
   * if that changed the item count, the scroll bar becomes 0 px wide for an empty list and 5 px
   * otherwise, and the items are laid out again before painting.
   */
  public void paint(Graphics graphics)
  {
    if (splashScreen != null)
    {
      splashScreen.paint(graphics);
    }
    else if (currentScreen != null)
    {
      int itemCount = currentScreen.getItemCount();
      currentScreen.setSelection(currentScreen.getSelection());
      if (currentScreen.getItemCount() != itemCount)
      {
        if (currentScreen.getItemCount() <= 0)
        {
          ChatView.setScrollBarWidth(0);
        }
        else
        {
          ChatView.setScrollBarWidth(5);
        }
        currentScreen.updateItems();
      }
      currentScreen.paint(graphics);
      return;
    }
  }

  /**
   * While the chat screen is neither shown nor next, the group opens as a new tab with a notice
   * that the group chat started; otherwise it becomes the current chat with a notice of the
   * contact's invitation.
   */
  public void openGroupChat(ContactGroup group, RosterContact contact)
  {
    if (currentScreen != chatScreen && nextScreen != chatScreen)
    {
      openChat(group);
      chatScreen.addNotice(group, "GROUP", getText(RosterScreen.TXT_GROUP_CHAT_STARTED, contact.getDisplayName()));
      return;
    }
    chatScreen.openChat(group);
    chatScreen.addNotice(chatScreen.getCurrentChat(), "OTHER", getText(RosterScreen.TXT_GROUP_CHAT_INVITED, contact.getDisplayName()));
  }

  public void addRoomInfo(Object target, String text)
  {
    if (text != null && text.length() > 0)
    {
      chatScreen.addNotice(target, "ROOMINFO", text);
    }
  }

  /**
   * Empty texts are ignored. notifyChat runs first, so the chat and its screen exist before the
   * message is added.
   */
  public void onRoomMessage(Object target, RosterContact sender, String text, String time)
  {
    if (text != null && text.length() > 0)
    {
      notifyChat(target);
      chatScreen.addMessage(target, sender.getDisplayName(), text, time);
    }
  }

  /**
   * A state of -1 carries no chat state, and with no chat screen yet the state is dropped.
   */
  public void onChatMessage(RosterContact sender, String text, String time, int state)
  {
    if (state != -1 && chatScreen != null)
    {
      chatScreen.setChatState(sender, state);
    }
    if (text != null && text.length() > 0)
    {
      notifyChat(sender);
      chatScreen.addMessage(sender, sender.getDisplayName(), text, time);
    }
  }

  /**
   * The previous dialog is disposed first; setCurrentScreen then gives the new one nextScreen as
   * its back screen.
   */
  public void showDialog(int type, RosterContact contact, String text, Callback callback)
  {
    if (dialog != null)
    {
      dialog.dispose();
      dialog = null;
    }
    dialog = new AlertScreen(type, contact, text, callback);
    dialog.rebuild();
    setCurrentScreen(dialog);
    // paint draws a splash over every screen, so a dialog takes its place.
    if (splashScreen != null)
    {
      splashScreen.dismiss();
    }
    splashScreen = null;
    repaint();
  }

  /**
   * Variant with a separate title and text.
   */
  public void showDialog(int type, RosterContact contact, String title, String text, Callback callback, String extra)
  {
    if (dialog != null)
    {
      dialog.dispose();
      dialog = null;
    }
    if (null == null)
    {
      dialog = new AlertScreen(type, contact, title, text, callback);
    }
    else
    {
      dialog = new AlertScreen(type, title, null, callback);
    }
    dialog.rebuild();
    setCurrentScreen(dialog);
    if (splashScreen != null)
    {
      splashScreen.dismiss();
    }
    splashScreen = null;
    repaint();
  }

  /**
   * Canvas.getGameAction throws IllegalArgumentException for a code that is not a valid key; such
   * keys are passed on with game action 0.
   */
  public void keyReleased(int keyCode)
  {
    if (currentScreen != null)
    {
      int gameAction;
      try
      {
        gameAction = canvas.getGameAction(keyCode);
      }
      catch (IllegalArgumentException e)
      {
        gameAction = 0;
      }
      currentScreen.onKeyUp(keyCode, gameAction);
    }
  }

  /**
   * Keys go to the splash only while no screen is set; with neither, they are dropped.
   */
  public void keyPressed(int keyCode)
  {
    if (currentScreen == null)
    {
      if (splashScreen != null)
      {
        splashScreen.keyPressed(keyCode);
      }
      return;
    }
    int gameAction;
    try
    {
      gameAction = canvas.getGameAction(keyCode);
    }
    catch (IllegalArgumentException e)
    {
      gameAction = 0;
    }
    currentScreen.onKeyDown(keyCode, gameAction);
  }

  /**
   * Only while the chat screen is out of sight: the flag is raised and the chat opened as a tab.
   * The contact list is marked unread only on the change from no unread chats to some.
   */
  private void notifyChat(Object target)
  {
    if (currentScreen != chatScreen && nextScreen != chatScreen)
    {
      boolean hadUnread = MainController.hasUnreadChats;
      MainController.hasUnreadChats = true;
      openChat(target);
      if (!hadUnread && rosterScreen != null)
      {
        rosterScreen.markUnread();
      }
    }
  }

  /**
   * In the wizard, the chat opens as a tab but is not shown. The contact list must exist; it is
   * refreshed so the unread mark goes away.
   */
  public void showChat(Object target)
  {
    openChat(target);
    if (!wizardMode)
    {
      nextScreen = chatScreen;
      setCurrentScreen(chatScreen);
      hasUnreadChats = false;
    }
    showDeferredAlert();
    rosterScreen.refreshAfterChange();
  }

  /**
   * Only outside the wizard and with a chat screen: shows it, clears the unread flag, refreshes
   * the list and shows any held message.
   */
  public void showChats()
  {
    if (!wizardMode && chatScreen != null)
    {
      nextScreen = chatScreen;
      setCurrentScreen(chatScreen);
      hasUnreadChats = false;
      rosterScreen.refreshAfterChange();
      showDeferredAlert();
    }
  }

  /**
   * Clears the saved chat after showing it, so a second call does nothing.
   */
  public void returnToPreviousChat()
  {
    if (previousChatScreen != null)
    {
      hasUnreadChats = false;
      nextScreen = previousChatScreen;
      setCurrentScreen(nextScreen);
      previousChatScreen = null;
      showDeferredAlert();
    }
  }

  public void returnToContactScreen()
  {
    if (contactScreen != null)
    {
      nextScreen = contactScreen;
      setCurrentScreen(nextScreen);
    }
  }

  /**
   * The controller follows the loadAvatars setting; with it off, no avatar requests are made until
   * it changes.
   */
  public void requestAvatars()
  {
    avatarsActive = settings.loadAvatars;
    if (avatarsActive)
    {
      session.setListener(this);
      session.requestAvatars();
    }
  }

  public void requestAvatar(String jid, String resource)
  {
    if (avatarsActive)
    {
      session.setListener(this);
      session.requestAvatar(jid, resource);
    }
  }

  /**
   * A finished avatar, or a removed one (icon null). An owner that is a prefix of the own full JID
   * is the user: the list's header shows the picture. A contact's row draws its picture from
   * XmppConnection's cache (findIcon), so it only needs a repaint.
   */
  public void showAvatar(String owner, Image icon)
  {
    if (getFullJid().startsWith(owner))
    {
      account.setIcon(icon);
      if (rosterScreen != null)
      {
        rosterScreen.setAvatar(icon);
      }
    }
    repaint();
  }

  /**
   * Request by hash; skipped when there is no hash.
   */
  public void requestAvatarByHash(String jid, String hash)
  {
    if (avatarsActive && hash != null)
    {
      session.setListener(this);
      session.requestAvatarByHash(jid, hash);
    }
  }

  /**
   * Stanzas meant for the composer are dropped when none exists.
   */
  public void forwardToComposer(IqPacket packet, int result)
  {
    if (messageScreen != null)
    {
      messageScreen.handleStanza(packet, result);
    }
  }

  /**
   * Does nothing before the canvas exists.
   */
  public void repaint()
  {
    if (canvas != null)
    {
      canvas.repaint();
    }
  }

  public void closeDismissiblePopup()
  {
    if (popup != null && popup.isDismissible())
    {
      closePopup();
    }
  }

  /**
   * Cancels the ring timer, stops and closes the player and removes the popup; does nothing when
   * no call alert runs.
   */
  public void stopCallAlert()
  {
    if (callAlertTimer != null)
    {
      callAlertTimer.cancel();
      callAlertTimer = null;
      ui.stopSound();
      ui.closePlayer();
      closePopup();
    }
  }

  /**
   * Stops only when idle: not reconnecting and no unread items.
   */
  public void stopBlinkTimerIfIdle()
  {
    if (blinkTimer != null && !reconnecting && getUnreadTotal() < 1)
    {
      blinkTimer.cancel();
      blinkTimer = null;
    }
  }

  public void stopBlinkTimer()
  {
    if (blinkTimer != null)
    {
      blinkTimer.cancel();
      blinkTimer = null;
    }
  }

  /**
   * Only security exceptions produce a notice; others are ignored.
   */
  public void onError(Exception error)
  {
    if (error instanceof SecurityException)
    {
      showMessage(getText(RosterScreen.TXT_PERMISSION_DENIED), false, false);
    }
  }

  /**
   * A lookup started from search returns to the previous profile screen through dialog 49; other
   * lookups show a plain notice. The packet id must not be null.
   */
  private void showProfileError(IqPacket packet)
  {
    if (!packet.getId().equals("Quabedor_OtherProfileFromSearch"))
    {
      showMessage(getText(RosterScreen.TXT_PROFILE_UNAVAILABLE), false, false);
      return;
    }
    showDialog(49, selectedContact, getText(RosterScreen.TXT_PROFILE_UNAVAILABLE), previousProfileScreen);
  }

  /**
   * Voice messages need AMR. A progress dialog opens, and the contact list becomes the session
   * listener, so it receives the file-list reply.
   */
  public void startTransfer(Callback callback)
  {
    if (transferKind.equals("voicemessage") && !amrSupported)
    {
      showMessage(getText(RosterScreen.TXT_AUDIO_UNSUPPORTED), false, false);
      return;
    }
    showDialog(1, null, getText(RosterScreen.TXT_TRANSFER_WAIT), callback);
    session.setListener(rosterScreen);
    session.requestFileList(transferKind);
  }

  /**
   * Four outcomes. Test done and passed: true. Test done and failed: a notice and false. Test not
   * done but recording available: test dialog 62 opens, resend is kept for onVoiceTestResult, and
   * false. No recording: a notice and false.
   */
  public boolean checkVoice(boolean resend)
  {
    if (settings.voiceChecked)
    {
      if (settings.voiceChecked && !settings.voiceTestPassed)
      {
        showMessage(getText(RosterScreen.TXT_VOICE_UNAVAILABLE), false, false);
        return false;
      }
      return true;
    }
    if (recordingSupported)
    {
      showDialog(62, this);
      voiceChecked = resend;
      return false;
    }
    showMessage(getText(RosterScreen.TXT_VOICE_UNAVAILABLE), false, false);
    return false;
  }

  /**
   * Outside a test, a notice appears only for reported failures of the three listed types. During
   * a test, a permission failure shows the permission notice and leaves the test unresolved; any
   * other failure saves a failed test.
   */
  public void onFailure(Exception error, boolean report)
  {
    if (!voiceTesting)
    {
      if (report)
      {
        if (error instanceof SecurityException)
        {
          showMessage(getText(RosterScreen.TXT_RECORD_PERMISSION), true, false);
          return;
        }
        if (error instanceof IOException)
        {
          showMessage(getText(RosterScreen.TXT_RECORD_IO_ERROR), true, false);
          return;
        }
        if (error instanceof MediaException)
        {
          showMessage(getText(RosterScreen.TXT_RECORD_MEDIA_ERROR), true, false);
          return;
        }
      }
    }
    else
    {
      voiceTesting = false;
      if (error instanceof SecurityException)
      {
        showMessage(getText(RosterScreen.TXT_RECORD_PERMISSION), true, false);
        return;
      }
      onVoiceTestResult(false, false);
      showMessage(getText(RosterScreen.TXT_VOICE_UNAVAILABLE), false, false);
    }
  }

  /**
   * During a test, an empty recording fails it; otherwise composer mode 41 gets the audio. A
   * message recording goes to composer mode 40 with the recipients and its duration. goBack then
   * closes the recording dialog onto the composer, which is nextScreen.
   */
  public void onRecorded(byte[] audio, long duration)
  {
    if (voiceTesting)
    {
      voiceTesting = false;
      if (audio == null || audio.length <= 0)
      {
        saveVoiceTestResult(false);
        showMainScreen();
        showMessage(getText(RosterScreen.TXT_VOICE_UNAVAILABLE), true, false);
        return;
      }
      showComposer(41, null, false, null, audio, 0L);
    }
    else
    {
      showComposer(40, null, false, voiceRecipients, audio, duration);
    }
    goBack();
  }

  /**
   * Null without a shown phone group or without entries; otherwise the entries copied into an
   * array.
   */
  public ContactInfo[] getPhoneContacts()
  {
    Vector entries = null;
    if (getPhoneGroup() != null)
    {
      entries = getPhoneGroup().getContacts();
    }
    if (entries != null && entries.size() > 0)
    {
      ContactInfo[] phoneContacts = new ContactInfo[entries.size()];
      entries.copyInto(phoneContacts);
      return phoneContacts;
    }
    return null;
  }

  /**
   * Selection mode 9 with the phonebook entries, or with null when the phone group is hidden or
   * has no entry list.
   */
  public void showPhoneContactSelection()
  {
    PhoneGroup phoneGroup = getPhoneGroup();
    if (phoneGroup != null)
    {
      Vector entries = phoneGroup.getContacts();
      if (entries != null)
      {
        ContactInfo[] phoneContacts = new ContactInfo[entries.size()];
        entries.copyInto(phoneContacts);
        showSelection(9, phoneContacts);
        return;
      }
    }
    showSelection(9, null);
  }

  /**
   * Ends the wizard on the chats if any are open, otherwise on the contact list. A waiting
   * authorization request is shown next, with that screen remembered to return to.
   */
  public void finishWizard()
  {
    wizardMode = false;
    if (chatScreen != null && chatScreen.getItems() != null && chatScreen.getItems().size() > 0)
    {
      showChats();
    }
    else
    {
      showMainScreen();
    }
    RosterContact request = getFirstAuthRequest();
    if (request != null)
    {
      screenBeforeRequest = nextScreen;
      showContactScreen(1, request, false);
    }
  }

  /**
   * Registers itself as instance, builds the session and the shared objects, and checks the
   * device. Audio uses AMR when supported, otherwise MIDI, otherwise no extension, in which case
   * audioMimeType stays null.
   */
  public MainController(Quabedor midlet)
  {
    chatVibration = -1;
    audioExtension = null;
    alertVolume = 0;
    sessionReady = false;
    loggedOut = false;
    avatarsActive = true;
    instance = this;
    this.midlet = midlet;
    display = Display.getDisplay(this.midlet);
    session = new BoshSession(this, this);
    contactActions = new BoshSession(false);
    contacts = new Hashtable();
    serviceInfo = new BoshSession();
    platform = System.getProperty("microedition.platform");
    canvas = new GameCanvas(this);
    ui = new ChatView(false);
    numericKeys = ChatView.hasNumericKeys();
    recordingSupported = ChatView.canRecord();
    amrSupported = ChatView.isMediaTypeSupported("audio/amr");
    if (!amrSupported)
    {
      if (ChatView.isMediaTypeSupported("audio/midi"))
      {
        audioExtension = "mid";
        audioMimeType = "audio/midi";
      }
      else
      {
        audioExtension = null;
      }
    }
    else
    {
      audioExtension = "amr";
      audioMimeType = "audio/amr";
    }
    transferManager = XmppConnection.getInstance();
  }

  /**
   * The first time a composer opens in mode 30 or 32, dialog 7 asks its question first.
   * settings.voiceTesting records that it was asked, and loadAvatars marks the composer as waiting
   * for the answer (see onDialogOk and onDialogCancel for type 7, and continueAfterHint).
   * Otherwise the composer opens at once.
   */
  public void showComposer(int mode, Vector recipients, boolean single, RosterContact[] selection, byte[] audio, long duration)
  {
    messageScreen = null;
    messageScreen = new FileTransferScreen(mode, recipients, single, selection);
    messageScreen.setAudioData(audio);
    messageScreen.setDuration(duration);
    if (!settings.voiceTesting && (mode == 30 || mode == 32))
    {
      settings.voiceTesting = true;
      BoshSession.saveSettings(settings);
      showDialog(7, null, getText(RosterScreen.TXT_PICTURE_SIZE_QUESTION), this);
      loadAvatars = true;
      return;
    }
    activateComposer();
  }

  /**
   * The progress dialog reports to the profile screen; the reply arrives in handleStanza as a
   * profile-update result.
   */
  public void saveProfile(BoshSession profile, int mode)
  {
    showDialog(1, null, null, getText(RosterScreen.TXT_SAVING_PROFILE), profileScreen, null);
    session.setListener(this);
    session.updateProfile(profile, mode);
  }

  /**
   * An unknown JID gets a new RosterContact, and an AccountForm is created if none exists, so the
   * progress dialog has a callback.
   */
  public void requestProfile(String jid, int mode)
  {
    if (jid != null)
    {
      selectedContact = findContact(jid);
      if (selectedContact == null)
      {
        // Placeholder contact for an unknown JID, so its profile can still be requested and shown.
        selectedContact = new RosterContact(jid, null, null, "none", 8, null);
      }
    }
    if (profileScreen == null)
    {
      // A profile screen in mode 2 with an empty record, built here so that the dialog has a
      // callback.
      profileScreen = new AccountForm(2, new BoshSession(false, false, false), false);
    }
    showDialog(1, null, null, getText(RosterScreen.TXT_LOADING_PROFILE), profileScreen, null);
    session.setListener(this);
    session.requestProfile(jid, mode);
  }

  /**
   * A pending forced progress wins once. Resetting loggedIn and quitAfterLogout and setting
   * disconnectHandled makes a drop during this login try again (onDisconnected). The splash moves
   * to state 1 when progress is shown.
   */
  public void login(Callback callback, boolean showLoginProgress)
  {
    if (forceLoginProgress)
    {
      MainController.showLoginProgress = true;
      forceLoginProgress = false;
    }
    else
    {
      MainController.showLoginProgress = showLoginProgress;
    }
    loggedIn = false;
    quitAfterLogout = false;
    disconnectHandled = true;
    session.setListener(instance);
    if (MainController.showLoginProgress && splashScreen != null)
    {
      splashScreen.setState(1);
      repaint();
    }
    session.connect();
  }

  /**
   * Searches only the user groups and the default group, by exact title; null when there are no
   * groups.
   */
  public ContactGroup findGroup(String name)
  {
    if (groups != null && groups.size() != 0)
    {
      for (int index = getFirstContactGroupIndex(); index < groups.size(); index++)
      {
        ContactGroup group = (ContactGroup) groups.elementAt(index);
        if (group.title.equals(name))
        {
          return group;
        }
      }
    }
    return null;
  }

  /**
   * groups must exist; each user group and the default group update their entry for the contact.
   */
  public void updateContactInGroups(RosterContact contact)
  {
    int size = groups.size();
    for (int index = getFirstContactGroupIndex(); index < size; index++)
    {
      ((ContactGroup) groups.elementAt(index)).updateEntry(contact);
    }
  }

  /**
   * Only contacts present in the table are removed, both from the table and from every user group
   * and the default group.
   */
  public void removeContact(RosterContact contact)
  {
    if (contact != null && contacts.get(contact.jid) != null)
    {
      if (contacts != null)
      {
        contacts.remove(contact.jid);
      }
      int size = groups.size();
      for (int index = getFirstContactGroupIndex(); index < size; index++)
      {
        ((ContactGroup) groups.elementAt(index)).removeEntry(contact);
      }
    }
  }

  /**
   * Stores the contact and files it under each named group, creating a group for a new name; new
   * groups go before the last element, the default group. The loop skips the default group's name,
   * and every contact ends up in the default group once. The default group must exist, which
   * buildRoster ensures.
   */
  public void addContact(RosterContact contact)
  {
    contacts.put(contact.jid, contact);
    if (contact.groups != null)
    {
      for (int index = 0; index < contact.groups.length; index++)
      {
        String groupName = contact.groups[index];
        if (groupName != null && !groupName.equals(getText(RosterScreen.TXT_DEFAULT_GROUP)))
        {
          ContactGroup group = findGroup(groupName);
          if (group == null)
          {
            group = new ContactGroup(groupName);
            group.refresh(settings.avatarsActive, settings.wizardMode);
            if (groups.size() > 0)
            {
              groups.insertElementAt(group, groups.size() - 1);
            }
            else
            {
              groups.addElement(group);
            }
          }
          group.addEntry(contact);
        }
      }
    }
    findGroup(getText(RosterScreen.TXT_DEFAULT_GROUP)).addEntry(contact);
  }

  /**
   * A contact whose JID already matches is reported by name; otherwise a subscription request (5)
   * is sent and a notice shown.
   */
  public void addContactByJid(String jid)
  {
    RosterContact[] all = getContacts();
    for (int index = 0; index < all.length; index++)
    {
      if (all[index].matchesJid(jid))
      {
        String name = all[index].getDisplayName();
        showDialog(3, null, getText(RosterScreen.TXT_CONTACT_EXISTS, name), this);
        return;
      }
    }
    session.sendSubscription(5, jid, null, 0);
    showMessage(getText(RosterScreen.TXT_REQUEST_SENT), false, false);
  }

  /**
   * The URL is built from the session domain. ConnectThread starts only when platformRequest
   * accepted it.
   */
  public void openWapSite()
  {
    String url = new StringBuffer().append("http://services.").append(getDomain()).append("/redir/mobile/wapclient")
        .toString();
    boolean opened = true;
    try
    {
      Quabedor.getInstance().platformRequest(url);
    }
    catch (ConnectionNotFoundException e)
    {
      opened = false;
      showDialog(3, null, getText(RosterScreen.TXT_OPEN_URL_FAILED, url), this);
    }
    if (opened)
    {
      new ConnectThread(this).start();
    }
  }

  /**
   * Checks for name.domain in the services list; with domain d, hasService("x") looks for "x.d".
   */
  public boolean hasService(String name)
  {
    if (services != null)
    {
      return services.contains(new StringBuffer().append(name).append(".").append(getDomain()).toString());
    }
    return false;
  }

  /**
   * True for the moderator role without admin or owner affiliation; false when either attribute is
   * missing.
   */
  private boolean isModeratorOnly(Presence presence)
  {
    String affiliation = BoshSession.getAffiliation(presence.findChild("x"));
    String role = BoshSession.getRole(presence.findChild("x"));
    if (affiliation != null && role != null && !affiliation.equals("admin") && !affiliation.equals("owner") && role.equals("moderator"))
    {
      return true;
    }
    return false;
  }

  /**
   * Integer parse for attribute values; null or non-numeric input gives -1.
   */
  private static int parseCount(String value)
  {
    if (value == null)
    {
      return -1;
    }
    try
    {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }

  /**
   * Splits at the first =, so "7=a=b" gives name 7 and value a=b. The name must equal the key
   * exactly; a line without = gives null.
   */
  private static String parseEntry(String key, String line)
  {
    int separator = line.indexOf("=");
    if (separator > -1 && !line.equals(""))
    {
      String name = line.substring(0, separator);
      String value = line.substring(separator + 1);
      if (name.equals(key))
      {
        return value;
      }
    }
    return null;
  }

  /**
   * Lowercases and strips the resource, so "U@D/phone" is looked up as "u@d".
   */
  public RosterContact findContact(String jid)
  {
    if (jid != null)
    {
      String bare = jid.toLowerCase();
      int slash = bare.indexOf("/");
      if (slash != -1)
      {
        bare = bare.substring(0, slash);
      }
      Object found = contacts.get(bare);
      if (found != null)
      {
        return (RosterContact) found;
      }
    }
    return null;
  }

  /**
   * The order follows the Hashtable's enumeration, which is unspecified.
   */
  public RosterContact[] getContacts()
  {
    RosterContact[] all = new RosterContact[contacts.size()];
    Enumeration enumeration = contacts.elements();
    int size = contacts.size();
    for (int index = 0; index < size; index++)
    {
      all[index] = (RosterContact) enumeration.nextElement();
    }
    return all;
  }

  /**
   * Insertion sort by lowercased display name; a contact whose name equals one already placed goes
   * before it. With onlineOnly, only contacts for which needsAttention is true are kept. Null when
   * there are no contacts.
   */
  public Vector getSortedContacts(boolean onlineOnly)
  {
    int size = contacts.size();
    if (contacts != null && size > 0)
    {
      Vector sorted = new Vector(size);
      Enumeration enumeration = contacts.elements();
      for (int index = 0; index < size; index++)
      {
        RosterContact contact = (RosterContact) enumeration.nextElement();
        if (!onlineOnly || contact.needsAttention())
        {
          if (sorted.size() != 0)
          {
            int sortedSize = sorted.size();
            boolean inserted = false;
            for (int position = 0; position < sortedSize; position++)
            {
              RosterContact other = (RosterContact) sorted.elementAt(position);
              String name = contact.getDisplayName();
              String otherName = other.getDisplayName();
              if (name.toLowerCase().compareTo(otherName.toLowerCase()) <= 0)
              {
                inserted = true;
                sorted.insertElementAt(contact, position);
                break;
              }
            }
            if (!inserted)
            {
              sorted.addElement(contact);
            }
            continue;
          }
          sorted.addElement(contact);
        }
      }
      return sorted;
    }
    return null;
  }

  /**
   * Calls from the user's own full JID are not recorded. A widget call gets a new contact;
   * otherwise the caller is looked up directly, then under two subdomains of the session domain
   * with @ replaced by %, and a caller still unknown is not recorded.
   */
  public void addCallRecord(String jid, String source)
  {
    if (jid != null && !jid.toLowerCase().equals(getFullJid().toLowerCase()))
    {
      RosterContact contact;
      if (source != null && source.equals("widget"))
      {
        contact = new RosterContact(jid, null, null, null, 0, null);
      }
      else
      {
        contact = findContact(jid);
        if (contact == null)
        {
          contact = findContact(new StringBuffer().append(jid.replace('@', '%')).append("@live.").append(getDomain())
              .toString());
          if (contact == null)
          {
            contact = findContact(new StringBuffer().append(jid.replace('@', '%')).append("@gtalk.").append(getDomain())
                .toString());
          }
        }
      }
      if (contact != null)
      {
        Vector calls = BoshSession.loadRecords(4, false);
        int index;
        if (calls != null)
        {
          index = 0;
          while (true)
          {
            if (index >= calls.size())
            {
              index = -1;
              break;
            }
            BoshSession record = (BoshSession) calls.elementAt(index);
            // The first unread call record (authenticated false) from this jid is updated instead
            // of adding a second one.
            if (record.birthMonth.equals(jid) && !record.authenticated)
            {
              break;
            }
            index++;
          }
        }
        else
        {
          index = -1;
        }
        if (index != -1)
        {
          BoshSession.updateRecord(4, ((BoshSession) calls.elementAt(index)).kind, false, 1, false);
        }
        else
        {
          // A new call record for this jid, with the contact's display name.
          BoshSession.storeRecord(4, new BoshSession(0, jid, contact.getDisplayName(), null, false, 1), "");
        }
        // The contact list and the unread summary show the change.
        if (rosterScreen != null)
        {
          rosterScreen.refreshAfterChange();
          showUnreadSummary(false);
        }
      }
    }
  }

  /**
   * Kind 1 only brings the canvas back, unless a text box is shown. 2 plays the chat sound and
   * vibration, 3 the alert sound and vibration (silent in the wizard), 4 the call ring, 5 the
   * ready-to-call sound and vibration. A volume or vibration of 0 in the settings turns that part
   * off.
   */
  public void playNotification(int kind)
  {
    switch (kind)
    {
      case 1:
        if (textForm != null && textForm.isShown())
        {
          break;
        }
        showCanvas();
        return;
      case 2:
        if (textForm == null || !textForm.isShown())
        {
          showCanvas();
        }
        if (settings.chatVolume > 0)
        {
          ui.playSound("chat", settings.chatVolume);
        }
        if (settings.chatVibration > 0)
        {
          vibrate(settings.chatVibration);
        }
        break;
      case 3:
        if (!wizardMode)
        {
          if (settings.alertVolume > 0)
          {
            ui.playSound("chat", settings.alertVolume);
          }
          if (settings.alertVibration > 0)
          {
            vibrate(settings.alertVibration);
            return;
          }
        }
        break;
      case 4:
        showCanvas();
        if (settings.callVolume > 0)
        {
          ui.prepareSound("call");
          ui.playPrepared(settings.callVolume);
        }
        // A call alert still running gives way to this one, so no timer is left ringing.
        if (callAlertTimer != null)
        {
          callAlertTimer.cancel();
        }
        callAlertTimer = new Timer();
        // UpdateTask runs at once and then every 4000 ms, counting down from 10.
        callAlertCount = 10;
        callAlertTimer.schedule(new UpdateTask(this), 0L, 4000);
        return;
      case 5:
        if (settings.callVolume > 0)
        {
          ui.playSound("readytocall", settings.callVolume);
        }
        if (settings.callVibration > 0)
        {
          vibrate(settings.callVibration);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Dialog OK by type: 14 opens the upgrade URL and exits once the platform accepts it; 9 and 10
   * log in again; 2, 3 and 40 close; 44 opens info page 18; 43 and 46 open info page 24; 53 and 54
   * open versionInfo as a link; 7 opens settings page 10; 58 and 61 start recording; 62 starts the
   * voice test. Other types do nothing.
   */
  public void onDialogOk(int type)
  {
    if (type != 14)
    {
      if (type == 9 || type == 10)
      {
        goBack();
        login(this, true);
        return;
      }
      if (type == 2 || type == 3 || type == 40)
      {
        goBack();
        return;
      }
      if (type == 44)
      {
        showInfoPage(18);
        return;
      }
      if (type != 43 && type != 46)
      {
        if (type != 53 && type != 54)
        {
          if (type == 7)
          {
            showSettings(10);
            goBack();
            return;
          }
          if (type == 58)
          {
            startRecording();
            return;
          }
          if (type == 62)
          {
            voiceTesting = true;
            chatVibration = 63;
            recorder = new BoshSession(this);
            // Voice test: state 63 and a short recording whose result goes to onRecorded.
            recorder.startRecording(5000);
            return;
          }
          if (type == 61)
          {
            startRecording();
            return;
          }
        }
        else if (versionInfo != null)
        {
          try
          {
            // platformRequest returns true when the MIDlet must exit before the request can run;
            // the application then exits.
            boolean mustExit = Quabedor.getInstance().platformRequest(versionInfo);
            goBack();
            if (mustExit)
            {
              Quabedor.exitApp();
            }
            return;
          }
          catch (Exception e)
          {
            showMessage(getText(RosterScreen.TXT_LINK_FAILED), true, false);
            return;
          }
        }
      }
      else
      {
        showInfoPage(24);
      }
    }
    else
    {
      boolean opened = true;
      try
      {
        if (rosterVersion != null)
        {
          Quabedor.getInstance().platformRequest(rosterVersion);
        }
      }
      catch (ConnectionNotFoundException e)
      {
        opened = false;
        showMessage(getText(RosterScreen.TXT_UPGRADE_FAILED, rosterVersion), false, false);
      }
      if (opened)
      {
        Quabedor.exitApp();
        return;
      }
    }
  }

  /**
   * Dialog Cancel by type: 1 logs out and quits; 9 and 10 exit; 14, 53, 54, 35, 43, 38, 58 and 62
   * go back; 44 shows dialog 32; 46 shows the chats; 7 opens the waiting composer; 59 finishes the
   * recording; 63 cancels the test recording and asks again with 62; 61 shows the contact list.
   * Any type not listed exits the application.
   */
  public void onDialogCancel(int type)
  {
    if (0 != 0)
    {
      Quabedor.exitApp();
      return;
    }
    if (type != 1 && type != 1)
    {
      if (type != 9 && type != 10)
      {
        if (type != 14 && type != 53 && type != 54)
        {
          if (type != 35)
          {
            if (type != 44)
            {
              if (type != 43)
              {
                if (type == 46)
                {
                  showChats();
                  return;
                }
                if (type == 38)
                {
                  goBack();
                  return;
                }
                if (type != 7)
                {
                  if (type != 59)
                  {
                    if (type != 63)
                    {
                      if (type == 61)
                      {
                        showMainScreen();
                        return;
                      }
                      if (type != 62 && type != 58)
                      {
                        Quabedor.exitApp();
                        return;
                      }
                      goBack();
                      return;
                    }
                    closeDialog();
                    if (recorder != null)
                    {
                      recorder.cancelRecording();
                    }
                    showDialog(62, this);
                  }
                  else if (recorder != null)
                  {
                    recorder.finishRecording();
                    return;
                  }
                  return;
                }
                // Type 7 is the first camera use's question; No still opens the waiting composer.
                loadAvatars = false;
                activateComposer();
                return;
              }
              goBack();
              return;
            }
            showDialog(32, this);
            return;
          }
          goBack();
          return;
        }
        goBack();
        return;
      }
      Quabedor.exitApp();
      return;
    }
    endSession(true, false);
  }

  /**
   * Turning it on shows the reconnect popup, unless the user closed it before (hideRooms on the
   * controller), and starts blinking. Turning it off stops blinking when idle, closes a reconnect
   * popup and lets the popup show again next time.
   */
  public void setReconnecting(boolean active)
  {
    reconnecting = active;
    if (active)
    {
      if (!hideRooms)
      {
        showPopup(Popup.create(2, getText(RosterScreen.TXT_RECONNECTING), this, currentScreen, null, getText(RosterScreen.TXT_RECONNECT_COMMAND), getText(RosterScreen.TXT_CLOSE_COMMAND), null));
      }
      startBlinkTimer(500L);
      return;
    }
    stopBlinkTimerIfIdle();
    if (popup != null && popup.isReconnectNotice())
    {
      closePopup();
    }
    hideRooms = false;
  }

  /**
   * Lists the nonzero counts of messages, notifications, calls, files and voicemails; slots 3 and
   * 4 are left out. Example: 2 in slot 0 and 1 in slot 2 give the header, then a line with 2 and
   * the messages label and one with 1 and the calls label. Nothing shows when every count is 0 or
   * the wizard runs.
   */
  public void showUnreadSummary(boolean recount)
  {
    if (recount)
    {
      updateCounters();
    }
    StringBuffer buffer = new StringBuffer();
    buffer.append(getText(RosterScreen.TXT_UNREAD_HEADER));
    boolean any = false;
    if (counters[0] > 0)
    {
      buffer.append(new StringBuffer().append("\n").append(counters[0]).append(" ").append(getText(RosterScreen.TXT_UNREAD_MESSAGES)).toString());
      any = true;
    }
    if (counters[1] > 0)
    {
      buffer.append(new StringBuffer().append("\n").append(counters[1]).append(" ").append(getText(RosterScreen.TXT_UNREAD_NOTIFICATIONS)).toString());
      any = true;
    }
    if (counters[2] > 0)
    {
      buffer.append(new StringBuffer().append("\n").append(counters[2]).append(" ").append(getText(RosterScreen.TXT_UNREAD_CALLS)).toString());
      any = true;
    }
    if (counters[5] > 0)
    {
      buffer.append(new StringBuffer().append("\n").append(counters[5]).append(" ").append(getText(RosterScreen.TXT_UNREAD_FILES)).toString());
      any = true;
    }
    if (counters[6] > 0)
    {
      any = true;
      buffer.append(new StringBuffer().append("\n").append(counters[6]).append(" ").append(getText(RosterScreen.TXT_UNREAD_VOICEMAIL)).toString());
    }
    if (any && !wizardMode)
    {
      showPopup(Popup.create(1, buffer.toString(), this, currentScreen, null, getText(RosterScreen.TXT_SUMMARY_COMMAND), getText(RosterScreen.TXT_CLOSE_COMMAND), null));
    }
  }

  /**
   * Result 3 puts the pending status message and photo hash on the account, redraws the list if
   * either changed, and closes the form. Result 4 closes it and shows the server's error text or a
   * generic one. Other results are ignored.
   */
  public void onProfileUpdateResult(IqPacket packet, int result)
  {
    if (result != 4)
    {
      if (result == 3)
      {
        boolean changed = false;
        if (pendingStatusMessage != null)
        {
          account.setStatusMessage(pendingStatusMessage);
          pendingStatusMessage = null;
          changed = true;
        }
        if (pendingPhotoHash != null)
        {
          account.setPhotoHash(pendingPhotoHash);
          pendingPhotoHash = null;
          changed = true;
        }
        if (changed)
        {
          rosterScreen.resetAndRepaint();
        }
        finishProfileUpdate(packet);
        return;
      }
    }
    else
    {
      String message = BoshSession.getErrorMessage(packet);
      if (message == null)
      {
        message = getText(RosterScreen.TXT_GENERIC_ERROR);
      }
      finishProfileUpdate(packet);
      showMessage(message, true, false);
    }
  }

  private void onContactProfileResult(IqPacket packet, int result)
  {
    // Closes the loading dialog first.
    goBack();
    if (result != 4)
    {
      if (result == 3)
      {
        BoshSession profile = BoshSession.parseProfile(packet);
        if (!profile.isEmpty())
        {
          // The mode follows the request id: 6 from search, 7 from a request, 8 from a chat room,
          // 5 otherwise.
          int mode = 5;
          profile.owner = selectedContact;
          if (!packet.getId().equals("Quabedor_OtherProfileFromSearch"))
          {
            if (!packet.getId().equals("Quabedor_OtherProfileFromRequest"))
            {
              if (packet.getId().equals("Quabedor_OtherProfileFromChatRoom"))
              {
                mode = 8;
              }
            }
            else
            {
              mode = 7;
            }
          }
          else
          {
            mode = 6;
          }
          showProfile(mode, profile, false, false);
          return;
        }
        showProfileError(packet);
      }
      return;
    }
    // Error 10 is handled like an empty profile; other errors show the server's text or a generic
    // one.
    if (BoshSession.getErrorCode(packet) != 10)
    {
      String message = BoshSession.getErrorMessage(packet);
      if (message == null)
      {
        message = getText(RosterScreen.TXT_GENERIC_ERROR);
      }
      showMessage(message, true, false);
      return;
    }
    showProfileError(packet);
  }

  /**
   * The login's own profile request only updates the account's status message and photo hash.
   * Other requests open the profile form in the mode getProfileMode picks; error 10 opens it
   * empty, and other errors show a notice and end the wizard if it runs. goBack then closes the
   * loading dialog.
   */
  public void onProfileResult(IqPacket packet, int result)
  {
    String id = packet.getId();
    boolean loginProfile = false;
    if (id != null && "Quabedor_ProfileLogin_Get".equals(id))
    {
      loginProfile = true;
    }
    if (result == 4)
    {
      if (!loginProfile)
      {
        if (BoshSession.getErrorCode(packet) != 10)
        {
          String message = BoshSession.getErrorMessage(packet);
          if (message == null)
          {
            message = getText(RosterScreen.TXT_GENERIC_ERROR);
          }
          if (wizardMode)
          {
            finishWizard();
          }
          showMessage(message, true, false);
          return;
        }
        showProfile(getProfileMode(packet), new BoshSession(false, false, false), packet.getId().equals("Quabedor_ProfileWizard_Get"), false);
        goBack();
      }
    }
    else if (result == 3)
    {
      BoshSession profile = BoshSession.parseProfile(packet);
      account.setStatusMessage(profile.note);
      account.setPhotoHash(profile.detail);
      if (!loginProfile)
      {
        showProfile(getProfileMode(packet), profile, packet.getId().equals("Quabedor_ProfileWizard_Get"), false);
        goBack();
        return;
      }
    }
  }

  /**
   * Type 3 is a notice, 40 an error. With deferIfBusy and a shown dialog that may not be replaced,
   * the message is held in deferredAlert instead, a newer one replacing an older one.
   */
  public void showMessage(String message, boolean error, boolean deferIfBusy)
  {
    boolean showNow = true;
    if (currentScreen != null && currentScreen instanceof AlertScreen && deferIfBusy && !((AlertScreen) currentScreen).canReplace())
    {
      showNow = false;
    }
    int type = 3;
    if (error)
    {
      type = 40;
    }
    if (!showNow)
    {
      if (deferredAlert != null)
      {
        synchronized (deferredAlert)
        {
          deferredAlert = null;
          deferredAlert = new AlertScreen(type, null, message, instance);
          return;
        }
      }
      deferredAlert = new AlertScreen(type, null, message, instance);
      return;
    }
    showDialog(type, null, message, instance);
  }

  /**
   * Action 1 removes the handled request, the oldest. The next request then opens in the contact
   * screen; with none left, the screen from before the requests comes back (refreshed when it is
   * the contact list), or else the main screen. Other actions do nothing.
   */
  public void onAuthRequestHandled(int action, int unused)
  {
    if (action == 1)
    {
      synchronized (authRequests)
      {
        if (authRequests.size() > 0)
        {
          authRequests.removeElementAt(0);
        }
      }
      RosterContact request = getFirstAuthRequest();
      if (request == null)
      {
        if (screenBeforeRequest != null)
        {
          if (screenBeforeRequest instanceof ChatScreen)
          {
            rosterScreen.refreshAfterChange();
          }
          nextScreen = screenBeforeRequest;
          setCurrentScreen(screenBeforeRequest);
          screenBeforeRequest = null;
          return;
        }
        showMainScreen();
        rosterScreen.refreshAfterChange();
        return;
      }
      showContactScreen(1, request, false);
    }
  }

  /**
   * Disposes any dialog and returns to nextScreen, or opens the login form when there is none. A
   * chat screen with no chats left gives way to the contact list, and returning to the contact
   * list ends the wizard and refreshes the list. currentScreen is set directly, so no back screen
   * is recorded.
   */
  public void goBack()
  {
    if (dialog != null)
    {
      dialog.dispose();
    }
    if (nextScreen == null)
    {
      showLogin(2);
    }
    else
    {
      currentScreen = nextScreen;
    }
    dialog = null;
    if (currentScreen != null)
    {
      if (currentScreen instanceof RosterScreen && chatScreen.getItems().size() <= 0)
      {
        currentScreen = rosterScreen;
      }
      currentScreen.setSelection(-1);
      if (currentScreen == rosterScreen)
      {
        if (wizardMode)
        {
          wizardMode = false;
        }
        rosterScreen.refreshAfterChange();
      }
    }
    repaint();
  }

  /**
   * The screens' Back and Cancel: the screen (nextScreen), with any dialog over it, closes, and the
   * screen it was opened from comes back.
   */
  public void closeScreen()
  {
    if (nextScreen != null && nextScreen.backScreen != null)
    {
      nextScreen = nextScreen.backScreen;
    }
    goBack();
  }

  /**
   * Ends wizard mode and drops the splash and the login form. When the inbox popup saved a chat
   * (voiceTestPassed on the controller), that chat comes back instead. Otherwise the contact list
   * becomes both next and current without setCurrentScreen, a held message is shown, and the saved
   * screens and the recorder are forgotten.
   */
  public void showMainScreen()
  {
    if (wizardMode)
    {
      wizardMode = false;
    }
    if (splashScreen != null)
    {
      splashScreen.dismiss();
    }
    loginScreen = null;
    splashScreen = null;
    if (voiceTestPassed)
    {
      voiceTestPassed = false;
      returnToPreviousChat();
      return;
    }
    showRoster();
    nextScreen = rosterScreen;
    currentScreen = rosterScreen;
    rosterScreen.showDefault();
    showDeferredAlert();
    previousProfileScreen = null;
    previousChatScreen = null;
    recorder = null;
  }

  /**
   * Order matters: loggedOut is set before session.logout, so onDisconnected does not log in
   * again, and forceLoginProgress makes the next login show progress. The account stays but loses
   * its password and saved-login flag.
   */
  public void logout()
  {
    loggedOut = true;
    sessionReady = false;
    loginCompleted = false;
    rosterInvalid = true;
    forceLoginProgress = true;
    roomsEnabled = true;
    resetFeatures();
    session.logout();
    rosterScreen = null;
    closePopup(); // the unread summary belongs to the roster; its OK would reach no roster
    clearCache(); // the next user starts without this user's contacts, groups and open chats
    BoshSession.resetData();
    popup = null; // an unread summary counted the inbox just emptied, and would take the login form's keys
    BoshSession.saveRoster(null);
    if (account == null)
    {
      // Loads the stored account when none is set.
      account = BoshSession.loadAccount();
    }
    account.savedLogin = false;
    account.password = "";
    BoshSession.saveAccount(account);
    firstLogin = false;
    showLogin(3);
    if (joinedRooms != null)
    {
      joinedRooms.removeAllElements();
    }
  }

  /**
   * Three starts. A saved login connects on the animated splash; a stored account without a saved
   * login gets the login form; no stored account starts registration on splash state 2. A saved
   * login with connection mode 3 asks with dialog 8 unless startupMode holds 1 or 2.
   */
  public void startLogin()
  {
    account = BoshSession.loadAccount();
    if (account != null)
    {
      setAccount(account, false);
      if (account.savedLogin)
      {
        // The wizard follows this login unless setup has finished.
        firstLogin = !settings.setupDone;
        showSplash(1, true);
        if (settings.connectionMode == 3 && (settings.startupMode == 1 || settings.startupMode == 2))
        {
          // A connection type remembered in the startup dialog (AlertScreen modes 8-10): no question.
          session.selectConnectionMode(settings.startupMode);
          login(this, true);
          return;
        }
        if (settings.connectionMode == 3)
        {
          showDialog(8, null, null, getText(RosterScreen.TXT_CONNECTION_CHOICE), null, null);
          return;
        }
        login(this, true);
        return;
      }
      firstLogin = false;
      showLogin(3);
      showCanvas();
      return;
    }
    firstLogin = true;
    showSplash(2, true);
    beginRegistration();
  }

  /**
   * The room list goes after the phone group, or first without one, and is filled from the stored
   * rooms.
   */
  public void addRoomGroup()
  {
    RecentList roomGroup = new RecentList(getText(RosterScreen.TXT_ROOMS_GROUP));
    int position = !settings.hidePhonebook && Quabedor.hasPhonebook() ? 1 : 0;
    groups.insertElementAt(roomGroup, position);
    Contact[] rooms = BoshSession.loadRooms();
    if (rooms != null)
    {
      roomGroup.setAll(rooms);
    }
  }

  /**
   * Saves the settings, then applies what changed since the showSettings snapshot; without a
   * snapshot nothing more happens. The phone group is removed from or added at index 0, the room
   * list removed from or added after it, and the user groups refreshed when a display setting
   * changed.
   */
  public void applySettings()
  {
    BoshSession.saveSettings(settings);
    if (previousSettings != null)
    {
      if (settings.hidePhonebook != previousSettings.hidePhonebook)
      {
        if (settings.hidePhonebook)
        {
          groups.removeElementAt(0);
        }
        else
        {
          addPhoneGroup();
        }
      }
      if (settings.hideRooms != previousSettings.hideRooms)
      {
        if (settings.hideRooms)
        {
          int position = !settings.hidePhonebook && Quabedor.hasPhonebook() ? 1 : 0;
          groups.removeElementAt(position);
        }
        else
        {
          addRoomGroup();
        }
      }
      if (settings.avatarsActive != previousSettings.avatarsActive || settings.wizardMode != previousSettings.wizardMode || settings.hideRooms != previousSettings.hideRooms || settings.hidePhonebook != previousSettings.hidePhonebook)
      {
        int size = groups.size();
        for (int index = getFirstContactGroupIndex(); index < size; index++)
        {
          ((ContactGroup) groups.elementAt(index)).refresh(settings.avatarsActive, settings.wizardMode);
        }
        // With the same groups as before, the list refreshes in place; otherwise it is handed the
        // changed group vector.
        if (settings.hideRooms == previousSettings.hideRooms && settings.hidePhonebook == previousSettings.hidePhonebook)
        {
          rebuildRoster();
        }
        else
        {
          MainController.rosterScreen.setGroups(groups);
        }
      }
      // Avatars switched on are asked for (the cached ones show at once); switched off, the list
      // draws none.
      if (settings.loadAvatars != previousSettings.loadAvatars)
      {
        requestAvatars();
      }
      if (settings.textSize != previousSettings.textSize || settings.textStyle != previousSettings.textStyle)
      {
        // Text size or style changed: fonts and scaled items are reset, and the chat and contact
        // screens are laid out again.
        ChatView.setFixedTextSize(false);
        ScaledItem.reset();
        if (chatScreen != null && chatScreen.getItems() != null && chatScreen.getItems().size() > 0)
        {
          chatScreen.initLayout();
          chatScreen.reset();
        }
        ChatView roster = MainController.rosterScreen;
        if (roster != null)
        {
          roster.initLayout();
          roster.resetAndRepaint();
          // The list built anew is laid out with the new fonts and takes the keys again.
          roster.updateItems();
        }
      }
      previousSettings = null;
    }
  }

  /**
   * Runs after authentication. Requests the services, the own profile and avatars, then either reuses
   * the roster in memory or fetches one.
   */
  private void onLoggedIn()
  {
    loggedIn = true;
    registering = false;
    // The account is saved as soon as the login is accepted.
    BoshSession.saveAccount(account);
    if (BoshSession.getClientId() == null)
    {
      // The client id is created once and then kept.
      BoshSession.createClientId();
    }
    session.setListener(this);
    session.requestServices(); // the gateways among the server's services (hasService), isServicesResult
    Vector pending = BoshSession.loadRequests();
    if (pending != null && pending.size() <= 0)
    {
    }
    session.setListener(this);
    // The own profile (mode 8) supplies the account's status message and photo hash, through
    // onProfileResult.
    session.requestProfile(null, 8);
    requestAvatars();
    // On a reconnect with a roster still in memory, the roster is not fetched again. Every
    // contact's presenceType is set to 3 and the own presence is resent; status 5 is sent as
    // invisible presence.
    // A login with progress (a drop before the login finished, or a reconnect the user asked
    // for) fetches the roster again, so it ends on the contact list or the wizard.
    if (!showLoginProgress && rosterScreen != null && !rosterInvalid)
    {
      RosterContact[] all = getContacts();
      for (int index = 0; index < all.length; index++)
      {
        if (all[index].presenceType != 3)
        {
          all[index].presenceType = 3;
        }
      }
      if (serviceInfo.active)
      {
        features = ChatView.joinWithDelimiter(" ", features, BoshSession.extraFeature);
      }
      if (account.status != 5)
      {
        session.sendPresence(2, null, "10", account.status, account.getStatusMessage(), account.getPresenceData());
        return;
      }
      session.sendInvisiblePresence(null, "10", account.getStatusMessage(), account.getPresenceData());
      return;
    }
    // settings.loggedOut is set once a roster and its version were saved. The version is then
    // asked for first, so a matching version reuses the stored roster (splash state 5); otherwise
    // the full roster is fetched (splash state 4).
    if (settings.loggedOut)
    {
      if (showLoginProgress)
      {
        showSplash(5, true);
      }
      session.requestRosterVersion();
      return;
    }
    if (showLoginProgress)
    {
      showSplash(4, true);
    }
    session.requestRoster();
  }

  /**
   * Dispatches IQ results and errors by request kind; result 4 is the error branch. Anything after
   * a logout, and any element that is not an IQ, is ignored.
   */
  public void handleStanza(XmlElement element, int result)
  {
    if (!loggedOut && element instanceof IqPacket)
    {
      IqPacket packet = (IqPacket) element;
      if (result != 4)
      {
        // Login accepted. The same user as the stored account goes straight on; a different user
        // first fetches the server items, whose reply sets the room features and then continues
        // the login.
        if (BoshSession.isAuthResult(packet))
        {
          if (BoshSession.loadAccount() != null && account.userName.equals(BoshSession.loadAccount().userName))
          {
            onLoggedIn();
            return;
          }
          session.setListener(this);
          session.requestServerItems();
          return;
        }
        if (BoshSession.isServerItemsResult(packet))
        {
          applyFeatures(packet, false);
          onLoggedIn();
          return;
        }
        // Registration accepted: log in with the same credentials; the wizard follows.
        if (BoshSession.isRegistrationResult(packet))
        {
          registering = false;
          firstLogin = true; // a new account, also when the form's splash has dropped loginScreen
          if (loginScreen != null)
          {
            RegisterForm.setStrictMode(false);
            if (loginScreen.getMode() == 2)
            {
              firstLogin = true;
            }
          }
          session.login(account.userName, account.password);
          return;
        }
        if (!BoshSession.isRosterResult(packet))
        {
          if (!BoshSession.isRosterVersionResult(packet))
          {
            if (!BoshSession.isServiceInfoResult(packet))
            {
              if (!BoshSession.isServiceTypeResult(packet))
              {
                if (!BoshSession.isVersionResult(packet))
                {
                  // Server notifications. Each one from a known contact is compared with the
                  // stored ones by messageId: a known one gets setFlag with false instead of being
                  // stored again, and a new one is stored with its kind. Only the last item of the
                  // batch opens a dialog and is acknowledged. A reply without items asks for the
                  // next batch.
                  if (BoshSession.isNotificationsResult(packet))
                  {
                    BoshSession[] stored = null;
                    Vector notices = BoshSession.loadRecords(3, false);
                    if (notices != null && notices.size() > 0)
                    {
                      stored = new BoshSession[notices.size()];
                      notices.copyInto(stored);
                    }
                    BoshSession[] received = BoshSession.parseNotifications(packet);
                    if (received == null)
                    {
                      session.setListener(this);
                      session.requestNextNotifications();
                      return;
                    }
                    // Senders not in the roster are skipped.
                    for (int index = 0; index < received.length; index++)
                    {
                      RosterContact contact = findContact(received[index].birthMonth);
                      if (contact != null)
                      {
                        received[index].gender = contact.getDisplayName();
                        String text = BoshSession.getNotificationText(packet, index);
                        if (text == null)
                        {
                          text = "";
                        }
                        boolean isNew = true;
                        if (stored != null)
                        {
                          String messageId = received[index].messageId;
                          int match = 0;
                          while (true)
                          {
                            if (match < stored.length)
                            {
                              if (stored[match].messageId == null || !stored[match].messageId.equals(messageId))
                              {
                                match++;
                                continue;
                              }
                            }
                            else
                            {
                              match = -1;
                            }
                            if (match != -1)
                            {
                              isNew = false;
                              BoshSession.setFlag(3, stored[match].kind, false);
                            }
                            break;
                          }
                        }
                        if (isNew)
                        {
                          String type = BoshSession.getNotificationType(packet, index);
                          if (type != null)
                          {
                            received[index].stage = getNotificationKind(type);
                          }
                          BoshSession.storeRecord(3, received[index], text);
                          if (index == received.length - 1 && type != null)
                          {
                            showDialog(getNotificationKind(type), contact, text, this);
                            session.acknowledge(received[index].messageId);
                          }
                        }
                      }
                    }
                  }
                  else if (!BoshSession.isNetworkInfoResult(packet))
                  {
                    if (BoshSession.isServicesResult(packet))
                    {
                      // The services list for hasService.
                      services = BoshSession.parseServices(packet);
                      return;
                    }
                    if (BoshSession.isProfileResult(packet))
                    {
                      onProfileResult(packet, 3);
                      return;
                    }
                    if (BoshSession.isProfileUpdateResult(packet))
                    {
                      onProfileUpdateResult(packet, 3);
                      // Presence is sent again, so contacts see the new status message and photo.
                      session.sendPresence(2, null, "10", account.status, account.getStatusMessage(), account.getPresenceData());
                      return;
                    }
                    if (BoshSession.isContactProfileResult(packet))
                    {
                      onContactProfileResult(packet, 3);
                      return;
                    }
                    if (BoshSession.isRoomInfoResult(packet))
                    {
                      MainController.roomMembers = BoshSession.parseRoomMembers(packet);
                      // A room to be created that has occupants exists already: it is not joined.
                      if (newRoomName != null && roomMembers != null && currentRoom.id.toLowerCase().equals(newRoomName.toLowerCase()))
                      {
                        showDialog(3, null, getText(RosterScreen.TXT_ROOM_EXISTS, newRoomName), (ChatRoomScreen) MainController.nextScreen);
                        newRoomName = null;
                        useCurrentRoom = false;
                        return;
                      }
                      String roomName = currentRoom.id;
                      // Recorded before joining, so that onPresence treats the room's replies as
                      // those of a joined room.
                      if (joinedRooms.indexOf(roomName.toLowerCase()) == -1)
                      {
                        joinedRooms.addElement(roomName.toLowerCase());
                      }
                      session.joinRoom(currentRoom.id, account.userName, false, roomPassword);
                      roomPasswordSent = roomPassword != null;
                      roomPassword = null;
                      return;
                    }
                    if (BoshSession.isLanguagesResult(packet))
                    {
                      Vector languages = BoshSession.parseLanguages(packet);
                      if (languages.size() > 0)
                      {
                        contactScreen.setData(languages);
                        // The request id decides the contact screen mode: 13 for
                        // "Quabedor_Invite_Lang" and 15 for "Quabedor_Invite_Lang_PL". Any other id
                        // leaves the mode unchanged.
                        if (!packet.getId().equals("Quabedor_Invite_Lang"))
                        {
                          if (packet.getId().equals("Quabedor_Invite_Lang_PL"))
                          {
                            contactScreen.setMode(15);
                          }
                        }
                        else
                        {
                          contactScreen.setMode(13);
                        }
                        contactScreen.rebuild();
                        goBack();
                        return;
                      }
                      showMessage(getText(RosterScreen.TXT_NO_LANGUAGES), false, false);
                      return;
                    }
                    if (!BoshSession.isInviteResult(packet))
                    {
                      // Own avatar uploaded: it is requested back so it can be shown.
                      if (BoshSession.isAvatarUploadResult(packet))
                      {
                        requestOwnAvatar();
                        return;
                      }
                      if (!BoshSession.isAvatarResult(packet))
                      {
                        // The branches below serve avatar transfers over XMPP stream initiation
                        // and in-band bytestreams: an si offer is accepted and its size
                        // registered, open sets the block size, data adds a block, and close
                        // finishes. Each request is answered with a result.
                        if (!BoshSession.hasChild(packet, "si"))
                        {
                          if (!BoshSession.hasChild(packet, "open"))
                          {
                            if (!BoshSession.hasChild(packet, "data"))
                            {
                              if (BoshSession.hasChild(packet, "close"))
                              {
                                String id = packet.getAttribute("id");
                                String from = packet.getAttribute("from");
                                // Acknowledged first; a transfer completed by this close becomes
                                // an icon shown through its owner.
                                session.sendResult(id, from);
                                XmlElement close = packet.findChild("close");
                                String streamId = null;
                                if (close != null)
                                {
                                  streamId = close.getAttribute("sid");
                                }
                                // A finished avatar transfer is shown by its owner (showAvatar).
                                if (streamId != null && transferManager.isTransferComplete(streamId))
                                {
                                  transferManager.buildIconFor(streamId);
                                  showAvatar(transferManager.getTextFor(streamId), transferManager.getIconFor(streamId));
                                  return;
                                }
                              }
                              else if (BoshSession.isAvatarNotification(packet))
                              {
                                // Avatar change notice: the owner's hash is handed to the transfer
                                // manager to check.
                                XmlElement avatar = packet.findChild("avatar");
                                if (avatar != null)
                                {
                                  String jid = avatar.getAttribute("jid");
                                  String hash = avatar.getAttribute("md5");
                                  transferManager.setServer(jid);
                                  transferManager.checkAvatarHash(hash);
                                  return;
                                }
                              }
                            }
                            else
                            {
                              XmlElement data = packet.findChild("data");
                              if (data != null)
                              {
                                String streamId = data.getAttribute("sid");
                                // The element's text is appended to the transfer with this sid
                                // before the acknowledgement.
                                transferManager.appendDataTo(streamId, data.getText());
                                String id = packet.getAttribute("id");
                                String from = packet.getAttribute("from");
                                session.sendResult(id, from);
                                return;
                              }
                            }
                          }
                          else
                          {
                            String id = packet.getAttribute("id");
                            String from = packet.getAttribute("from");
                            session.sendResult(id, from);
                            XmlElement open = packet.findChild("open");
                            if (open != null)
                            {
                              // A block size that is missing or not positive leaves the transfer's
                              // block size unchanged.
                              int blockSize = parseCount(open.getAttribute("block-size"));
                              String streamId = open.getAttribute("sid");
                              if (blockSize > 0)
                              {
                                transferManager.setPageSizeFor(streamId, blockSize);
                              }
                              return;
                            }
                          }
                        }
                        else
                        {
                          String id = packet.getAttribute("id");
                          String from = packet.getAttribute("from");
                          session.acceptFileOffer(id, from);
                          XmlElement offer = packet.findChild("si");
                          if (offer != null)
                          {
                            String offerId = offer.getAttribute("id");
                            XmlElement file = offer.findChild("file");
                            if (file != null && offerId != null)
                            {
                              // A missing or non-numeric size gives -1, and the offer is not
                              // registered, although it has already been accepted.
                              int size = parseCount(file.getAttribute("size"));
                              if (size >= 0)
                              {
                                transferManager.addAvatarTransfer(offerId, getBareJid(), size);
                              }
                              return;
                            }
                          }
                        }
                      }
                      else
                      {
                        XmlElement avatar = packet.findChild("avatar");
                        if (avatar != null)
                        {
                          String jid = avatar.getAttribute("jid");
                          String hash = avatar.getAttribute("md5");
                          transferManager.setServer(jid);
                          transferManager.checkAvatarHash(hash);
                          return;
                        }
                      }
                    }
                    else
                    {
                      goBack();
                      if (result == 3)
                      {
                        showMessage(getText(RosterScreen.TXT_INVITE_SENT), false, false);
                        return;
                      }
                    }
                  }
                  else
                  {
                    // Network info. When every listed access point is available, the best one
                    // alone is stored and the id from the stored configuration is selected. When
                    // some are missing, they are marked and the full list is stored, selecting the
                    // id that storing returns. An empty list also uses the configured id, and an
                    // id of 0 or less selects nothing.
                    try
                    {
                      boolean fromList = true;
                      Vector accessPoints = BoshSession.parseNetworkInfo(packet).accessPoints;
                      if (accessPoints != null && accessPoints.size() > 0)
                      {
                        Vector available = AccessPoint.filterAvailable(accessPoints);
                        if (available != null)
                        {
                          int size = available.size();
                          if (size > 0)
                          {
                            if (size == accessPoints.size())
                            {
                              int bestSignal = -1;
                              int bestQuality = -1;
                              AccessPoint best = null;
                              for (int index = 0; index < size; index++)
                              {
                                AccessPoint point = (AccessPoint) available.elementAt(index);
                                BoshSession.selectAccessPoint(-1, point.id);
                                // Keeps the point isBetter prefers over the best so far; both
                                // measures start at -1.
                                if (AccessPoint.isBetter(point.signal, point.quality, bestSignal, bestQuality))
                                {
                                  best = point;
                                  bestSignal = point.signal;
                                  bestQuality = point.quality;
                                }
                              }
                              Vector selected = new Vector();
                              selected.addElement(best);
                              BoshSession.storeAccessPoints(selected);
                              fromList = false;
                            }
                            else
                            {
                              AccessPoint.markMissing(accessPoints, available, size);
                            }
                          }
                        }
                      }
                      else
                      {
                        fromList = false;
                      }
                      int pointId;
                      if (!fromList)
                      {
                        pointId = getConfig().getValues()[0];
                      }
                      else
                      {
                        pointId = BoshSession.storeAccessPoints(accessPoints);
                      }
                      if (pointId > 0)
                      {
                        BoshSession.selectAccessPoint(pointId, null);
                      }
                    }
                    catch (Exception e)
                    {
                      if (getConfig() == null)
                      {
                        return;
                      }
                      return;
                    }
                    catch (Throwable e)
                    {
                      if (getConfig() == null)
                      {
                      }
                      throw e;
                    }
                    if (getConfig() == null)
                    {
                      return;
                    }
                  }
                }
                else
                {
                  // The server version reply may carry an upgrade offer (onVersionInfo).
                  String version = BoshSession.parseVersion(packet);
                  if (version != null)
                  {
                    onVersionInfo(packet, version);
                    return;
                  }
                }
              }
              else
              {
                // A parsed service type of -1 is ignored.
                int serviceType = BoshSession.parseServiceType(packet);
                if (serviceType != -1)
                {
                  MainController.serviceInfo.kind = serviceType;
                  return;
                }
              }
            }
            else
            {
              String serviceText = BoshSession.parseServiceText(packet);
              // The service counts as active only when its text is non-empty. An active service
              // adds extraFeature to features, which later triggers requestServiceType.
              boolean active = serviceText != null && serviceText.length() > 0;
              MainController.serviceInfo.active = active;
              settings.callingEnabled = active; // calls ring the account's mobile number
              session.running = active; // the account has a number: a buzz can ask for a call
              MainController.serviceInfo.detail = serviceText;
              if (MainController.serviceInfo.active)
              {
                features = ChatView.joinWithDelimiter(" ", features, BoshSession.extraFeature);
              }
              // Initial presence: status 5 goes out as invisible presence, any other status as a
              // normal one.
              if (account.status != 5)
              {
                session.sendPresence(2, null, "10", account.status, account.getStatusMessage(), account.getPresenceData());
              }
              else
              {
                session.sendInvisiblePresence(null, "10", account.getStatusMessage(), account.getPresenceData());
              }
              // A returning user lands on the contact list, and the server version is requested. A
              // first login enters the wizard: info page 23 without the service, finishSetup with
              // it.
              if (!firstLogin)
              {
                Quabedor.onLoginDone();
                showMainScreen();
                showCanvas();
                session.requestServerVersion(); // the server's version: an update prompt over the contact list
              }
              else
              {
                wizardMode = true;
                if (!MainController.serviceInfo.active)
                {
                  showInfoPage(23);
                }
                else
                {
                  finishSetup();
                }
              }
              if (features.indexOf(BoshSession.extraFeature) != -1)
              {
                session.setListener(this);
                session.requestServiceType();
                return;
              }
            }
          }
          else
          {
            // Roster version reply. When it equals the saved version and a stored roster exists,
            // the stored roster is built; otherwise the full roster is requested.
            MainController.receivedRosterVersion = BoshSession.parseRosterVersion(packet);
            boolean requestRoster = true;
            if (MainController.receivedRosterVersion != null && MainController.receivedRosterVersion.equals(settings.rosterVersion))
            {
              if (showLoginProgress && dialog != null)
              {
                dialog.setText(getText(RosterScreen.TXT_ROSTER_CACHED));
                dialog.refresh();
              }
              RosterContact[] cached = BoshSession.loadRoster();
              if (cached != null)
              {
                requestRoster = false;
                buildRoster(cached, true);
              }
            }
            if (requestRoster)
            {
              session.requestRoster();
              return;
            }
          }
        }
        else
        {
          // Roster reply. With a version, the contacts held now are saved together with it, and
          // settings.loggedOut switches later logins to the version check. A failed settings write
          // is reported.
          String version = BoshSession.parseRosterVersion(packet);
          if (version != null && BoshSession.saveRoster(getContacts()))
          {
            settings.rosterVersion = version;
            settings.loggedOut = true;
            if (!BoshSession.saveSettings(settings))
            {
              showDialog(3, null, "Failed to write settings.", this);
              return;
            }
          }
        }
      }
      else
      {
        // Errors. A refused login or registration reopens its form with a message; a roster
        // version error falls back to the full roster; profile errors go to their handlers; an
        // invite error shows its text or a generic one; an avatar error may turn avatars off or
        // mark the own avatar removed; most other errors show the server's text when it has one.
        int errorCode = BoshSession.getErrorCode(packet);
        String message = null;
        if (BoshSession.isAuthResult(packet) && errorCode == 7)
        {
          showLoginMessage(3, getText(RosterScreen.TXT_LOGIN_FAILED));
          showCanvas();
          return;
        }
        if (BoshSession.isRegistrationResult(packet) && errorCode == 8)
        {
          showLoginMessage(2, getText(RosterScreen.TXT_REGISTRATION_FAILED));
          return;
        }
        if (!BoshSession.isRosterVersionResult(packet))
        {
          if (!BoshSession.isProfileResult(packet))
          {
            if (!BoshSession.isProfileUpdateResult(packet))
            {
              if (!BoshSession.isContactProfileResult(packet))
              {
                if (!BoshSession.isNetworkInfoResult(packet))
                {
                  if (!BoshSession.isInviteResult(packet))
                  {
                    if (!BoshSession.isServerItemsResult(packet))
                    {
                      if (!BoshSession.isAvatarUploadResult(packet))
                      {
                        if (BoshSession.isAvatarResult(packet))
                        {
                          // Error 13 on an avatar request turns avatars off for this session.
                          // Error 10 (only the own avatar is asked for alone) means the own
                          // avatar was removed.
                          if (errorCode != 13)
                          {
                            if (errorCode == 10)
                            {
                              transferManager.setServer(getBareJid());
                              transferManager.checkAvatarHash("");
                            }
                          }
                          else
                          {
                            avatarsActive = false;
                          }
                        }
                        else if (!BoshSession.isAvatarNotification(packet))
                        {
                          message = BoshSession.getErrorMessage(packet);
                        }
                      }
                    }
                    else
                    {
                      applyFeatures(packet, true);
                    }
                  }
                  else
                  {
                    message = BoshSession.getErrorMessage(packet);
                    if (message == null)
                    {
                      message = getText(RosterScreen.TXT_GENERIC_ERROR);
                    }
                  }
                }
              }
              else
              {
                onContactProfileResult(packet, 4);
              }
            }
            else
            {
              onProfileUpdateResult(packet, 4);
            }
          }
          else
          {
            onProfileResult(packet, 4);
          }
        }
        else
        {
          session.requestRoster();
        }
        if (message != null)
        {
          showMessage(message, true, false);
          showCanvas();
          return;
        }
      }
    }
  }

  /**
   * Applies roster changes one item at a time, calling acknowledgeRosterPush after each.
   */
  public void onRosterPush(RosterContact[] changed)
  {
    if (changed != null)
    {
      int index = 0;
      while (index < changed.length)
      {
        RosterContact contact = changed[index];
        RosterContact existing = findContact(changed[index].jid);
        // Subscription 4 removes the contact. Other items are kept only when the subscription is
        // nonzero or pendingSubscription is 1, and never when it is 2.
        if (contact.subscription != 4)
        {
          if ((contact.subscription != 0 || contact.pendingSubscription == 1) && contact.pendingSubscription != 2)
          {
            if (contact.jid.indexOf("@") == -1)
            {
              if (contact.subscription != 0)
              {
                if (transports == null)
                {
                  transports = new Vector();
                }
                // The transport name is the part before the first dot, so "x.d" gives "x"; this
                // path makes no domain check.
                String transport = changed[index].jid.substring(0, changed[index].jid.indexOf("."));
                transports.addElement(transport);
              }
            }
            else if (existing != null)
            {
              existing.setAlias(contact.getAlias());
              existing.subscription = contact.subscription;
              existing.groups = contact.groups;
              // Filed afresh: out of the groups it left, into those it names now (a new name makes
              // its group).
              removeContact(existing);
              addContact(existing);
              if (rosterScreen != null)
              {
                rosterScreen.updateContact(existing);
              }
            }
            else
            {
              addContact(contact);
            }
          }
        }
        else
        {
          removeContact(existing);
        }
        index++;
        session.acknowledgeRosterPush();
      }
      if (rosterScreen != null)
      {
        rosterScreen.refreshContacts();
      }
    }
  }

  /**
   * Builds the roster structure from scratch. A freshly fetched roster, not a cached one, is first
   * saved with its version when versioning is on. Old contacts, groups and transports are dropped,
   * the group vector is rebuilt in its fixed order, and every item is filed.
   */
  private void buildRoster(RosterContact[] roster, boolean cached)
  {
    if (!cached && settings.loggedOut && BoshSession.saveRoster(roster) && MainController.receivedRosterVersion != null)
    {
      settings.rosterVersion = MainController.receivedRosterVersion;
      BoshSession.saveSettings(settings);
    }
    rosterInvalid = false;
    if (!contacts.isEmpty())
    {
      contacts.clear();
      if (groups != null)
      {
        groups.removeAllElements();
        groups = null;
      }
      if (transports != null)
      {
        transports.removeAllElements();
        transports = null;
      }
    }
    // After a logout the contacts are gone but the transports are not: they are recorded afresh.
    transports = null;
    groups = new Vector();
    // Joined rooms are forgotten with each build.
    joinedRooms = new Vector();
    if (Quabedor.hasPhonebook() && !settings.hidePhonebook)
    {
      addPhoneGroup();
    }
    // Without a phonebook there is no one to pick: "Invite friends" asks for a number instead.
    settings.directInvite = !Quabedor.hasPhonebook();
    if (!settings.hideRooms)
    {
      addRoomGroup();
    }
    ContactGroup defaultGroup = new ContactGroup(getText(RosterScreen.TXT_DEFAULT_GROUP));
    defaultGroup.refresh(settings.avatarsActive, settings.wizardMode);
    defaultGroup.isDefault = true;
    groups.addElement(defaultGroup);
    if (roster != null)
    {
      for (int index = 0; index < roster.length; index++)
      {
        RosterContact contact = roster[index];
        // entries without "@" under the own domain are transports
        if (contact.jid.indexOf("@") == -1
            && contact.jid.endsWith(new StringBuffer().append(".").append(getDomain()).toString()))
        {
          // Unsubscribed transports are left out entirely.
          if (contact.subscription != 0)
          {
            String transport = contact.jid.substring(0, contact.jid.indexOf("."));
            if (transports == null)
            {
              transports = new Vector();
            }
            transports.addElement(transport);
          }
        }
        else
        {
          addContact(contact);
        }
      }
    }
    // A quiet rebuild (no progress and the list already there) only shows the list's default view.
    // Otherwise the progress dialog is disposed, the list is created as nextScreen, and the
    // account's number is queried.
    if (!showLoginProgress && rosterScreen != null)
    {
      rosterScreen.showDefault();
    }
    else
    {
      if (dialog != null)
      {
        dialog.dispose();
      }
      showRoster();
      session.setListener(this);
      session.queryNumber("get", null, null, null);
    }
    session.setListener(this);
    // Pinging starts with each build.
    session.startPing();
    // Schedules PingTask 60 seconds after each roster build, all on one timer thread.
    if (pingTimer == null)
    {
      pingTimer = new Timer();
    }
    pingTimer.schedule(new PingTask(this), 60000L);
  }

  /**
   * A room presence whose nickname matches the user's own JID prefix is the user's own: with nick
   * u and domain d, it matches when the full JID starts with u@d. Type 2 completes the join; any
   * other type marks the room as left in the room list. Presences of others go to onRoomPresence.
   */
  private void onOwnRoomPresence(Presence presence, int type)
  {
    String from = presence.getFrom();
    String nick = from.substring(from.indexOf("/") + 1);
    String nickJid = new StringBuffer().append(nick).append("@").append(getDomain()).toString();
    if (getFullJid().toLowerCase().startsWith(nickJid.toLowerCase()))
    {
      if (type == 2)
      {
        // The room opens as a chat, is saved to the room list, and gets a notice: the member list,
        // an empty-room notice, or a moderator notice.
        showChat(currentRoom);
        addRoom(currentRoom);
        if (!isModeratorOnly(presence))
        {
          if (roomMembers != null && roomMembers.length > 0)
          {
            String members = "";
            for (int index = 0; index < roomMembers.length; index++)
            {
              members = new StringBuffer().append(members).append(roomMembers[index]).toString();
              if (index < roomMembers.length - 1)
              {
                members = new StringBuffer().append(members).append(", ").toString();
              }
            }
            chatScreen.addNotice(currentRoom, "ROOMINFO", getText(RosterScreen.TXT_ROOM_MEMBERS, members));
          }
          else
          {
            chatScreen.addNotice(currentRoom, "ROOMINFO", getText(RosterScreen.TXT_ROOM_EMPTY));
          }
        }
        else
        {
          chatScreen.addNotice(currentRoom, "ROOMINFO", getText(RosterScreen.TXT_ROOM_MODERATOR, currentRoom.id));
        }
        currentRoom.joined = true;
        // Closes the join screen.
        goBack();
        return;
      }
      String roomName = from.substring(0, from.indexOf("@"));
      Contact room = getRoomGroup().findByName(roomName);
      if (room != null)
      {
        room.joined = false;
      }
      repaint();
      return;
    }
    onRoomPresence(presence);
  }

  private void onRoomPresence(Presence presence)
  {
    // The nickname is the resource after the slash; the room name is the part before @.
    int type = presence.getType();
    String from = presence.getFrom();
    String roomName = from.substring(0, from.indexOf("@"));
    String nick = from.substring(from.indexOf("/") + 1);
    // Rooms not in joinedRooms are group chats held as ContactGroup objects, so members are added or
    // removed instead of posting occupant notices.
    boolean joined = isJoinedRoom(roomName);
    if (nick != null)
    {
      String nickJid = new StringBuffer().append(nick).append("@").append(getDomain()).toString();
      if (!getFullJid().toLowerCase().startsWith(nickJid.toLowerCase()) && chatScreen != null)
      {
        Object chat = chatScreen.findChat(BoshSession.getRoomName(presence));
        if (chat != null)
        {
          if (!joined)
          {
            RosterContact member = findContact(nickJid);
            if (member == null)
            {
              member = new RosterContact(nickJid, null, null, null, 0, null);
            }
            if (type != 3)
            {
              chatScreen.addMember((ContactGroup) chat, member);
              return;
            }
            chatScreen.removeMember((ContactGroup) chat, member);
            return;
          }
          // Status 307 (kicked) and 301 (banned) are the XMPP multi-user chat codes; any other
          // unavailable presence means the occupant left.
          if (type == 3)
          {
            if (BoshSession.getStatusCode(presence) != 307)
            {
              if (BoshSession.getStatusCode(presence) != 301)
              {
                chatScreen.occupantLeft((Contact) chat, nick);
                return;
              }
              chatScreen.occupantBanned((Contact) chat, nick);
              return;
            }
            chatScreen.occupantKicked((Contact) chat, nick);
            return;
          }
          // A moderator without admin or owner affiliation is announced separately.
          if (isModeratorOnly(presence))
          {
            chatScreen.moderatorJoined((Contact) chat, nick);
            return;
          }
          chatScreen.occupantJoined((Contact) chat, nick);
        }
      }
    }
  }

  /**
   * Ordinary presences update the own status, the contacts and the authorization requests; room
   * presences drive joins, room creation, errors and occupant notices.
   */
  public synchronized void onPresence(Presence presence)
  {
    if (!BoshSession.isRoomPresence(presence))
    {
      String from = presence.getFrom();
      int type = presence.getType();
      String to = presence.getTo();
      // The same bare JID on from and to marks the user's own presence; its status message and
      // photo hash go to the account.
      if (from != null && to != null && RosterContact.stripResource(from).toLowerCase().equals(RosterContact.stripResource(to).toLowerCase()))
      {
        account.setStatusMessage(presence.getStatus());
        account.setPhotoHash(presence.getPhotoHash());
        rosterScreen.updateOwnStatus();
        repaint();
      }
      RosterContact contact = findContact(from);
      switch (type)
      {
        case 1:
          break;
        // Type 5. A contact already subscribed, or a transport under the own domain, is approved
        // at once (subscription 7). Anyone else becomes an authorization request: an alert plays,
        // the request is queued once per JID, and it is shown at once unless the wizard runs or a
        // request screen (contact screen mode 1) is already up.
        case 5:
          {
            boolean subscribed = contact != null && contact.subscription != 0;
            if (contact == null)
            {
              contact = new RosterContact(from, null, null, null, 8, null);
            }
            if (!subscribed)
            {
              if (from.indexOf("@") == -1
                  && from.endsWith(new StringBuffer().append(".").append(getDomain()).toString()))
              {
                session.sendSubscription(7, contact.jid, "0", 0);
                return;
              }
              playNotification(3);
              if (authRequests == null)
              {
                authRequests = new Vector();
              }
              boolean known = false;
              synchronized (authRequests)
              {
                int size = authRequests.size();
                for (int index = 0; index < size; index++)
                {
                  if (((RosterContact) authRequests.elementAt(index)).sameJidAs(contact))
                  {
                    known = true;
                    break;
                  }
                }
                if (!known)
                {
                  authRequests.addElement(contact);
                }
              }
              if (!known && !wizardMode)
              {
                boolean showNow = true;
                if (currentScreen != null && currentScreen instanceof AccountFormScreen && ((AccountFormScreen) currentScreen).getMode() == 1)
                {
                  showNow = false;
                }
                if (showNow)
                {
                  screenBeforeRequest = MainController.nextScreen;
                  showContactScreen(1, contact, false);
                }
              }
              if (rosterScreen != null)
              {
                rosterScreen.refreshAfterChange();
              }
              break;
            }
            session.sendSubscription(7, contact.jid, "0", 0);
            return;
          }
        case 6:
          // Type 6 is answered with subscription 8.
          session.sendSubscription(8, from, null, 0);
          return;
        // Type 7 removes the sender's queued request, matched by exact JID.
        case 7:
          if (contact != null && authRequests != null)
          {
            synchronized (authRequests)
            {
              for (int index = 0; index < authRequests.size(); index++)
              {
                if (((RosterContact) authRequests.elementAt(index)).jid.equals(from))
                {
                  authRequests.removeElementAt(index);
                  break;
                }
              }
            }
          }
          if (rosterScreen != null)
          {
            rosterScreen.refreshAfterChange();
            return;
          }
          break;
        // Type 8 removes the contact and sends a roster update with 4 for it.
        case 8:
          if (contact != null)
          {
            removeContact(contact);
            session.updateContact(contact.jid, null, 4, null);
            if (rosterScreen != null)
            {
              rosterScreen.refreshContacts();
              return;
            }
          }
          break;
        default:
          // Any other type updates the contact's presence and groups; senders who are not contacts
          // are ignored.
          if (contact != null)
          {
            contact.setPresence(presence.getFrom(), presence.getType(), presence.getShow(), presence.getPriority());
            updateContactInGroups(contact);
            if (type != 2)
            {
              // Type 3 drops the resource; when the awaited contact sends it while a dialog is
              // shown, the dialog closes with a notice.
              if (type == 3)
              {
                contact.removeResource(from);
                if (awaitedJid != null && BoshSession.isFrom(presence, awaitedJid) && currentScreen instanceof AlertScreen)
                {
                  goBack();
                  String name = BoshSession.getSenderName(presence);
                  if (name == null)
                  {
                    name = "";
                  }
                  showMessage(getText(RosterScreen.TXT_CONTACT_UNAVAILABLE, name), true, false);
                }
              }
            }
            else
            {
              // Type 2 updates the resource tokens, status text and photo hash, then refreshes the
              // groups again.
              contact.setResourceTokens(from, presence.getClientTokens());
              contact.setStatusText(presence.getStatus());
              contact.setPhotoHash(presence.getPhotoHash());
              updateContactInGroups(contact);
            }
            if (rosterScreen != null)
            {
              rosterScreen.updateContact(contact);
            }
            // An open chat with the contact shows the status message on type 3 when the contact's
            // display state is 5, and clears the status on type 2.
            if (chatScreen != null && chatScreen.containsItem(contact))
            {
              if (type == 3)
              {
                if (contact.getDisplayState() == 5)
                {
                  chatScreen.showStatusMessage(contact);
                  return;
                }
                break;
              }
              if (type == 2)
              {
                chatScreen.clearStatus(contact);
                return;
              }
            }
          }
          break;
      }
    }
    else
    {
      // joinedRooms holds the lowercased names of rooms this client asked to join; handleStanza
      // fills it when the room info arrives.
      String roomName = BoshSession.getRoomName(presence);
      // In rooms this client joined, errors, creation and the user's own kick or ban are handled
      // here; other presences go to onRoomPresence.
      if (isJoinedRoom(roomName))
      {
        int type = presence.getType();
        if (type != 1)
        {
          int statusCode = BoshSession.getStatusCode(presence);
          if (statusCode != -1)
          {
            // Status 201, room created: while no room is being created, the room is left and
            // reported as not found; while one is being created, it is configured.
            if (statusCode != 201)
            {
              // Own kick or ban: the room's chat is opened and made active, and a notice says
              // which happened.
              if (statusCode == 307 || statusCode == 301)
              {
                onOwnRoomPresence(presence, type);
                String from = presence.getFrom();
                String nick = from.substring(from.indexOf("/") + 1);
                String nickJid = new StringBuffer().append(nick).append("@").append(getDomain()).toString();
                if (getFullJid().toLowerCase().startsWith(nickJid.toLowerCase()))
                {
                  chatScreen.openChat(chatScreen.findChat(roomName));
                  chatScreen.setActive(true);
                  if (statusCode != 307)
                  {
                    if (statusCode == 301)
                    {
                      showMessage(getText(RosterScreen.TXT_BANNED_FROM_ROOM, roomName), false, false);
                    }
                  }
                  else
                  {
                    showMessage(getText(RosterScreen.TXT_KICKED_FROM_ROOM, roomName), false, false);
                  }
                }
              }
            }
            else if (newRoomName == null)
            {
              joinedRooms.removeElement(roomName.toLowerCase());
              session.leaveRoom(roomName);
              showMessage(getText(RosterScreen.TXT_ROOM_NOT_FOUND, currentRoom.id), true, false);
            }
            else
            {
              newRoomName = null;
              session.setRoomScreen((ChatRoomScreen) MainController.nextScreen);
              session.configureRoom(currentRoom.id);
            }
          }
          else
          {
            // Presence without a status code: the first one after ignoreNextRoomPresence is
            // skipped. While a room is being created, a presence from that room means it already
            // exists; otherwise the presence is handled as the user's own or another occupant's.
            if (ignoreNextRoomPresence)
            {
              ignoreNextRoomPresence = false;
              return;
            }
            if (newRoomName != null)
            {
              if (roomName.toLowerCase().equals(newRoomName.toLowerCase()))
              {
                showDialog(3, null, getText(RosterScreen.TXT_ROOM_EXISTS, newRoomName), (ChatRoomScreen) MainController.nextScreen);
                newRoomName = null;
              }
            }
            else
            {
              onOwnRoomPresence(presence, type);
            }
          }
        }
        else
        {
          // Type 1 is an error whose code picks the message. Code 7 means a password or a
          // members-only room; an unlisted code shows a generic room error.
          String message = null;
          switch (BoshSession.getErrorCode(presence))
          {
            case 2:
              message = getText(RosterScreen.TXT_ROOM_ERROR_CODE_2);
              break;
            case 6:
              message = getText(RosterScreen.TXT_ROOM_ERROR_CODE_6);
              break;
            case 7:
              {
                if (newRoomName != null)
                {
                  if (roomName.toLowerCase().equals(newRoomName.toLowerCase()))
                  {
                    showDialog(3, null, getText(RosterScreen.TXT_ROOM_EXISTS, newRoomName), (ChatRoomScreen) MainController.nextScreen);
                    newRoomName = null;
                    return;
                  }
                  break;
                }
                if (BoshSession.isMembersOnly(presence))
                {
                  message = getText(RosterScreen.TXT_ROOM_MEMBERS_ONLY);
                  break;
                }
                // Password needed: the join screen is reused unless it is gone or the contact list
                // is next, set to this room and shown. If a password was sent, the wrong-password
                // dialog goes on top.
                String currentRoomName = currentRoom.id;
                if (roomJoinScreen == null || MainController.nextScreen == rosterScreen)
                {
                  roomJoinScreen = new ChatRoomScreen(8);
                }
                roomJoinScreen.setRoomName(currentRoomName);
                goBack();
                MainController.nextScreen = roomJoinScreen;
                setCurrentScreen(roomJoinScreen);
                if (roomPasswordSent)
                {
                  showDialog(40, null, getText(RosterScreen.TXT_ROOM_ERROR_CODE_2), roomJoinScreen);
                }
                return;
              }
            case 8:
              message = getText(RosterScreen.TXT_ROOM_ERROR_CODE_8);
              break;
            case 9:
              message = getText(RosterScreen.TXT_ROOM_ERROR_CODE_9);
              break;
            case 10:
              message = getText(RosterScreen.TXT_ROOM_NOT_FOUND, currentRoom.id);
              break;
            case 11:
              message = getText(RosterScreen.TXT_ROOM_ERROR_CODE_11);
              break;
            default:
              break;
          }
          // Dialogs report to the join screen when it is next, otherwise to the controller.
          Callback callback;
          if (MainController.nextScreen instanceof ChatRoomScreen)
          {
            callback = (ChatRoomScreen) MainController.nextScreen;
          }
          else
          {
            callback = instance;
          }
          if (message == null)
          {
            showDialog(40, null, getText(RosterScreen.TXT_ROOM_ERROR), callback);
          }
          else
          {
            showDialog(40, null, message, callback);
          }
        }
      }
      else if (BoshSession.getStatusCode(presence) != 201)
      {
        onRoomPresence(presence);
      }
      else
      {
        session.unlockRoom(roomName);
      }
      // Afterwards the user's own role and affiliation are stored: on currentRoom once after
      // markCurrentRoom, otherwise on the open chat when it is a room.
      Contact room = null;
      if (!useCurrentRoom)
      {
        if (chatScreen != null)
        {
          Object chat = chatScreen.getCurrentChat();
          if (chat != null && chat instanceof Contact)
          {
            room = (Contact) chat;
          }
        }
      }
      else
      {
        room = currentRoom;
        useCurrentRoom = false;
      }
      if (room != null)
      {
        String from = presence.getFrom();
        String nick = from.substring(from.indexOf("/") + 1);
        String nickJid = new StringBuffer().append(nick).append("@").append(getDomain()).toString();
        String role = BoshSession.getRole(presence.findChild("x"));
        String affiliation = BoshSession.getAffiliation(presence.findChild("x"));
        if (BoshSession.getRoomName(presence).toLowerCase().equals(room.id.toLowerCase()) && role != null && affiliation != null
            && getFullJid().toLowerCase().startsWith(nickJid.toLowerCase()))
        {
          room.role = role;
          room.affiliation = affiliation;
        }
        if (chatScreen != null)
        {
          chatScreen.resetAndRepaint();
          return;
        }
      }
    }
  }

  /**
   * Field indexes (Account.parseFileNotice): 0 is the file name, 1 the size, 2 the comment stored with
   * the record, 3 the sender used when the sender is not a contact, and 6 the file id. An
   * unparsable size is stored as 0.
   */
  public void onOfflineMessage(Message message)
  {
    String[] fields = BoshSession.parseFileNotice(message, false);
    RosterContact contact = findContact(message.getFrom());
    if (contact == null)
    {
      // A sender who is not a contact gets a placeholder contact from the notice's sender field.
      contact = new RosterContact(fields[3], null, null, "none", 8, null);
    }
    BoshSession record = new BoshSession(0, contact.jid, contact.getDisplayName(), null, false);
    record.country = fields[0];
    record.messageId = fields[6];
    long time;
    if (fields[1] == null)
    {
      time = 0L;
    }
    else
    {
      try
      {
        time = Long.parseLong(fields[1]);
      }
      catch (NumberFormatException e)
      {
        time = 0L;
      }
    }
    // The file size is kept in timestamp.
    record.timestamp = time;
    // Stored as kind 6, with the comment as its text.
    BoshSession.storeRecord(6, record, fields[2]);
    announceRecord();
  }

  /**
   * A received message, kept as an unread inbox record (kind 1) with the delay stamp of an offline
   * message as its date, or now.
   */
  public void onTextMessage(RosterContact sender, String text, String stamp)
  {
    BoshSession.storeRecord(1, new BoshSession(0, sender.jid, sender.getDisplayName(), stamp, false), text);
    announceRecord();
  }

  /** A new inbox record: the alert, the unread mark on the contact list and the unread summary. */
  private void announceRecord()
  {
    // The alert plays first, then the list gets its unread mark; a shown list is refreshed, and
    // the summary counts again.
    playNotification(3);
    if (rosterScreen != null)
    {
      rosterScreen.markUnread();
    }
    if (currentScreen == rosterScreen)
    {
      rosterScreen.refreshAfterChange();
    }
    showUnreadSummary(true);
  }

  /**
   * Field indexes: 0 is the file name, 3 the sender fallback, 4 the duration, 5 the date passed
   * to the record, and 6 the file id. An unparsable duration is stored as 0.
   */
  public void onVoicemail(Message message)
  {
    String[] fields = BoshSession.parseFileNotice(message, true);
    RosterContact contact = findContact(message.getFrom());
    if (contact == null)
    {
      contact = new RosterContact(fields[3], null, null, "none", 8, null);
    }
    // A kind-7 record, with fields[5] passed as its date.
    BoshSession record = new BoshSession(0, contact.jid, contact.getDisplayName(), fields[5], false);
    record.country = fields[0];
    record.messageId = fields[6];
    long time;
    if (fields[4] == null)
    {
      time = 0L;
    }
    else
    {
      try
      {
        time = Long.parseLong(fields[4]);
      }
      catch (NumberFormatException e)
      {
        time = 0L;
      }
    }
    // The duration is kept in timestamp.
    record.timestamp = time;
    BoshSession.storeRecord(7, record, "");
    playNotification(3);
    if (rosterScreen != null)
    {
      rosterScreen.markUnread();
    }
    if (currentScreen == rosterScreen)
    {
      rosterScreen.refreshAfterChange();
    }
    showUnreadSummary(true);
  }

  // ---------------------------------------------------------------------------------------------
  // Start-up and the MIDlet life cycle (Quabedor, HandlerUI)
  // ---------------------------------------------------------------------------------------------

  // Server settings from the JAD (Quabedor-*), read once by applySettings(String[]).
  private static String configuredDomain = "localhost";
  /**
   * Defaults to a URL on the configured domain at port 5280.
   */
  private static String boshUrl;
  private static String socketHost;
  /**
   * 5222 unless the JAD gives a positive port.
   */
  private static int socketPort = 5222;
  private static String servicesHost;
  /**
   * The SMS and map hosts fall back to servicesHost.
   */
  private static String smsHost;
  private static String mapHost;
  /**
   * Cleared when the device line PlatformRequestSupported ends in false.
   */
  private static boolean platformRequestSupported = true;
  // Set by the login form once its input has been checked, so the next login does not check it
  // again.
  public static boolean ignoreValidation;
  /**
   * Set by setPaused; isActive reports the opposite.
   */
  private boolean paused;
  private long dialogDuration;

  // Settings-record fields the screens read and write (persisted with the other settings).
  public boolean autoLogin;
  public boolean directDial;
  public boolean directInvite;
  public boolean hasNetwork = true;
  public boolean infoEnabled;
  public boolean onlineEnabled = true;
  public boolean invisibleNoticeShown;
  public boolean resourceSelectionEnabled;
  public boolean callingEnabled;
  /**
   * Limits the screens read through getCapabilities.
   */
  public int maxRecipients = 10;
  public int maxCallParticipants = 5;
  /**
   * Remembered connection choice, 1 or 2, which startLogin uses when the connection mode is 3.
   */
  public int startupMode;
  public String countryName;
  public String countryCode = ""; // the country code of the number page; "" = none chosen (SocialAccountsForm compares it)
  public String appSettingValue;
  public boolean restartRequested;
  public boolean reloadRequested;

  // Controller state the screens share.
  /** The camera can take snapshots, so the photo and avatar-from-camera entries are offered. */
  public boolean extendedMenu;
  /** The composer (FileTransferScreen) works for the own avatar instead of a file transfer. */
  public boolean avatarMode;
  /** The own profile name and nickname, as last saved from the profile form. */
  public String profileName;
  public String profileNickname;
  /** The size of the file being sent by the composer (its record keeps the size in timestamp). */
  public long transferSize;

  /**
   * The MIDlet's settings in fixed slots: 0 name and 1 vendor (MIDlet-Name, MIDlet-Vendor), 2 the
   * language code of the user's locale ("en" from "en_US"), 3 and 4 the soft-key lines "LSK:n" and
   * "RSK:n" of /device.txt, 5 the key, which stays empty because the program ships none, and 6 the
   * PlatformRequestSupported line of /device.txt.
   */
  public String[] readAppSettings()
  {
    // Defaults: empty name and vendor, English, the current soft-key codes, an empty key slot,
    // platform requests allowed.
    String[] result = new String[] { "", "", "en", "LSK:" + softKeyLeftCode, "RSK:" + softKeyRightCode, "", "PlatformRequestSupported:true" };
    String name = midlet.getAppProperty("MIDlet-Name");
    if (name != null)
    {
      result[0] = name.trim();
    }
    String vendor = midlet.getAppProperty("MIDlet-Vendor");
    if (vendor != null)
    {
      result[1] = vendor.trim();
    }
    String[] device = ui.loadDeviceInfo();
    String locale = System.getProperty("microedition.locale");
    if (locale == null && device.length > 2)
    {
      locale = device[2];
    }
    if (locale != null && locale.length() >= 2)
    {
      result[2] = locale.substring(0, 2).toLowerCase();
    }
    // Lines of /device.txt override the soft-key and platform-request defaults; a later line of
    // the same kind wins.
    for (int index = 0; index < device.length; index++)
    {
      if (device[index].startsWith("LSK:"))
      {
        result[3] = device[index];
      }
      else if (device[index].startsWith("RSK:"))
      {
        result[4] = device[index];
      }
      else if (device[index].startsWith("PlatformRequestSupported:"))
      {
        result[6] = device[index];
      }
    }
    return result;
  }

  /**
   * Applies the slots of readAppSettings (soft keys, platform requests) and reads the server
   * settings from the JAD. Without a Quabedor-Domain the domain is "localhost"; the BOSH URL and
   * the socket host default to that domain.
   */
  public void applySettings(String[] appSettings)
  {
    // Only the first five slots go to parseSoftKeys, which reads slots 3 and 4; ChatView then
    // takes the resulting codes.
    parseSoftKeys(new String[] { appSettings[0], appSettings[1], appSettings[2], appSettings[3], appSettings[4] });
    ChatView.leftKeyCode = softKeyLeftCode;
    ChatView.rightKeyCode = softKeyRightCode;
    if (appSettings.length > 6)
    {
      platformRequestSupported = !appSettings[6].endsWith("false");
    }
    configuredDomain = readProperty("Quabedor-Domain", "localhost");
    boshUrl = readProperty("Quabedor-Bosh-Url", "http://" + configuredDomain + ":5280/http-bind");
    socketHost = readProperty("Quabedor-Socket-Host", configuredDomain);
    // A non-numeric or non-positive port falls back to 5222; "abc" gives -1 and then 5222.
    socketPort = parseCount(readProperty("Quabedor-Socket-Port", "5222"));
    if (socketPort <= 0)
    {
      socketPort = 5222;
    }
    servicesHost = readProperty("Quabedor-Services-Host", null);
    smsHost = readProperty("Quabedor-Sms-Host", servicesHost);
    mapHost = readProperty("Quabedor-Map-Host", servicesHost);
    // The extended menu depends on the camera taking snapshots.
    extendedMenu = ChatView.supportsSnapshot();
  }

  /**
   * Blank values count as missing; other values are trimmed.
   */
  private String readProperty(String key, String fallback)
  {
    String value = midlet.getAppProperty(key);
    if (value == null || value.trim().length() == 0)
    {
      return fallback;
    }
    return value.trim();
  }

  public static String getConfiguredDomain()
  {
    return configuredDomain;
  }

  public static String getBoshUrl()
  {
    return boshUrl;
  }

  public static String getSocketHost()
  {
    return socketHost;
  }

  public static int getSocketPort()
  {
    return socketPort;
  }

  public static String getServicesHost()
  {
    return servicesHost;
  }

  public static String getSmsHost()
  {
    return smsHost;
  }

  public static String getMapHost()
  {
    return mapHost;
  }

  public static boolean isPlatformRequestSupported()
  {
    return platformRequestSupported;
  }

  /**
   * The UI is built once the splash, a screen or a text form has been shown; a later startApp
   * (after a pause) only resumes.
   */
  public boolean isUiBuilt()
  {
    return splashScreen != null || currentScreen != null || textForm != null;
  }

  /**
   * First start: the canvas comes up and startUp loads the settings and routes to the splash and
   * then to registration or login.
   */
  public void firstStart()
  {
    showCanvas();
    startUp();
  }

  /**
   * pauseApp stops the ringing; the next startApp shows the canvas again, unless a text form is
   * on the display.
   */
  public void setPaused(boolean paused)
  {
    this.paused = paused;
    if (paused)
    {
      stopCallAlert();
      return;
    }
    if (textForm != null && textForm.isShown())
    {
      return;
    }
    showCanvas();
  }

  public boolean isPaused()
  {
    return paused;
  }

  /**
   * Called when the platform gives the display back (after platformRequest opened a browser): a
   * notice dialog still open is closed and the canvas is shown again.
   */
  public void refresh()
  {
    if (dialog != null && nextScreen != null)
    {
      goBack();
    }
    showCanvas();
  }

  /**
   * The MIDlet is being destroyed. loggedOut is set first, so the disconnect that follows neither
   * logs in again nor exits a second time. Timers, the upload queue and the player stop, the
   * statistics are saved and a live session is logged out.
   */
  public void release()
  {
    loggedOut = true;
    quitAfterLogout = false;
    stopUpload();
    stopBlinkTimer();
    stopCallAlert();
    if (ui != null)
    {
      ui.stopSound();
      ui.closePlayer();
    }
    if (loggedIn && statistics != null)
    {
      BoshSession.saveStatistics(statistics);
    }
    if (session != null && session.isConnected())
    {
      session.logout();
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Members the screens call on the controller
  // ---------------------------------------------------------------------------------------------

  /**
   * The contact-action controller (call, chat, message and file requests to the selected contact).
   */
  public BoshSession getContactActions()
  {
    return contactActions;
  }

  /**
   * The connection the phone-number and buzz forms report in presence: the XMPP session.
   */
  public BoshSession getConnectionInfo()
  {
    return session;
  }

  /**
   * Call and group-call limits; they live in the settings record. callingEnabled is set once the
   * account has a mobile number (the login's account settings, or a number saved on info page 24).
   */
  public MainController getCapabilities()
  {
    return settings;
  }

  /**
   * The titles of the user's contact groups, the default group last, in roster order. Empty
   * before the roster is built.
   */
  public String[] getGroupNames()
  {
    if (groups == null)
    {
      return new String[0];
    }
    int first = getFirstContactGroupIndex();
    Vector names = new Vector();
    for (int index = first; index < groups.size(); index++)
    {
      ContactGroup group = (ContactGroup) groups.elementAt(index);
      names.addElement(group.title);
    }
    String[] result = new String[names.size()];
    names.copyInto(result);
    return result;
  }

  /**
   * "audio/amr" gives extension amr, and "audio/midi" or "audio/mid" gives mid; a type without a
   * slash is its own subtype. An empty subtype keeps the previous extension.
   */
  public void setAudioType(String mimeType)
  {
    audioMimeType = mimeType;
    int slash = mimeType.indexOf('/');
    String subtype = slash == -1 ? mimeType : mimeType.substring(slash + 1);
    if (subtype.equals("midi") || subtype.equals("mid"))
    {
      audioExtension = "mid";
    }
    else if (subtype.length() > 0)
    {
      audioExtension = subtype;
    }
  }

  /**
   * Text for the splash: sets its state and animation (used when the splash retries a login).
   */
  public void setSplashState(int state, boolean running)
  {
    if (splashScreen != null)
    {
      splashScreen.setState(state);
      splashScreen.setRunning(running);
    }
    repaint();
  }

  /**
   * Shows a screen that was built elsewhere (a chat screen coming back from its text form).
   */
  public void showScreen(ChatView screen)
  {
    nextScreen = screen;
    setCurrentScreen(screen);
    showCanvas();
  }

  /**
   * Makes the conversation the current one on the chat screen, and shows that screen.
   */
  public void showConversation(Object conversation)
  {
    openChat(conversation);
    showChats();
  }

  public void startVoiceMessageAfterCheck()
  {
    if (checkVoice(false))
    {
      startVoiceMessage(voiceRecipients);
    }
  }

  /**
   * Voice message to contacts picked in the contact screen (after the voice check).
   */
  public void startVoiceMessageTo(RosterContact[] recipients)
  {
    setVoiceRecipients(recipients);
    startVoiceMessage(recipients);
  }

  /**
   * Records again for the same recipients: the ready-to-record dialog is shown.
   */
  public void recordAgain()
  {
    startVoiceMessage(voiceRecipients);
  }

  /**
   * A profile opened from the screens (the callers' modes): 6 the own profile (settings menu),
   * 2 a search hit, 3 a contact request, 1 or other a contact; each goes to requestProfile with
   * the mode whose reply id MainController tells apart.
   */
  public void openContact(String jid, int mode)
  {
    requestProfile(jid, mode == 6 ? 10 : mode == 2 ? 6 : mode == 3 ? 7 : 5);
  }

  /**
   * Refiles the contact in its groups and redraws the list.
   */
  public void updateContact(RosterContact contact)
  {
    updateContactInGroups(contact);
    rebuildRoster();
  }

  /**
   * Counts the pending items again (a handled contact request is no longer one) and drops a
   * dismissible popup once the user has looked at the change.
   */
  public void clearPending()
  {
    updateCounters();
    closeDismissiblePopup();
  }

  /**
   * With unread items the ticker runs; it selects and blinks the unread slots (TickTask).
   */
  public void setBlinking(boolean blinking)
  {
    if (blinking)
    {
      startBlinkTimer(500L);
    }
    else
    {
      stopBlinkTimerIfIdle();
    }
  }

  /**
   * Only turning busy on triggers a repaint.
   */
  public void setBusyIndicator(boolean busy)
  {
    if (busy)
    {
      repaint();
    }
  }

  /**
   * The buzz setting was saved: the progress dialog over the form is closed.
   */
  public void closeProgressDialog()
  {
    if (dialog != null)
    {
      goBack();
    }
  }

  public void openSettings()
  {
    showSettings(1);
  }

  /**
   * Opens the message templates (chooser mode 1).
   */
  public void showTemplates(int mode, BoshSession record)
  {
    showChooser(mode, null);
  }

  /**
   * Buzz "message me": a message to the contact who asked.
   */
  public void messageContact(RosterContact contact)
  {
    startAction(contact, 2);
  }

  /**
   * Dials the number the server returned for a call request.
   */
  public void handleCallNumber(IqPacket packet, String number)
  {
    // A tel: URL goes to platformRequest; if it is rejected, the failure notice shows the URL.
    String url = new StringBuffer().append("tel:").append(number).toString();
    try
    {
      midlet.platformRequest(url);
    }
    catch (ConnectionNotFoundException e)
    {
      showMessage(getText(RosterScreen.TXT_OPEN_URL_FAILED, url), true, false);
    }
  }

  /**
   * The about box: name, version and vendor of the MIDlet.
   */
  public void showAbout()
  {
    String version = midlet.getAppProperty("MIDlet-Version");
    // A missing MIDlet-Version is shown as empty.
    String text = new StringBuffer().append(Quabedor.getAppName()).append(" ").append(version == null ? "" : version).append("\n")
        .append(Quabedor.getAppVendor()).toString();
    showDialog(2, null, text, this);
  }

  /**
   * The voice-test playback was heard: the test passed and the voice message starts.
   */
  public void onVoiceTestHeard()
  {
    onVoiceTestResult(true, true);
  }

  /**
   * The camera viewfinder draws on the canvas, so the canvas must be on the display.
   */
  public void prepareVideoDisplay()
  {
    showCanvas();
  }

  public void setDisplayed(boolean displayed)
  {
    if (displayed)
    {
      showCanvas();
    }
  }

  /**
   * The upload was accepted: the progress dialog closes and the user is told the transfer runs.
   */
  public void showTransferStarted()
  {
    if (dialog != null)
    {
      goBack();
    }
    showMessage(getText(RosterScreen.TXT_TRANSFER_WAIT), false, true);
  }

  /**
   * Length in milliseconds of the sound the next playback dialog (60, 64) shows progress for.
   */
  public void setDialogDuration(long duration)
  {
    dialogDuration = duration;
  }

  public long getDialogDuration()
  {
    return dialogDuration;
  }

  /**
   * A counting dialog (recording, 59 and 63) was polled: PollTask has moved its bar to the
   * elapsed time, and the canvas shows it.
   */
  public void updateTimer(long elapsed)
  {
    // Repaints only while the dialog is the shown screen.
    if (dialog != null && currentScreen == dialog)
    {
      repaint();
    }
  }

  /**
   * The login form's account: stored or not, and the flags it resets when the user changes.
   */
  public boolean hasSavedAccount()
  {
    return BoshSession.loadAccount() != null;
  }

  public XmppConnection loadSavedAccount()
  {
    return BoshSession.loadAccount();
  }

  /**
   * Without an account nothing is saved.
   */
  public void saveAccount()
  {
    if (account != null)
    {
      BoshSession.saveAccount(account);
    }
  }

  /**
   * Before each submit of the login or registration form: no message is pending from an earlier
   * attempt and a new login may start.
   */
  public void resetState()
  {
    deferredAlert = null;
    disconnectHandled = false;
    quitAfterLogout = false;
  }

  /**
   * The next login is the account's first one, so the setup wizard runs after it.
   */
  public void setFirstLogin(boolean first)
  {
    firstLogin = first;
  }

  /**
   * Another user logs in: the previous user's contacts, groups and roster screen are dropped.
   */
  public void clearCache()
  {
    // The previous user's roster, groups and pending requests are dropped; stored data and the
    // saved roster are reset too.
    contacts = new Hashtable();
    groups = null;
    rosterScreen = null;
    chatScreen = null;
    authRequests = null;
    popup = null; // nor this user's notice (the unread summary of a missed call) over the login form
    BoshSession.resetData();
    BoshSession.saveRoster(null);
  }

  /**
   * loginCompleted follows ready.
   */
  public void setSessionState(boolean ready, boolean rosterInvalid)
  {
    sessionReady = ready;
    loginCompleted = ready;
    MainController.rosterInvalid = rosterInvalid;
  }

  /**
   * Drops the live connection without a new login; the following login is started by the form.
   */
  public void disconnect()
  {
    if (session != null && session.isConnected())
    {
      // loggedOut keeps onDisconnected from logging in again; markOnline clears it when the
      // form's own login connects.
      disconnectHandled = false;
      loggedOut = true;
      session.disconnect();
    }
  }

  /**
   * A registered account is a saved login from now on.
   */
  public void finishRegistration()
  {
    if (account != null)
    {
      account.savedLogin = true;
      BoshSession.saveAccount(account);
    }
  }

  /**
   * Missed call alert (UpdateTask): the caller's jid waits in awaitedJid until the ringing ends.
   */
  public String getMissedCaller()
  {
    // An empty or null value means no caller is waiting.
    if (awaitedJid == null || awaitedJid.length() == 0)
    {
      return null;
    }
    return awaitedJid;
  }

  public boolean isCallAlertOn()
  {
    return callVolume > 0 || callVibration > 0;
  }

  /**
   * Only clearing does anything: awaitedJid becomes empty.
   */
  public void setCallerAwaited(boolean awaited)
  {
    if (!awaited)
    {
      awaitedJid = "";
    }
  }

  /**
   * The ringing ended without an answer: the call is recorded as missed.
   */
  public void recordMissedCall(String jid, boolean alerted)
  {
    // Only an alerted call becomes a missed-call record.
    if (alerted)
    {
      addCallRecord(jid, null);
    }
  }

  public void saveSettingsAndShowMain()
  {
    BoshSession.saveSettings(settings);
    showMainScreen();
  }

  /**
   * Contacts are looked up on the controller itself (findContact).
   */
  public MainController getRoster()
  {
    return this;
  }

  /**
   * Contacts are held back while their authorization requests wait for an answer.
   */
  public boolean hasAuthRequests()
  {
    return getAuthRequestCount() > 0;
  }

  // The device helpers built with this controller (the phonebook loader, the recorder) report
  // only recordings (onRecorded) and failures; connection and folder events do not concern it.
  public void onConnected()
  {
  }

  public void onDisconnected()
  {
  }

  /**
   * A list chosen by a helper opens the composer in the given mode.
   */
  public void onList(int command, Vector entries)
  {
    showComposer(command, entries);
  }

  /**
   * The buzz dialogs act on the controller itself.
   */
  public MainController getContactList()
  {
    return this;
  }

  /**
   * A buzz asking to be called: the dialog closes and the contact-action controller calls the
   * contact (action mode 3, as the call command of the roster).
   */
  public void callBack(RosterContact contact, boolean group)
  {
    startAction(contact, 3);
  }

  /**
   * Leaves the dialog and runs the dialer's action (2 message, 3 call) on the contact.
   */
  private void startAction(RosterContact contact, int mode)
  {
    setSelectedContact(contact);
    goBack();
    contactActions.setPayload(contact);
    BoshSession.setMode(mode);
    contactActions.start();
  }

  // ContactListener: roster changes and the login task's roster visibility.
  public void onContactsChanged(RosterContact[] changed)
  {
    // Roster changes take the roster-push path.
    onRosterPush(changed);
  }

  /**
   * A null array removes nothing; the list is rebuilt either way.
   */
  public void onContactsRemoved(RosterContact[] removed)
  {
    for (int index = 0; removed != null && index < removed.length; index++)
    {
      removeContact(removed[index]);
    }
    rebuildRoster();
  }

  public void onStatusChanged(int presenceMode)
  {
    repaint();
  }

  public void onModeChanged(int mode)
  {
    repaint();
  }

  /**
   * Only when logged in.
   */
  public void onShowRoster()
  {
    if (loggedIn)
    {
      showMainScreen();
    }
  }

  public void onHideRoster()
  {
    repaint();
  }

  /**
   * The application is in the foreground (not paused).
   */
  public boolean isActive()
  {
    return !paused;
  }

  private int loginState = 1;

  /**
   * Progress of the login task: state 2 is a login running, 1 none. While the splash is up it
   * shows the connecting state for a running login.
   */
  public void setLoginState(int state, int phase)
  {
    loginState = state;
    if (state == 2 && phase == 0 && splashScreen != null)
    {
      splashScreen.setState(1);
    }
    repaint();
  }

  public int getLoginState()
  {
    return loginState;
  }

  // Listener: the controller's only menu is the disconnect choice (1 reconnect prompt, 2 back).
  public void onSelect(int choice)
  {
    onDisconnectChoice(choice);
  }

  public void onAction(int choice)
  {
    onDisconnectChoice(choice);
  }

  public void onCommand(MenuCommand command)
  {
    onDisconnectChoice(command.id);
  }

  /**
   * Callback: a dialog's timeout ran out (RetryTask); the dialog closes if it is still shown.
   */
  public void onDialogTimeout(int type)
  {
    if (dialog != null && currentScreen == dialog)
    {
      goBack();
    }
  }

  /**
   * Opens a group chat (an ad-hoc conference) and shows it, without a member notice.
   */
  public void openGroupChat(ContactGroup group)
  {
    showChat(group);
  }

  /**
   * The file composer for the roster's selected contacts; with avatarMode set it picks the own
   * avatar instead.
   */
  public void openComposer()
  {
    // Dialog 38 shows while the file roots are listed; Account reports back to the controller.
    showDialog(38, null, getText(Strings.LOADING_FOLDER), this);
    new Account(this).listRoots();
  }
}
