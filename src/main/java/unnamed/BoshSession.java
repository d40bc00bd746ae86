/*
 * Runs an XMPP-over-BOSH session and, through its other constructors, the call and message
 * controller, history and file records, profiles and contact resources that share its fields. The
 * session constructor queues a creation body in outbox, and every body it builds takes its rid
 * from ++stage. postRequest posts a body to the URL in region and feeds the reply to a fresh
 * parser instance, whose parseStream turns characters into onStartElement, onText and onEndElement
 * calls on the session. Those callbacks read sid and polling during setup, then build XmlElement
 * trees and hand each top-level stanza, or an error, to the DispatchThread in responseHandler. The
 * controller role runs from setContact or setPayload through start, an optional resource menu and
 * runAction to dialogs, text forms and call or message requests, and handleStanza and the dialog
 * callbacks finish each flow; static fields carry the contact, room and call number between these
 * steps.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Several roles share this class, chosen by the constructor: BOSH session (host, url, counter),
 * parser for one HTTP response (XmlListener), URL fetcher (XmppConnection), call and message
 * controller (boolean), history entry (kind and date variants), profile (nine strings) and contact
 * resource (RosterContact and resource). Fields change meaning with the role. For example, region is
 * the post URL of a session, the date of an entry, and the text matched against client names for a
 * resource.
 */
public class BoshSession extends Account implements Listener, XmlListener, Runnable, StanzaListener, TextCallback, Callback {
   /**
    * Receiver of the parse events from parseStream: the session constructor points it at the
    * session itself, and the parser constructor at the handler it is given, which postRequest sets
    * to the session's own tagHandler.
    */
   private XmlListener tagHandler;
   private MainController uiController;
   /**
    * The connection whose login form receives the outcome of the fetch in run; without a login
    * form the response is dropped.
    */
   private XmppConnection requester;
   /**
    * Session role: cleared by a terminate body, HTTP 400, 403 or 404, an I/O failure or an
    * unexpected top-level element. Controller role: set by start when the chosen room is the last
    * group.
    */
   public boolean online;
   public String address;
   /**
    * Stop-character filter that readToken uses for the text between tags.
    */
   private SendWorker textFilter;
   /**
    * Stop-character filter that readToken uses for the pieces inside a tag.
    */
   private Account tagFilter;
   public Object payload;
   /**
    * Session role: the rid counter, incremented before each body, so the creation body carries rid
    * 1 and the first poll rid 2. Controller role: the flow that accept, onDialogOk and
    * handleStanza branch on (1 contact message, 2 group message, 3 chat message, 5 contact call).
    */
   public int stage;
   public long timestamp;
   private boolean isGroup;
   public int priority;
   public String nickname;
   public int kind;
   /**
    * Contact and room chosen by start; at most one of them is set after start, and runAction acts
    * on whichever it is.
    */
   public RosterContact pendingContact;
   public ContactGroup pendingRoom;
   /**
    * These static fields are shared by every instance, so the contact, room, resource list and
    * call state set in one flow are seen by the dialog and stanza callbacks of the next step.
    */
   private static ContactGroup currentRoom;
   private static RosterContact currentContact;
   private static Vector pendingResources;
   private static ContactGroup tempRoom;
   private static boolean callNumberReceived;
   public String gender;
   public String birthMonth;
   public String birthDay;
   public String birthYear;
   public String country;
   public String region;
   public String locality;
   public boolean authenticated;
   /**
    * The action runAction performs: 1 chat, 2 message, 3 call, 4 contact details.
    */
   private static int actionMode;
   private Reader input;
   /**
    * Bodies waiting to be sent; enqueue adds to it and wakes a thread waiting on the same monitor.
    */
   private Vector outbox;
   /**
    * Receives finished stanzas, the authid attributes at the end of setup and any transport
    * errors.
    */
   private DispatchThread responseHandler;
   /**
    * Counts the bytes postRequest sends and is also the responseHandler's listener; null when the
    * constructor got none.
    */
   private Account byteCounter;
   /**
    * The innermost open element while parsing; its parent chain is the path of still open tags.
    */
   private XmlElement currentElement;
   /**
    * Session role: true until a body with authid ends setup. Parser role: keeps parseStream
    * looping. Controller role: makes openDialer show the chat list instead of going back.
    */
   public boolean running;
   /**
    * Session role: the polling attribute in milliseconds, so polling="2" gives 2000. Record roles:
    * a kind code (5 for contact requests, -1 for history entries).
    */
   public int pollingInterval;
   private static String callNumber;
   /**
    * Localized on and off texts that the flag helpers accept alongside "0" and "1".
    */
   public static String offValue = MainController.getText(ChatScreen.OFF_VALUE);
   public static String onValue = MainController.getText(ChatScreen.ON_VALUE);
   /**
    * Callable member jids and protocols kept from callGroup until onDialogCancel sends the group
    * invite.
    */
   private String[] memberJids;
   private String[] memberTransports;
   private SelectListener selectListener;

   /**
    * True for a value that matches neither the off nor the on form, for example "2" when it is not
    * one of the localized texts.
    */
   public static boolean isUnknownFlag(String value) {
      return !matchesFlag(value, true) && !matchesFlag(value, false);
   }

   /**
    * off picks which form to test; the value is trimmed and compared case-insensitively with the
    * localized text, or exactly with the digit, so " 0 " counts as off.
    */
   public static boolean matchesFlag(String value, boolean off) {
      if (off) {
         return value.trim().toLowerCase().equals(offValue.toLowerCase()) || value.trim().equals("0");
      } else {
         return value.trim().toLowerCase().equals(onValue.toLowerCase()) || value.trim().equals("1");
      }
   }

   /**
    * Only exact "0" and "1" are turned into the localized texts; unlike matchesFlag there is no
    * trimming, so " 1" comes back unchanged.
    */
   public static String toFlagText(String value) {
      if (value.equals("0")) {
         return offValue;
      } else {
         return value.equals("1") ? onValue : value;
      }
   }

   /**
    * off wins when both are set; with neither set the result is the empty string, which
    * isUnknownFlag treats as unknown unless a localized text is empty.
    */
   public static String toFlag(boolean off, boolean on) {
      if (off) {
         return "0";
      } else {
         return on ? "1" : "";
      }
   }

   /**
    * The URL is stored before the thread starts because run reads it from address.
    */
   public void fetchUrl(String url) {
      this.address = url;
      (new Thread(this)).start();
   }

   public void onAction(int code) {
   }

   public void onSelect(int code) {
   }

   /**
    * Static, so the mode chosen here applies to whichever controller instance runs start next.
    */
   public static void setMode(int mode) {
      actionMode = mode;
   }

   /**
    * Builds the next poll body, so each call advances the rid.
    */
   public static String pollBodyOf(BoshSession session) {
      return session.buildPollBody();
   }

   public static int pollingIntervalOf(BoshSession session) {
      return session.pollingInterval;
   }

   public static DispatchThread responseHandlerOf(BoshSession session) {
      return session.responseHandler;
   }

   /** The session id of the creation response, kept in nickname. */
   public static String sidOf(BoshSession session) {
      return session.nickname;
   }

   public static Vector outboxOf(BoshSession session) {
      return session.outbox;
   }

   /**
    * The caller must hold the outbox monitor, as enqueue notifies on it.
    */
   public static void enqueueTo(BoshSession session, String body) {
      session.enqueue(body);
   }

   public void reset() {
      this.pendingRoom = null;
      this.pendingContact = null;
   }

   public void goOffline() {
      this.online = false;
   }

   public void stopReading() {
      this.running = false;
   }

   public void setPayload(Object payload) {
      this.payload = payload;
   }

   /**
    * On the session, the file screen's setPayload(this) before each files request makes the
    * screen the StanzaListener for the replies (the contact-action payload is another role).
    */
   public void setPayload(FileTransferScreen screen) {
      // Routes the files replies to the screen through the listener kept by Account.
      setListener(screen);
   }

   /**
    * While running, every body start is a setup reply; after setup, bodies are checked for
    * termination and the wrapper is skipped.
    */
   public void onStartElement(String name, Hashtable attributes) {
      if (name.equals("body") && attributes != null) {
         if (this.running) {
            this.nickname = (String)attributes.get("sid");
            // The polling attribute is in seconds and is kept in milliseconds, so polling="5"
            // becomes 5000.
            this.pollingInterval = Integer.valueOf((String)attributes.get("polling")).intValue() * 1000;
            // authid marks a finished login: setup stops and the whole attribute table goes to
            // responseHandler.
            if (attributes.get("authid") != null) {
               this.running = false;
               this.authenticated = true;
               this.responseHandler.deliverResult(attributes);
               return;
            }

            // Without authid the session is not ready yet, so a poll body with the next rid is
            // queued to ask again.
            synchronized(this.outbox) {
               this.enqueue(buildPollBody());
            }

            return;
         }

         // A terminate body after setup ends the session: Prosody answers this way, with HTTP 200,
         // for a sid it no longer knows. A stream error inside it (remote-stream-error) is parsed
         // and reported as the socket's would be (Account.processXml).
         if ("terminate".equals(attributes.get("type")) && !"remote-stream-error".equals(attributes.get("condition"))) {
            this.online = false;
            this.responseHandler.reportError(null);
            return;
         }

         // After setup the wrapping httpbind body is swallowed, so stanzas inside it are top level
         // and reach onEndElement with no parent.
         String namespace = (String)attributes.get("xmlns");
         if (namespace != null && namespace.equals("http://jabber.org/protocol/httpbind")) {
            return;
         }
      }

      // Stanza names get their own element classes and any other name a plain XmlElement; the new
      // element becomes current, with the old current element as its parent.
      if (!name.equals("message")) {
         if (!name.equals("iq")) {
            if (name.equals("presence")) {
               this.currentElement = new Presence(this.currentElement, attributes);
            } else {
               this.currentElement = new XmlElement(name, this.currentElement, attributes);
            }
         } else {
            this.currentElement = new IqPacket(this.currentElement, attributes);
         }
      } else {
         this.currentElement = new Message(this.currentElement, attributes);
      }
   }

   /**
    * Closes the current element: a nested one is attached to its parent, and a top-level one must
    * be a stanza, stream features or a stream error. The closing body tag arrives with no element
    * open and is ignored here.
    */
   public void onEndElement(String name) {
      if (this.currentElement != null) {
         XmlElement parent = this.currentElement.getParent();
         if (parent == null) {
            if (!(this.currentElement instanceof IqPacket) && !(this.currentElement instanceof Message) && !(this.currentElement instanceof Presence) && !Account.isStreamFeatures(this.currentElement) && !Account.isStreamError(this.currentElement)) {
               this.online = false;
               // Any other top-level element ends the session, since it cannot be routed.
               this.responseHandler.reportError(new Exception("Unexpected data block received."));
            } else {
               this.responseHandler.enqueue(this.currentElement);
            }
         } else {
            parent.addChild(this.currentElement);
         }

         // Pops back to the parent, which is null after a top-level element closes.
         this.currentElement = parent;
      }
   }

   /**
    * Text outside any element, such as whitespace between stanzas, is dropped.
    */
   public void onText(String text) {
      if (this.currentElement != null) {
         this.currentElement.appendText(text);
      }
   }

   /**
    * An inbox record of a file or voice message, as the entry the file screens read (the layout of
    * Account.getFileList). Fields are copied across to different names, and pollingInterval
    * carries the source's kind.
    * When the source's pollingInterval is 7, the timestamp is cast to int into stage, keeping only
    * its low 32 bits, and nickname becomes region and address joined by a space.
    */
   public static BoshSession toFileEntry(BoshSession source) {
      BoshSession entry = new BoshSession(false, false);
      // The display text comes from the source's kind code and kind, and the remaining fields are
      // copied across into the layout the file screens read.
      entry.gender = Account.getRecordText(source.pollingInterval, source.kind);
      entry.region = null;
      entry.birthMonth = source.country;
      entry.address = source.birthMonth;
      entry.pollingInterval = source.kind;
      entry.timestamp = source.timestamp;
      if (source.pollingInterval == 7) {
         entry.stage = (int)source.timestamp;
         entry.nickname = source.region + " " + source.address;
      }

      return entry;
   }

   /**
    * toRequestRecords sets 5, so its entries report inactive.
    */
   public boolean isActive() {
      return this.pollingInterval != 5;
   }

   /**
    * Resource role: whether this is the named resource (kept in birthYear, as the resource
    * constructor sets it). Case-insensitive.
    */
   public boolean isResource(String value) {
      // Compares the whole name, not a prefix, so "Phone" matches "phone" but not "phone2".
      return value.toLowerCase().equals(this.birthYear.toLowerCase());
   }

   public static boolean isOnline(BoshSession session) {
      return session.online;
   }

   public static boolean isTerminate(BoshSession session, String body) {
      // Looks only at the serialized body text for the terminate attribute.
      return body.indexOf("type=\"terminate\"") != -1;
   }

   /**
    * Resource role: whether the resource announced that client or feature token (its tokens are
    * kept in region, see Presence.getClientTokens).
    */
   public boolean hasFeature(String token) {
      return this.regionContains(token);
   }

   /**
    * A plain substring test on the token text: a null region never matches, and any token
    * containing value does.
    */
   public boolean regionContains(String value) {
      return this.region != null && this.region.indexOf(value) != -1;
   }

   public void onDialogTimeout(int code) {
      // A dialog that times out is closed with no further action.
      this.uiController.closeDialog();
   }

   public void onDialogCancel(int code) {
      // 7 is the confirm-call dialog and counts only once a call number has arrived
      // (callNumberReceived). 36 and 37 are the dial prompts from handleStanza. The invite uses the
      // call fields stored there, and group member lists are dropped after one use.
      if (code == 7 && callNumberReceived || code == 36 || code == 37) {
         // A group call sends the member lists kept by callGroup; a call to one contact sends the
         // target and resource kept from the call response.
         if (this.isGroup) {
            this.uiController.getSession().sendGroupCallInvite(this.country, this.gender, this.nickname, this.memberJids, this.memberTransports);
            this.memberJids = null;
            this.memberTransports = null;
         } else {
            this.uiController.getSession().sendCallInvite(this.country, this.gender, this.nickname, this.region, this.address);
         }
      }

      this.uiController.closeDialog();
   }

   /**
    * Stages 1 and 2 are message flows and always go back. Otherwise, the same codes as in
    * onDialogCancel open the dialer.
    */
   public void onDialogOk(int code) {
      // In call flows, prompt 7 opens the dialer only for a contact call (stage 5 or 6) and once a
      // number has arrived; the dial prompts 36 and 37 open it whatever the stage; anything else
      // goes back.
      if (this.stage != 1 && this.stage != 2) {
         if ((this.stage == 5 || this.stage == 6) && code == 7 && callNumberReceived) {
            this.openDialer();
         } else if (code == 36 || code == 37) {
            this.openDialer();
         } else {
            this.uiController.goBack();
         }
      } else {
         this.uiController.goBack();
      }

   }

   public void onCommand(MenuCommand command) {
      // Commands with a submenu keep the menu open so the submenu can show.
      if (!command.hasSubmenu()) {
         this.uiController.getCurrentScreen().closeMenu();
         this.uiController.getCurrentScreen().refresh();
      }

      int id = command.id;
      // Every id from 25 up folds into one case, and the offset indexes pendingResources: id 27
      // picks the third listed resource.
      switch(id >= 25 ? 25 : id) {
      case 25:
         // commands 25 and up pick one of the listed resources of the pending contact
         BoshSession resource = (BoshSession)pendingResources.elementAt(id - 25);
         // The chosen resource name is set on the contact before the action runs, so the call or
         // message targets that resource.
         this.pendingContact.setResourceName(resource.birthYear);
         this.runAction();
         break;
      default:
         break;
      }

   }

   /**
    * Values are trimmed; "status" is kept in address, and an unknown field name changes nothing.
    */
   public void setProfileField(String field, String value) {
      if (field.equals("birth_dayofmonth")) {
         this.birthDay = value.trim();
      } else if (field.equals("birth_month")) {
         this.birthMonth = value.trim();
      } else if (field.equals("birth_year")) {
         this.birthYear = value.trim();
      } else if (field.equals("gender")) {
         this.gender = value.trim();
      } else if (field.equals("country")) {
         this.country = value.trim();
      } else if (field.equals("region")) {
         this.region = value.trim();
      } else if (field.equals("locality")) {
         this.locality = value.trim();
      } else if (field.equals("nickname")) {
         this.nickname = value.trim();
      } else if (field.equals("status")) {
         this.address = value.trim();
      }

   }

   public boolean isProfileBlank() {
      // True only when all nine fields are blank.
      return ChatView.isBlank(this.birthDay) && ChatView.isBlank(this.birthMonth) && ChatView.isBlank(this.birthYear) && ChatView.isBlank(this.gender) && ChatView.isBlank(this.locality) && ChatView.isBlank(this.region) && ChatView.isBlank(this.country) && ChatView.isBlank(this.nickname) && ChatView.isBlank(this.address);
   }

   /**
    * Session role: host is kept in gender and used as the to attribute, and url in region as the
    * POST target for postRequest.
    */
   public BoshSession(String host, String url, Account byteCounter) {
      this.gender = host;
      this.region = url;
      this.outbox = new Vector();
      this.responseHandler = new DispatchThread();
      if (byteCounter != null) {
         this.byteCounter = byteCounter;
         // The counter listens to responseHandler as well as counting sent bytes.
         this.responseHandler.setListener(byteCounter);
      }

      // The session parses its own replies: postRequest hands this handler to each per-response
      // parser.
      this.tagHandler = this;
      this.online = true;
      // The worker gets this session; no reference to it is kept in a field.
      new SendWorker(this, false);
      // No sid yet; the creation reply fills it in onStartElement.
      this.nickname = null;
      this.running = true;
      synchronized(this.outbox) {
         // Creation body: stage goes from 0 to 1 for its rid, and wait and hold are 0. The outbox
         // monitor is held because enqueue notifies on it.
         this.enqueue("<body content=\"text/xml; charset=utf-8\" to=\"" + this.gender + "\" " + "xml:lang=\"en\" wait=\"0\" hold=\"0\" " + "xmlns=\"" + "http://jabber.org/protocol/httpbind" + "\" " + "rid=\"" + String.valueOf(++this.stage) + "\" " + "/>");
      }
   }

   /**
    * The XMPP session MainController keeps (new BoshSession(this, this)). It opens its own
    * transports on connect: a BoshSession(host, url, counter) or an XmppConnection stream.
    */
   public BoshSession(MainController controller, ContactListener contactListener) {
      this.uiController = controller;
      this.initSession(controller, contactListener);
   }

   /**
    * Parser role: one instance per HTTP response, passing events to handler; the filter objects
    * are built around this instance for readToken.
    */
   public BoshSession(XmlListener handler) {
      this.textFilter = new SendWorker(this);
      this.tagFilter = new Account(this);
      this.tagHandler = handler;
   }

   public BoshSession(boolean flag, boolean otherFlag, boolean thirdFlag, boolean fourthFlag) {
      // Marks the record with its creation time; priority and kind start at 0.
      this.timestamp = System.currentTimeMillis();
      this.priority = 0;
      this.kind = 0;
   }

   public BoshSession(XmppConnection connection, AccessTag tag) {
      this(connection);
   }

   private BoshSession(XmppConnection connection) {
      this.requester = connection;
   }

   /**
    * MainController's recorder and phonebook task (Account's device helper role).
    */
   public BoshSession(MainController app) {
      super(app);
   }

   public BoshSession(boolean flag) {
      // Controller role: uses the application's single MainController for all dialogs and screens.
      this.uiController = MainController.getInstance();
   }

   /**
    * Builds a history entry whose region and address hold the date and the time. A 24-char
    * dateTime is split by parseDateTime, other text is reformatted as an ISO date and time, and
    * null or empty uses the current time. The raw text is kept in nickname. id is the record id
    * (kept in kind): 0 for an entry not stored yet.
    */
   public BoshSession(int id, String jid, String name, String dateTime, boolean read) {
      // Text fields start empty rather than null; priority 1, stage 4 and pollingInterval -1 mark
      // a history entry.
      this.gender = "";
      this.birthMonth = "";
      this.nickname = "";
      this.region = "";
      this.address = "";
      this.birthDay = "";
      this.country = "";
      this.priority = 1;
      this.stage = 4;
      this.pollingInterval = -1;
      this.kind = id;
      if (jid != null) {
         // jid and name are kept only when given, so a null leaves the empty default.
         this.birthMonth = jid;
      }

      if (name != null) {
         this.gender = name;
      }

      if (dateTime != null && dateTime.length() > 0) {
         // The raw date text is kept as given, while region and address get the display forms.
         this.nickname = dateTime;
         String[] parts;
         if (dateTime.length() == 24) {
            parts = ChatView.parseDateTime(dateTime);
            this.region = parts[0];
            this.address = parts[1];
         } else {
            this.region = ChatView.formatDateIso(dateTime);
            this.address = ChatView.formatTimeIso(dateTime);
         }
      } else {
         this.region = ChatView.formatDate(System.currentTimeMillis());
         this.address = ChatView.formatTimeOfDay(System.currentTimeMillis());
      }

      // The read state is kept in authenticated.
      this.authenticated = read;
   }

   public BoshSession(int id, String jid, String name, String dateTime, String birthDay, boolean read) {
      this(id, jid, name, dateTime, read);
      this.birthDay = birthDay;
   }

   public BoshSession(int id, String jid, String name, String dateTime, boolean read, int priority) {
      this(id, jid, name, dateTime, read);
      this.priority = priority;
   }

   public BoshSession(int id, String jid, String name, String dateTime, String birthDay, boolean read, int priority) {
      this(id, jid, name, dateTime, birthDay, read);
      this.priority = priority;
   }

   public BoshSession(String name, boolean folder, String region, String sizeText, String comment) {
      // Starts with size 0, then takes the size from text: "1024" gives 1024, non-numeric text
      // gives 0, and null leaves 0.
      this(name, folder, region, 0L, comment);
      if (sizeText != null) {
         try {
            this.timestamp = Long.parseLong(sizeText);
         } catch (NumberFormatException e) {
            this.timestamp = 0L;
         }
      }
   }

   public BoshSession(String name, boolean folder, String region, long size, String comment) {
      // File layout: name in birthMonth, region as given, size in timestamp, comment in gender.
      this.nickname = "";
      this.birthMonth = name;
      this.region = region;
      this.timestamp = size;
      this.gender = comment;
   }

   public BoshSession(boolean flag, boolean otherFlag) {
      this.nickname = "";
   }

   public BoshSession(RosterContact contact, String resource) {
      // Resource role: kind 3, and an empty region so no client token matches until tokens are
      // stored there.
      this.birthYear = "";
      this.kind = 3;
      this.region = "";
      this.birthYear = resource;
   }

   public BoshSession() {
      // Marks the record with stage 5 and the country "unknown".
      this.country = "unknown";
      this.stage = 5;
   }

   public BoshSession(boolean flag, boolean otherFlag, boolean thirdFlag) {
      // An empty profile: all nine text fields are empty strings, never null.
      this.birthDay = "";
      this.birthMonth = "";
      this.birthYear = "";
      this.nickname = "";
      this.address = "";
      this.gender = "";
      this.country = "";
      this.region = "";
      this.locality = "";
   }

   /**
    * Each argument is trimmed, so none may be null; status is kept in address.
    */
   public BoshSession(String birthDay, String birthMonth, String birthYear, String gender, String country, String region, String locality, String nickname, String status) {
      this.birthDay = "";
      this.birthMonth = "";
      this.birthYear = "";
      this.nickname = "";
      this.address = "";
      this.gender = "";
      this.country = "";
      this.region = "";
      this.locality = "";
      this.birthDay = birthDay.trim();
      this.birthMonth = birthMonth.trim();
      this.birthYear = birthYear.trim();
      this.gender = gender.trim();
      this.country = country.trim();
      this.region = region.trim();
      this.locality = locality.trim();
      this.nickname = nickname.trim();
      this.address = status.trim();
   }

   private String buildPollBody() {
      // An empty body that only carries sid and the next rid: after the creation body with rid 1,
      // the first poll has rid 2.
      return "<body sid=\"" + this.nickname + "\" " + "xmlns=\"" + "http://jabber.org/protocol/httpbind" + "\" " + "rid=\"" + String.valueOf(++this.stage) + "\" " + "/>";
   }

   /**
    * Fetch role: a GET of address whose reply goes to the requester's login form as a result, an
    * error or a failure.
    */
   public void run() {
      IOException error;
      try {
         HttpConnection connection = (HttpConnection)Connector.open(HandlerUI.resolveUrl(this.address));
         HandlerUI.addHeaders(connection);
         InputStream stream = connection.openInputStream();

         try {
            switch(connection.getResponseCode()) {
            // A response code of -1, given by HttpConnection when no status can be read, is
            // handled like 200.
            case -1:
            case 200:
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();

               byte[] buffer = new byte[255];
               int count;
               // Reads to end of stream in 255-byte chunks, so the full reply is in memory before
               // it is examined.
               while((count = stream.read(buffer)) != -1) {
                  bytes.write(buffer, 0, count);
               }

               // The whole body is decoded with the default encoding and trimmed on both ends.
               String response = (new String(bytes.toByteArray())).trim();

               // With no login form to tell, the reply is read and discarded.
               if (XmppConnection.getLoginForm(this.requester) == null) {
                  break;
               }

               if (response.startsWith("<result>")) {
                  // Strips the 8-character opening tag and the 9-character closing tag:
                  // "<result>ok</result>" gives "ok".
                  String result = response.substring(8, response.length() - 9);
                  XmppConnection.getLoginForm(this.requester).onResult(result);
               } else if (response.startsWith("<error>")) {
                  // Same for errors with 7 and 8 characters: "<error>bad</error>" gives "bad".
                  String message = response.substring(7, response.length() - 8);
                  XmppConnection.getLoginForm(this.requester).onError(message);
               }
               break;
            // Any other status goes to the form as a failure with the server's response message.
            default:
               if (XmppConnection.getLoginForm(this.requester) != null) {
                  XmppConnection.getLoginForm(this.requester).onFailure(connection.getResponseMessage());
               }
            }
         } finally {
            if (stream != null) {
               stream.close();
            }
            connection.close();
         }

         return;
      } catch (SecurityException e) {
         if (XmppConnection.getLoginForm(this.requester) != null) {
            XmppConnection.getLoginForm(this.requester).onFailure(null);
         }
         return;
      } catch (IOException e) {
         error = e;
      } catch (OutOfMemoryError e) {
         MainController.onOutOfMemory();
         return;
      }

      // I/O failures reach the form with the exception's message.
      if (XmppConnection.getLoginForm(this.requester) != null) {
         XmppConnection.getLoginForm(this.requester).onFailure(error.getMessage());
      }
   }

   // callers hold the outbox monitor
   private void enqueue(String body) {
      this.outbox.addElement(body);
      this.outbox.notify();
   }

   public void sendTerminate() {
      synchronized(this.outbox) {
         // The terminate body also carries an unavailable presence, so the server sees the user go
         // offline as the session ends.
         this.enqueue("<body rid=\"" + ++this.stage + "\" " + "sid=\"" + this.nickname + "\" " + "type=\"terminate\" " + "xmlns=\"" + "http://jabber.org/protocol/httpbind" + "\">" + "<presence type=\"unavailable\" xmlns=\"jabber:client\" />" + "</body>");
      }
   }

   /**
    * Wraps one serialized stanza in a body with the next rid and the sid, and queues it for
    * sending.
    */
   public void sendElement(XmlElement element) {
      String xml = element.toString();
      String encoded = null;
      if (MainController.isUtf8Supported()) {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         OutputStreamWriter writer = null;

         try {
            // The XML is written through a UTF-8 writer, and the resulting bytes are turned back
            // into a String by toString using the platform default encoding.
            writer = new OutputStreamWriter(stream, "UTF-8");
            writer.write(xml);
            writer.flush();
            encoded = stream.toString();
         } catch (Exception e) {
            // falls back to the unencoded text below
         } finally {
            try {
               if (writer != null) {
                  writer.close();
               }

               stream.close();
            } catch (IOException e) {
            }

         }
      }

      // When UTF-8 is not supported or encoding failed, the XML is sent as it is.
      if (encoded == null) {
         encoded = xml;
      }

      synchronized(this.outbox) {
         this.enqueue("<body rid=\"" + ++this.stage + "\" " + "sid=\"" + this.nickname + "\" " + "xmlns=\"" + "http://jabber.org/protocol/httpbind" + "\">" + encoded + "</body>");
      }
   }

   /**
    * Alternates between one text token and the pieces of one tag, turning them into events for
    * tagHandler until running is cleared or input ends.
    */
   public void parseStream(Reader reader) throws IOException {
      this.input = reader;

      try {
         this.running = true;

         while(this.running) {
            // A text token runs up to the filter's stop character, so text right before the next
            // tag comes back empty when the tag follows at once.
            String text = this.readToken(this.textFilter, true);
            this.tagHandler.onText(ChatView.unescapeXml(text));
            Hashtable attributes = null;
            String tagName = null;
            boolean opening = true;
            boolean selfClosing = false;

            while(true) {
               // A tag is read piece by piece: when the filter stops on a space the piece ends in
               // one and another piece follows, so `<iq id='a'>` gives "iq " then "id='a'".
               String token = this.readToken(this.tagFilter, false);
               int end = token.length();
               int start = 0;
               // A leading slash marks a closing tag: "/iq" gives name "iq" with opening false.
               if (token.startsWith("/")) {
                  opening = false;
                  start = start + 1;
               }

               // A trailing slash can come on the last attribute piece, so selfClosing is kept
               // across pieces of the same tag.
               if (token.endsWith("/")) {
                  selfClosing = true;
                  --end;
               }

               // a trailing space means more attributes follow inside the tag
               boolean endsWithSpace = token.endsWith(" ");
               if (endsWithSpace) {
                  --end;
               }

               String part;
               // Guards a lone slash: for "/" start is 1 and end 0, and the piece becomes empty.
               if (start <= end) {
                  part = token.substring(start, end);
               } else {
                  part = "";
               }

               if (tagName != null) {
                  if (attributes == null) {
                     attributes = new Hashtable();
                  }

                  int valueEnd = part.length();
                  // A piece with no '=' adds no attribute, and "key=" with nothing after it
                  // stores an empty value.
                  int equalsIndex = part.indexOf('=');
                  if (equalsIndex != -1) {
                     String key = part.substring(0, equalsIndex);
                     int valueStart = equalsIndex + 1;
                     if (valueStart < part.length()) {
                        char first = part.charAt(valueStart);
                        // Double quotes never reach here, as readToken drops them in tag pieces,
                        // so this strip matters for single-quoted values: "x='1'" gives key x and
                        // value 1.
                        if (first == '"' || first == '\'') {
                           ++valueStart;
                        }

                        char last = part.charAt(valueEnd - 1);
                        if (valueEnd > valueStart && (last == '"' || last == '\'')) {
                           --valueEnd;
                        }

                        attributes.put(key, ChatView.unescapeXml(part.substring(valueStart, valueEnd)));
                     } else {
                        attributes.put(key, "");
                     }
                  }
               } else {
                  // The first piece of a tag is its name, lowercased.
                  tagName = part.toLowerCase();
               }

               if (!endsWithSpace) {
                  break;
               }
            }

            // Declarations such as <?xml ...?> have a name starting with "?" and produce no
            // events.
            if (!tagName.startsWith("?")) {
               String name = tagName.toLowerCase();
               if (opening) {
                  // The parser keeps the first non-body tag name it opens in gender, which starts
                  // null in the parser constructor.
                  if (this.gender == null && !name.equals("body")) {
                     this.gender = name;
                  }

                  this.tagHandler.onStartElement(name, attributes);
               }

               // A self-closing tag gets both a start and an end event, and a closing tag only an
               // end event.
               if (selfClosing || !opening) {
                  this.tagHandler.onEndElement(name);
               }
            }
         }
      } catch (DataException e) {
      } catch (OutOfMemoryError e) {
         MainController.onOutOfMemory();
      }

   }

   /**
    * Reads characters until the filter matches outside double quotes, or 0 or end of input, and
    * returns them with the stop character kept unless it is 0, '<' or '>'.
    */
   private String readToken(CharFilter filter, boolean ignoreQuotes) throws IOException, DataException {
      boolean inQuotes = false;
      StringBuffer buffer = new StringBuffer();
      int c = this.input.read();
      // Nothing left to read ends parsing through DataException, which parseStream catches.
      if (c == -1) {
         throw new DataException();
      }

      // The first character is tested too, so a token that starts on a stop character contains
      // only that character or nothing.
      for(; c != 0 && c != -1 && (inQuotes || !filter.matches(c)); c = this.input.read()) {
         // In tag pieces a double quote toggles quoting and is dropped, so a space inside a
         // double-quoted value does not split the piece.
         if (!ignoreQuotes && c == '"') {
            inQuotes = !inQuotes;
         } else {
            buffer.append((char)c);
         }
      }

      if (c != 0 && c != '<' && c != '>') {
         buffer.append((char)c);
      }

      return buffer.toString();
   }

   /**
    * Sends one body as an HTTP POST to session.region and parses the reply with a new parser that
    * reports to the session's tagHandler.
    */
   public static void postRequest(BoshSession session, String body) {
      IOException error;

      try {
         HttpConnection connection = (HttpConnection)Connector.open(HandlerUI.resolveUrl(session.region));
         InputStream stream = null;
         InputStreamReader reader = null;

         try {
            connection.setRequestMethod("POST");
            HandlerUI.addHeaders(connection);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // Each request asks for the connection to close, so every body uses a fresh HTTP
            // connection.
            connection.setRequestProperty("Connection", "close");
            OutputStream output = connection.openOutputStream();
            // The body is turned into bytes with the platform default encoding, and the same byte
            // count is added to the counter.
            output.write(body.getBytes());
            output.flush();
            output.close();
            if (session.byteCounter != null) {
               session.byteCounter.addBytesSent(body.getBytes().length);
            }

            switch(connection.getResponseCode()) {
            // These statuses end the session with a null error instead of parsing the reply.
            case 400:
            case 403:
            case 404:
               session.online = false;
               session.responseHandler.reportError(null);
               break;
            default:
               stream = connection.openInputStream();
               reader = new InputStreamReader(stream);
               // A fresh parser for every reply, so no tag or element state carries over from an
               // earlier response.
               new BoshSession(session.tagHandler).parseStream(reader);
            }
         } finally {
            if (reader != null) {
               reader.close();
            }

            if (stream != null) {
               stream.close();
            }

            connection.close();
         }

         return;
      } catch (SecurityException e) {
         // A refused network permission shows the security dialog and does not change online.
         MainController.getInstance().showDialog(33, null, MainController.getText(ChatScreen.SECURITY_ERROR_TITLE), MainController.getText(ChatScreen.SECURITY_ERROR_TEXT), MainController.getInstance(), null);
         return;
      } catch (IOException e) {
         error = e;
      }

      // After an I/O failure the session is offline; once authenticated it is an error of a
      // running session and the flag is cleared, otherwise setup fails through failWith.
      session.online = false;
      if (session.authenticated) {
         session.authenticated = false;
         session.responseHandler.reportError(error);
         return;
      }

      session.responseHandler.failWith(error);
   }

   /**
    * callNumber is cleared after one request, and a missing dial handler is ignored. running, as
    * passed to callContact or callGroup, makes the chat screen the return target.
    */
   private void openDialer() {
      // The dialog is closed and one screen is left before the call request.
      this.uiController.closeDialog();
      this.uiController.goBack();

      try {
         // Asks the platform to dial the number as a tel: URI; a device without a dial handler
         // raises ConnectionNotFoundException, which is skipped.
         Quabedor.getInstance().platformRequest("tel:" + callNumber);
      } catch (ConnectionNotFoundException e) {
      }

      callNumber = null;
      if (this.running) {
         this.running = false;
         this.uiController.showChats();
      } else {
         this.uiController.goBack();
      }

   }

   /**
    * Call and conference replies for this controller; generic responses go on to MainController.
    */
   public void handleStanza(XmlElement element, int type) {
      if (element instanceof IqPacket) {
         IqPacket iq = (IqPacket)element;
         if (Account.isGenericResponse(iq)) {
            this.uiController.handleStanza(element, type);
            return;
         }

         // Type 4 is an error reply: contact calls (stage 5) and callbacks (stage 6) map known
         // error type and code pairs to their texts, other flows use the reply's error text, and
         // anything unmatched shows the call-failed text.
         if (type == 4) {
            String message = null;
            if (this.stage == 6) {
               if (Account.getErrorType(iq) == 1 && Account.getErrorCode(iq) == 11) {
                  message = MainController.getText(ChatScreen.CALLBACK_NOT_ALLOWED);
               } else if (Account.getErrorType(iq) == 3 && Account.getErrorCode(iq) == 12) {
                  message = MainController.getText(ChatScreen.CALLBACK_UNAVAILABLE);
               }
            } else if (this.stage == 5) {
               if (Account.getErrorType(iq) == 3 && Account.getErrorCode(iq) == 12) {
                  message = MainController.getText(ChatScreen.CALL_UNAVAILABLE);
               }
            } else {
               message = Account.getErrorText(iq);
            }

            if (message != null) {
               this.uiController.showMessage(message, true, false);
               return;
            }

            this.uiController.showMessage(MainController.getText(ChatScreen.CALL_FAILED), true, false);
            return;
         }

         if (Account.isCallResponse(iq)) {
            // When a number is present, the call details are kept for onDialogCancel and
            // callNumberReceived is set. If the device cannot make calls, nothing is shown. With
            // direct dial set, the dialer opens at once. Otherwise callbacks get prompt 37 and others prompt 36, with
            // no contact for group calls. A response that needs confirmation shows prompt 7 first.
            callNumber = Account.getCallNumber(iq);
            String action = Account.getCallAction(iq);
            if (callNumber != null && callNumber.length() > 0) {
               callNumberReceived = true;
               this.country = Account.getCallType(iq);
               this.gender = Account.getCallMode(iq);
               // The request id is kept in nickname, and the type, mode, target, resource and
               // callback flag in the other fields, for the invite sent from onDialogCancel.
               this.nickname = iq.getAttribute("id");
               this.region = Account.getCallTarget(iq);
               this.address = Account.getCallResource(iq);
               this.authenticated = Account.isCallback(iq);
               if (Quabedor.isCallSupported()) {
                  this.uiController.playNotification(5);
                  if (!Account.needsConfirmation(iq)) {
                     if (this.uiController.getSettings().directDial) {
                        this.openDialer();
                        return;
                     }

                     RosterContact contact = null;
                     if (!this.isGroup) {
                        if (this.stage == 6) {
                           // A callback builds a temporary contact from the target kept in region;
                           // a direct contact call uses the contact from callContact.
                           contact = new RosterContact(this.region, null, null, null, 0, null);
                        } else {
                           contact = currentContact;
                        }
                     }

                     if (this.authenticated) {
                        this.uiController.showDialog(37, contact, MainController.getText(ChatScreen.DIAL_NUMBER, callNumber), this);
                        return;
                     }

                     this.uiController.showDialog(36, contact, MainController.getText(ChatScreen.DIAL_NUMBER, callNumber), this);
                     return;
                  }

                  this.uiController.showDialog(7, null, MainController.getText(ChatScreen.CONFIRM_CALL), this);
                  return;
               }
            } else if (action != null) {
               if (action.equals("reject") || action.equals("cancel")) {
                  // A group call names the room callGroup keeps, a call to one contact the
                  // contact callContact keeps.
                  this.uiController.showDialog(3, null, MainController.getText(ChatScreen.CALL_REJECTED, this.isGroup ? currentRoom.title : currentContact.getDisplayName()), this);
                  return;
               }

               if (action.equals("accept") && Account.isCallAnswered(iq)) {
                  this.uiController.showDialog(3, null, MainController.getText(ChatScreen.CALL_ACCEPTED), this);
               }
            }
         } else if (Account.isConferenceCreated(iq)) {
            // Invites go to the filtered members of currentRoom, into tempRoom from
            // createGroupChat. The group chat opens and the progress dialog closes before the
            // invite is sent.
            Vector members = ChatView.filterContacts(currentRoom.getAllEntries(), true, null, true);
            int count = members.size();
            String[] jids = new String[count];

            // Every filtered member is invited by jid, in list order.
            for(int i = 0; i < count; ++i) {
               jids[i] = ((RosterContact)members.elementAt(i)).jid;
            }

            this.uiController.openGroupChat(tempRoom);
            this.uiController.closeDialog();
            this.uiController.getSession().inviteToConference(tempRoom.id, jids);
         }
      }

   }

   /**
    * Input from the text form: an empty or null text sends nothing, but the form is still
    * disposed.
    */
   public void accept(String text) {
      if (text != null && text.length() > 0) {
         BoshSession entry;
         if (this.stage == 1) {
            RosterContact contact = currentContact;
            this.stage = 1;
            // A contact message is stored as a type 2 record with an unread-free entry (read true)
            // and sent to the contact's full jid.
            entry = new BoshSession(0, contact.jid, contact.getDisplayName(), null, true);
            Account.storeRecord(2, entry, text);
            this.uiController.getSession().sendTextMessage(contact.getFullJid(), text);
            this.uiController.showDialog(3, null, MainController.getText(ChatScreen.MESSAGE_SENT), this);
         } else {
            String recipient;
            if (this.stage == 2) {
               ContactGroup room = currentRoom;
               String jid = "group";
               this.stage = 2;
               Vector members = room.getAllEntries();
               // The stored recipient label is the group's title when it is a known group, the
               // member's name for a single member, or the multiple-recipients text; the jid is
               // "group" unless there is one member.
               if (this.uiController.findGroup(room.title) != null) {
                  recipient = MainController.getText(ChatScreen.GROUP_PREFIX) + " " + room.title;
               } else if (members.size() <= 1) {
                  RosterContact member = (RosterContact)members.elementAt(0);
                  recipient = member.getDisplayName();
                  jid = member.jid;
               } else {
                  recipient = MainController.getText(ChatScreen.MULTIPLE_RECIPIENTS);
               }

               entry = new BoshSession(0, jid, recipient, null, true);
               Account.storeRecord(2, entry, text);
               String[] addresses = new String[members.size()];

               // Every member gets the same message through its full jid.
               for(int i = 0; i < addresses.length; ++i) {
                  addresses[i] = ((RosterContact)members.elementAt(i)).getFullJid();
               }

               this.uiController.getSession().sendGroupTextMessage(addresses, text);
               this.uiController.showDialog(3, null, MainController.getText(ChatScreen.MESSAGE_SENT), this);
            } else if (this.stage == 3) {
               RosterContact contact = currentContact;
               // A chat message opens the chat, shows the text as the user's own and then sends
               // it.
               this.uiController.showChat(contact);
               this.uiController.getChatScreen().addOwnMessage(text);
               this.uiController.getSession().sendChatMessage(contact, text, 11, true);
            }
         }
      }

      this.uiController.disposeTextForm();
   }

   /**
    * Stage 5 marks a contact call so handleStanza reads its error and response replies that way;
    * the session's listener is set first so those replies come back here.
    */
   public void callContact(RosterContact contact, boolean running) {
      this.running = running;
      this.isGroup = false;
      this.stage = 5;
      currentContact = contact;
      this.uiController.getSession().setListener(this);
      // A contact is callable only with presence type 2 or the one transport named here; otherwise
      // a notice is shown and no request is sent.
      if (currentContact.presenceType != 2 && !currentContact.transport.equals("skype")) {
         this.uiController.showDialog(3, null, MainController.getText(ChatScreen.CANNOT_CALL_CONTACT, currentContact.getDisplayName()), this);
      } else {
         this.uiController.getSession().setListener(this);
         this.uiController.showDialog(1, null, null, MainController.getText(ChatScreen.CALLING_CONTACT, contact.getDisplayName()), this, null);
         this.uiController.getSession().requestCall(contact.getFullJid(), contact.transport);
      }

   }

   public void callGroup(ContactGroup room, String[] extraNumbers, boolean running) {
      int memberCount = 0;
      this.running = running;
      this.isGroup = true;
      currentRoom = room;
      // The progress dialog is shown before the members are checked, and the cannot-call notice
      // later takes its place.
      this.uiController.showDialog(1, null, MainController.getText(ChatScreen.CALL_TITLE), MainController.getText(ChatScreen.CALLING_GROUP, room.name), this, null);
      this.uiController.getSession().setListener(this);
      // Only callable members (RosterContact.isCallable) are called, by bare jid with their protocol.
      // The lists are kept for the invite in onDialogCancel. If none are callable, no request is
      // sent and the progress gives way to the cannot-be-called notice.
      Vector callable = ChatView.filterContacts(room.getAllEntries(), true, new String[]{Account.callCapability, Account.voiceCapability}, true);
      if (callable.size() > 0) {
         memberCount = callable.size();
      }

      if (memberCount > 0) {
         String[] jids = new String[memberCount];
         String[] transports = new String[memberCount];

         for(int i = 0; i < memberCount; ++i) {
            RosterContact member = (RosterContact)callable.elementAt(i);
            // Members are called by bare jid, so "a@b/phone" becomes "a@b".
            jids[i] = RosterContact.stripResource(member.jid);
            transports[i] = member.transport;
         }

         this.memberJids = jids;
         this.memberTransports = transports;
         this.uiController.getSession().requestGroupCall(jids, transports);
      } else {
         this.uiController.showDialog(3, null, MainController.getText(ChatScreen.CANNOT_CALL_CONTACT, room.title), this);
      }

   }

   public void askGroupMessage(ContactGroup room) {
      this.stage = 2;
      currentRoom = room;
      // Stage 2 makes accept send the text to every member of the room kept in currentRoom.
      this.uiController.showTextForm(null, this, MainController.getText(ChatScreen.GROUP_MESSAGE_PROMPT, room.title), null, 250, 0, true, null, null, Account.isInputModeEnabled());
   }

   public void createGroupChat(ContactGroup room) {
      currentRoom = room;
      this.uiController.getSession().setListener(this);
      this.uiController.showDialog(1, null, null, MainController.getText(ChatScreen.CREATING_CONFERENCE), this, null);
      // The conference is created under a copy of the room with the same title and id;
      // handleStanza opens that copy once the server confirms it.
      tempRoom = new ContactGroup(room.title);
      tempRoom.setId(room.id);
      this.uiController.getSession().createConference(tempRoom.id, this.uiController.getRoomGroup().id, true, null);
   }

   /**
    * actionMode selects the action for the pending contact or room. For rooms, online here is the
    * flag start sets when the room is the last group, the default one of every contact, and it
    * leads to the contact picker (MainController.showContactScreen) instead of the action.
    */
   public void runAction() {
      switch(actionMode) {
      case 1:
         RosterScreen tabs = this.uiController.getChatScreen();
         boolean isOpen = false;
         if (this.pendingContact == null) {
            if (this.pendingRoom != null) {
               ContactGroup openRoom = null;
               if (tabs != null) {
                  // An open group chat is found by the room's name among the chat tabs.
                  openRoom = (ContactGroup)tabs.findChat(this.pendingRoom.name);
                  isOpen = openRoom != null;
               }

               if (this.online) {
                  this.uiController.showContactScreen(8, null);
                  return;
               }

               if (isOpen) {
                  this.uiController.openGroupChat(openRoom);
                  return;
               }

               this.createGroupChat(this.pendingRoom);
            }
            break;
         }

         if (tabs != null) {
            // For a contact, isOpen says whether the contact's chat is already among the tabs.
            isOpen = tabs.containsItem(this.payload);
         }

         // The contact decides from isOpen whether the chat is shown: an open chat is brought
         // forward, otherwise a text form asks for the first message.
         if (this.pendingContact.shouldShow(isOpen)) {
            if (isOpen) {
               this.uiController.showChat(this.payload);
               return;
            }

            RosterContact contact = this.pendingContact;
            this.stage = 3;
            currentContact = contact;
            this.uiController.showTextForm(null, this, MainController.getText(ChatScreen.CHAT_MESSAGE_PROMPT, contact.getDisplayName()), null, 250, 0, true, null, null, Account.isInputModeEnabled());
            return;
         }
         break;
      case 2:
         if (this.pendingContact != null) {
            RosterContact contact = this.pendingContact;
            this.stage = 1;
            currentContact = contact;
            this.uiController.showTextForm(null, this, MainController.getText(ChatScreen.CONTACT_MESSAGE_PROMPT, contact.getDisplayName()), null, 250, 0, true, null, null, false);
         } else if (this.pendingRoom != null) {
            // A room that is not the last group gets a group message; the last group leads to the
            // contact picker.
            if (!this.online) {
               this.askGroupMessage(this.pendingRoom);
            } else {
               this.uiController.showContactScreen(7, null);
            }
         }
         break;
      case 3:
         if (this.pendingContact == null) {
            if (this.pendingRoom != null) {
               if (this.online) {
                  this.uiController.showContactScreen(9, null);
                  return;
               }

               // One place is kept back from the participant limit: with maxCallParticipants 4, a
               // room with 4 callable members gets the too-many notice and 3 are called.
               int maxMembers = this.uiController.getCapabilities().maxCallParticipants - 1;
               if (ChatView.filterContacts(this.pendingRoom.getAllEntries(), true, new String[]{Account.callCapability, Account.voiceCapability}, true).size() > maxMembers) {
                  String limit = String.valueOf(maxMembers);
                  this.uiController.showDialog(3, null, MainController.getText(ChatScreen.TOO_MANY_PARTICIPANTS, limit), this);
                  return;
               }

               this.callGroup(this.pendingRoom, null, false);
            }
            break;
         }

         // Contact calls need calling to be enabled in the capabilities; otherwise a notice is
         // shown.
         if (!this.uiController.getCapabilities().callingEnabled) {
            this.uiController.showDialog(43, null, null, MainController.getText(ChatScreen.CALLING_UNAVAILABLE), this.uiController, null);
            return;
         }

         this.callContact(this.pendingContact, false);
         break;
      case 4:
         // Mode 4 shows the details of the pending contact only.
         this.uiController.showContactDetails(this.pendingContact);
      }

   }

   /**
    * Anything that is not a RosterContact is cast to ContactGroup. The other pending field is cleared,
    * so a contact or room left from an earlier action cannot change the branch taken.
    */
   public void start() {
      if (!(this.payload instanceof RosterContact)) {
         this.pendingContact = null; // a contact left from an earlier action would win in runAction
         this.pendingRoom = (ContactGroup)this.payload;
         Vector groups = this.uiController.getGroups();
         // The room's position in the group list decides online, which runAction reads to choose
         // between the room action and the contact picker.
         if (groups.indexOf(this.pendingRoom) == groups.size() - 1) {
            this.online = true;
         } else {
            this.online = false;
         }
      } else {
         this.pendingRoom = null;
         this.pendingContact = (RosterContact)this.payload;
         // The resource name is cleared so the action targets the bare contact unless a resource
         // is picked from the menu.
         this.pendingContact.setResourceName(null);
      }

      // The resource menu is offered only for contacts, outside the details mode and when resource
      // selection is enabled in the settings.
      if (actionMode != 4 && this.pendingRoom == null && this.uiController.getSettings().resourceSelectionEnabled) {
         if (actionMode == 3) {
            this.runAction();
            return;
         }

         // Only a contact with presence type 2 has its resources listed; any other contact runs
         // the action at once.
         if (this.pendingContact.presenceType == 2) {
            pendingResources = null;
            Vector resources = this.pendingContact.getResources();
            int size = resources.size();
            if (size > 0) {
               int i = 0;

               for(pendingResources = new Vector(); i < size; ++i) {
                  BoshSession resource = (BoshSession)resources.elementAt(i);
                  // A resource is listed when its kind is 2 and its stage is 0 or 1.
                  if (resource.kind == 2 && (resource.stage == 0 || resource.stage == 1) && (actionMode != 3 || resource.regionContains(Account.VOICE_CLIENT) || resource.regionContains(Account.VOICE_CLIENT_ALT))) {
                     pendingResources.addElement(resource);
                  }
               }

               // The menu appears only with more than one choice; with one or none the action runs
               // on the bare contact.
               if (pendingResources.size() > 1) {
                  int count = pendingResources.size();
                  MenuCommand[] commands = new MenuCommand[count];
                  RosterContact contact = this.pendingContact;

                  for(int j = 0; j < count; ++j) {
                     BoshSession resource = (BoshSession)pendingResources.elementAt(j);
                     // Each menu entry gets id 25 plus its index, which onCommand maps back into
                     // pendingResources, and a label and icon by client type.
                     if (resource.regionContains(Account.MOBILE_CLIENT) || resource.regionContains(Account.MOBILE_CLIENT_ALT)) {
                        commands[j] = new MenuCommand(25 + j, MainController.getText(ChatScreen.DEVICE_RESOURCE) + ": " + MainController.getText(ChatScreen.MOBILE_RESOURCE), this.uiController.getUiHelper().loadImage("resourcemobile"), true, false);
                     } else if (resource.regionContains(Account.PC_CLIENT) || resource.regionContains(Account.PC_CLIENT_ALT)) {
                        commands[j] = new MenuCommand(25 + j, MainController.getText(ChatScreen.DEVICE_RESOURCE) + ": " + resource.birthYear, this.uiController.getUiHelper().loadImage("resourcepc"), true, false);
                     } else if (resource.regionContains(Account.WEB_CLIENT) || resource.regionContains(Account.WEB_CLIENT_ALT)) {
                        commands[j] = new MenuCommand(25 + j, MainController.getText(ChatScreen.DEVICE_RESOURCE) + ": " + MainController.getText(ChatScreen.WEB_RESOURCE), this.uiController.getUiHelper().loadImage("resourceweb"), true, false);
                     }
                  }

                  this.uiController.getCurrentScreen().showMenu(MenuCommand.createMenu(commands, this, this.uiController.getCurrentScreen(), MainController.getText(ChatScreen.SELECT_RESOURCE, contact.getDisplayName())));
                  return;
               }

               this.runAction();
               return;
            }

            this.runAction();
            return;
         }

         this.runAction();
      } else {
         this.runAction();
      }

   }

   public static void addAllRecords(Vector source, Vector target) {
      // A null source adds nothing; records are appended in source order.
      if (source != null) {
         for(int i = 0; i < source.size(); ++i) {
            BoshSession record = (BoshSession)source.elementAt(i);
            target.addElement(record);
         }
      }

   }

   /** The pending contact requests as inbox records of type 5. */
   public static Vector toRequestRecords(Vector contacts) {
      Vector records = new Vector();
      // Each request becomes a history entry marked read false and with kind code 5, which
      // isActive reports as inactive.
      if (contacts != null) {
         for(int i = 0; i < contacts.size(); ++i) {
            RosterContact contact = (RosterContact)contacts.elementAt(i);
            BoshSession record = new BoshSession(0, contact.jid, contact.getDisplayName(), null, false);
            record.pollingInterval = 5;
            records.addElement(record);
         }
      }

      return records;
   }

   // insertion sort, newest date and time first
   public static Vector sortByDate(Vector records) {
      int count = 0;
      if (records != null) {
         count = records.size();
      }

      // A null or empty list gives null, not an empty list.
      if (records != null && count > 0) {
         Vector sorted = new Vector(count);
         Enumeration elements = records.elements();

         for(int i = 0; i < count; ++i) {
            BoshSession record = (BoshSession)elements.nextElement();
            if (sorted.size() != 0) {
               boolean inserted = false;
               int j = 0;

               for(int size = sorted.size(); j < size; ++j) {
                  BoshSession other = (BoshSession)sorted.elementAt(j);
                  // Date and time fields are compared at index 2, then 1, 0, 3 and 4; if either
                  // pair cannot be parsed the two count as equal.
                  int[] time = ChatView.parseTimeRange(record.region, record.address);
                  int[] otherTime = ChatView.parseTimeRange(other.region, other.address);
                  int order;
                  if (time == null || otherTime == null) {
                     order = 0;
                  } else if (time[2] < otherTime[2]) {
                     order = -1;
                  } else if (time[2] > otherTime[2]) {
                     order = 1;
                  } else if (time[1] < otherTime[1]) {
                     order = -1;
                  } else if (time[1] > otherTime[1]) {
                     order = 1;
                  } else if (time[0] < otherTime[0]) {
                     order = -1;
                  } else if (time[0] > otherTime[0]) {
                     order = 1;
                  } else if (time[3] < otherTime[3]) {
                     order = -1;
                  } else if (time[3] > otherTime[3]) {
                     order = 1;
                  } else if (time[4] < otherTime[4]) {
                     order = -1;
                  } else {
                     order = time[4] > otherTime[4] ? 1 : 0;
                  }

                  // A record goes before the first entry it is not older than, so equal records
                  // keep the later one first. With sorted holding 10:00 and 09:00, a 09:30 record
                  // is older than the first and newer than the second and lands at index 1.
                  if (order >= 0) {
                     sorted.insertElementAt(record, j);
                     inserted = true;
                     break;
                  }
               }

               // A record older than every entry so far goes to the end.
               if (!inserted) {
                  sorted.addElement(record);
               }
            } else {
               sorted.addElement(record);
            }
         }

         return sorted;
      } else {
         return null;
      }
   }

   public String getDisplayName() {
      // A bare user name gets the application's domain: "alice" is looked up as "alice@" plus the
      // domain, and the raw address is shown when no contact matches.
      String jid = this.address;
      if (jid.indexOf("@") == -1) {
         jid = jid + "@" + MainController.getDomain();
      }

      RosterContact contact = MainController.getInstance().findContact(jid);
      return contact != null ? contact.getDisplayName() : this.address;
   }

   public static String getMediaLabel(String type) {
      // Any type other than image, video, audio or voicemessage gets the generic file label.
      if (type.equals("image")) {
         return MainController.getText(ChatScreen.MEDIA_IMAGE);
      } else if (type.equals("video")) {
         return MainController.getText(ChatScreen.MEDIA_VIDEO);
      } else if (type.equals("audio")) {
         return MainController.getText(ChatScreen.MEDIA_AUDIO);
      } else {
         return type.equals("voicemessage") ? MainController.getText(ChatScreen.MEDIA_VOICE_MESSAGE) : MainController.getText(ChatScreen.MEDIA_FILE);
      }
   }

   /**
    * The row label of a listed file (FileTransferScreen): its name, or for a voice message the
    * sender's name.
    */
   public String getLabel() {
      // A voice message uses the sender's name when it resolves to non-blank text; everything else
      // uses the name kept in birthMonth.
      if (this.country != null && this.country.equals("voicemessage")) {
         String name = this.getDisplayName();
         if (!ChatView.isBlank(name)) {
            return name;
         }
      }
      return this.birthMonth;
   }

   public String getFormattedText() {
      // The sender line appears only when address is set and the name is not blank; otherwise the
      // text starts empty.
      String text = "";
      if (this.address != null && !this.address.equals("")) {
         text = this.getDisplayName();
         if (!ChatView.isBlank(text)) {
            text = MainController.getText(ChatScreen.FROM_PREFIX) + " " + text;
         }
      }

      if (this.country != null && this.country.equals("voicemessage")) {
         // A voice message adds its length from stage and the text in nickname, so stage 12 gives
         // a line such as "12 s - " followed by nickname.
         text = text + "\n" + this.stage + " s - " + this.nickname;
      }

      return text;
   }

   // ---- call and message controller (boolean): the names the screens use ----

   /**
    * The contact the next action (setMode, then start) runs on; MainController's contactActions is
    * the one controller the screens share.
    */
   public void setContact(RosterContact contact) {
      // Stored as the payload that start reads to choose between the contact and room branches.
      this.payload = contact;
   }

   /**
    * ChatScreen's and ListScreen's name for start. It replaces Account's file-browser show/open
    * here: the browser is always a new Account(FileTransferScreen), never a BoshSession.
    */
   public void show() {
      this.start();
   }

   public void open() {
      // The same as show: both run start on the current payload.
      this.start();
   }

   /**
    * ListScreen's name for reset: forgets the pending contact and room before the next action.
    */
   public void refresh() {
      this.reset();
   }

   /**
    * The screen (ChatScreen, ListScreen) told about changes through SelectListener.onSessionChange;
    * the latest registration replaces the earlier one.
    */
   public void setSelectListener(SelectListener listener) {
      this.selectListener = listener;
   }
}
