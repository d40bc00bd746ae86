/*
 * Gathers the client's XMPP session, the stanza builders and reply readers, the MIDP record
 * stores, and several small objects the screens create; the constructor used decides which fields
 * an instance uses. A session opens a BOSH or socket transport through a relay Account stamped
 * with the transport generation. Relays forward parsed elements to processXml only while that
 * generation is current, and handleIq, handleMessage and the presence path route them to
 * MainController, the contact listener or the current StanzaListener. Requests take ids from
 * newId(kind), and the is...Result checks recognise replies by that kind. Every record-store
 * method holds one lock, and each store's reader must read fields in the order its writer wrote
 * them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import java.util.Timer;
import java.util.TimerTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

import com.quabedor.Quabedor;

/**
 * Several roles share this class, as in BoshSession: the XMPP session base that BoshSession
 * extends (so MainController's BoshSession.* helpers and the screens' Account.* helpers are one
 * set), the protocol helpers that read replies, the record stores, and the small instance roles
 * that the screens create with new Account(...). The constructor chooses the role.
 */
public class Account implements CharFilter {

	// ---- feature and capability constants, protocol helpers (static) ----

	/**
	 * Client and capability tokens. Each resource announces its tokens, space-separated, in a
	 * presence child (CLIENT_NS); other code tests them as substrings of that text, so no token
	 * may contain another.
	 */
	public static final String MOBILE_CLIENT = "client/mobile";
	public static final String MOBILE_CLIENT_ALT = "client/phone";
	public static final String PC_CLIENT = "client/pc";
	public static final String PC_CLIENT_ALT = "client/desktop";
	public static final String WEB_CLIENT = "client/web";
	public static final String WEB_CLIENT_ALT = "client/browser";
	public static final String VOICE_CLIENT = "voice/client";
	public static final String VOICE_CLIENT_ALT = "voice/sip";
	public static final String chatCapability = "cap/chat";
	public static final String callCapability = "cap/callback";
	public static final String voiceCapability = "cap/voice";
	public static final String FEATURE_PRIMARY = "res/primary";
	public static final String FEATURE_PRIMARY_ALT = "res/main";
	public static final String FEATURE_SECONDARY = "res/secondary";
	public static final String FEATURE_SECONDARY_ALT = "res/extra";
	public static final String FEATURE_GROUP_CHAT = "cap/groupchat";
	public static final String FEATURE_LIMITED_CHAT = "cap/limitedchat";
	public static final String FEATURE_LIMITED_CHAT_ALT = "cap/conference";
	/** Own tokens at start-up (MainController.features). */
	public static String defaultFeatures = MOBILE_CLIENT + " " + chatCapability + " " + FEATURE_GROUP_CHAT + " " + FEATURE_LIMITED_CHAT + " " + FEATURE_PRIMARY;
	/** Added to the own tokens once the account has a mobile number (the callback service). */
	public static String extraFeature = callCapability;

	/** Namespace of the presence child carrying the client tokens. */
	public static final String CLIENT_NS = "http://quabedor.com/protocol/client";
	/**
	 * Also advertised as a feature in the disco#info answer that answerGet builds, next to the
	 * standard namespaces.
	 */
	public static final String BUZZ_NS = "http://quabedor.com/protocol/buzz";

	/**
	 * One counter is shared by every kind, so ids stay unique across kinds within a run:
	 * newId("auth") then newId("roster") give auth_1 and roster_2. It starts again at 0 on each
	 * run, because it is never stored.
	 */
	private static int idCounter;

	/**
	 * XmlElement.toString writes text and attribute values as they are, so everything put into a
	 * stanza goes through here first (ChatView.escapeXml: & < > " '). null gives "".
	 */
	public static String escapeXml(String text) {
		// The null test comes first, so ChatView.escapeXml only ever receives real text and a
		// missing value becomes "" in the stanza instead of failing.
		return text != null ? ChatView.escapeXml(text) : "";
	}

	/**
	 * A fresh id: kind, "_" and a counter, e.g. "auth_3". hasIdKind recognises the reply by it.
	 */
	public static synchronized String newId(String kind) {
		// synchronized, so two threads asking at once never get the same number. The counter is
		// raised before use, so the first id of a run ends in _1.
		idCounter++;
		return kind + "_" + idCounter;
	}

	public static boolean hasIdKind(XmlElement stanza, String kind) {
		if (stanza == null) {
			return false;
		}
		String id = stanza.getAttribute("id");
		// Matching kind plus "_" instead of a bare prefix keeps kinds apart: "acctflag_5" is not
		// of kind "acct", while "acct_5" and a bare "acct" are. Fixed ids that carry no counter
		// match only by equality.
		return id != null && (id.equals(kind) || id.startsWith(kind + "_"));
	}

	/**
	 * to may be null for the own server. The id is written as given.
	 */
	public static IqPacket createIq(String type, String to, String id) {
		// type is written without escaping, so callers pass only the fixed words get, set, result
		// or error; to and id go through setAttr, which leaves them out when null and escapes them
		// otherwise.
		IqPacket iq = new IqPacket();
		iq.setAttribute("type", type);
		setAttr(iq, "to", to);
		setAttr(iq, "id", id);
		return iq;
	}

	public static XmlElement addChild(XmlElement parent, String name, String xmlns) {
		// The child is created with parent as its parent and also added to parent's children.
		// xmlns is stored as an ordinary attribute, which is how hasPayloadNamespace and the
		// namespace tests later read it back.
		XmlElement child = new XmlElement(name, parent, null);
		if (xmlns != null) {
			child.setAttribute("xmlns", xmlns);
		}
		parent.addChild(child);
		return child;
	}

	public static XmlElement addTextChild(XmlElement parent, String name, String text) {
		XmlElement child = addChild(parent, name, null);
		// The text is escaped here, so callers must pass raw text; text that is already escaped
		// would be escaped a second time.
		child.appendText(escapeXml(text));
		return child;
	}

	public static void setAttr(XmlElement element, String key, String value) {
		// A null value leaves the attribute out instead of writing an empty one; this is how an
		// optional to, id or code drops out of a stanza.
		if (value != null) {
			element.setAttribute(key, escapeXml(value));
		}
	}

	/**
	 * The text of the first child with that name, or null.
	 */
	public static String getChildText(XmlElement parent, String name) {
		if (parent == null) {
			return null;
		}
		XmlElement child = parent.findChild(name);
		if (child == null) {
			return null;
		}
		String text = child.getText();
		// A child that exists but has no text gives "", so callers can tell an empty element from
		// a missing one (null). Unlike childText, the text is not trimmed here.
		return text != null ? text : "";
	}

	public static boolean hasChild(XmlElement stanza, String name) {
		// A null stanza counts as having no such child, so callers need no separate null test.
		return stanza != null && stanza.findChild(name) != null;
	}

	public static boolean isAuthResult(IqPacket iq) {
		return hasIdKind(iq, "auth");
	}

	public static boolean isRegistrationResult(IqPacket iq) {
		return hasIdKind(iq, "reg");
	}

	/**
	 * The reply to requestRosterVersion.
	 */
	public static boolean isRosterVersionResult(IqPacket iq) {
		return hasIdKind(iq, "rosterver");
	}

	/**
	 * The reply to requestRoster.
	 */
	public static boolean isRosterResult(IqPacket iq) {
		return hasIdKind(iq, "roster");
	}

	/**
	 * The reply to requestServerItems.
	 */
	public static boolean isServerItemsResult(IqPacket iq) {
		// Kind "account" is the one requestServerItems uses. Because of the "_" rule in hasIdKind,
		// it never matches ids of kind "acct".
		return hasIdKind(iq, "account");
	}

	/**
	 * The reply to the account-settings query (queryNumber / sendNumberQuery).
	 */
	public static boolean isServiceInfoResult(IqPacket iq) {
		// Uses the same kind "acct" as isSettingsIq, so both recognise the same replies to
		// sendNumberQuery and queryNumber.
		return hasIdKind(iq, "acct");
	}

	/**
	 * The stored mobile number from an account-settings reply, "" when none is stored, null
	 * without a query.
	 */
	public static String parseServiceText(IqPacket iq) {
		// A reply without a query gives null. A query with no number child, or with an empty one,
		// gives "", which callers read as no number stored.
		XmlElement query = iq.getQuery();
		if (query == null) {
			return null;
		}
		String number = getChildText(query, "number");
		return number != null ? number.trim() : "";
	}

	/**
	 * The roster version of a roster reply. A versioned request answered with an empty result
	 * means the version sent still holds, so that version comes back. null when the server
	 * does no versioning.
	 */
	public static String parseRosterVersion(IqPacket iq) {
		XmlElement query = iq.getQuery();
		if (query != null) {
			// A reply with a query returns its ver attribute even when that is missing (null).
			// Only the empty-result case below falls back to the version that was sent.
			return query.getAttribute("ver");
		}
		// An empty result of kind rosterver means the version sent is still current, so
		// sentRosterVersion, written just before that request went out, is returned. Only the most
		// recent versioned request is remembered.
		if (isRosterVersionResult(iq) && iq.getType() == 3) {
			return sentRosterVersion;
		}
		return null;
	}

	/**
	 * Items of a roster reply or push, or null when there are none.
	 */
	public static RosterContact[] parseRosterItems(IqPacket iq) {
		XmlElement query = iq.getQuery();
		if (query == null) {
			return null;
		}
		// findChildren returns null when there is no item, so callers get null both for a missing
		// query and for a query without items, and never an empty array.
		Vector items = query.findChildren("item");
		if (items == null) {
			return null;
		}
		RosterContact[] contacts = new RosterContact[items.size()];
		for (int i = 0; i < contacts.length; i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			String[] groups = null;
			// An item without group children keeps groups null instead of an empty array; a group
			// element without text becomes "".
			Vector groupItems = item.findChildren("group");
			if (groupItems != null) {
				groups = new String[groupItems.size()];
				for (int j = 0; j < groups.length; j++) {
					String group = ((XmlElement) groupItems.elementAt(j)).getText();
					groups[j] = group != null ? group : "";
				}
			}
			// The item's jid, name, subscription and ask attributes go straight into the contact.
			// The fifth argument is 0 here, while handleMessage builds senders who are not in the
			// roster with 8.
			contacts[i] = new RosterContact(item.getAttribute("jid"), item.getAttribute("name"), item.getAttribute("subscription"), item.getAttribute("ask"), 0, groups);
		}
		return contacts;
	}

	/**
	 * Top-level elements other than stanzas that a stream may carry and the parser keeps.
	 */
	public static boolean isStreamFeatures(XmlElement element) {
		String name = element.getTagName();
		// Both the prefixed and the bare tag name are accepted.
		return name.equals("stream:features") || name.equals("features");
	}

	/**
	 * Stream-level errors; the session treats them as a lost connection.
	 */
	public static boolean isStreamError(XmlElement element) {
		String name = element.getTagName();
		// A bare "error" also matches, so processXml reaches this test only for elements that were
		// not already taken as an IQ, a presence or a message.
		return name.equals("stream:error") || name.equals("error");
	}

	/**
	 * The condition element inside a stanza's error child, or null.
	 */
	private static String getErrorCondition(XmlElement error) {
		// Takes the first child not named text, so for an error holding text and then conflict the
		// result is "conflict". The condition element's namespace is not checked.
		Vector children = error.getChildren();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				String name = ((XmlElement) children.elementAt(i)).getTagName();
				if (!name.equals("text")) {
					return name;
				}
			}
		}
		return null;
	}

	/**
	 * A numeric code attribute wins (the stand-in services write the small codes); otherwise the
	 * condition is mapped: 7 not authorized, 8 conflict, 10 not found, 13 unavailable, 406 not
	 * acceptable. Room presences use the room mapping. -1 when nothing applies.
	 */
	public static int getErrorCode(XmlElement stanza) {
		// Presences go to the room mapping, so a presence error yields the room codes 2 to 11
		// instead of the codes below.
		if (stanza instanceof Presence) {
			return getRoomErrorCode(stanza);
		}
		XmlElement error = stanza.findChild("error");
		if (error == null) {
			return -1;
		}
		String code = error.getAttribute("code");
		if (code != null) {
			// A code attribute such as "404" is returned as 404 before any condition is looked at;
			// a code that does not parse falls through to the condition mapping.
			try {
				return Integer.parseInt(code.trim());
			} catch (NumberFormatException e) {
			}
		}
		String condition = getErrorCondition(error);
		if (condition == null) {
			return -1;
		}
		// Several conditions share one result, e.g. forbidden and registration-required both give
		// 7, so a caller cannot tell them apart.
		if (condition.equals("not-authorized") || condition.equals("registration-required") || condition.equals("forbidden")) {
			return 7;
		}
		if (condition.equals("conflict")) {
			return 8;
		}
		if (condition.equals("item-not-found") || condition.equals("recipient-unavailable") || condition.equals("remote-server-not-found")) {
			return 10;
		}
		if (condition.equals("service-unavailable") || condition.equals("feature-not-implemented")) {
			return 13;
		}
		if (condition.equals("not-acceptable")) {
			return 406;
		}
		return -1;
	}

	/**
	 * cancel 1, continue 2, modify 3, auth 4, wait 5; -1 without a known type.
	 */
	public static int getErrorType(XmlElement stanza) {
		// The numbers follow the order of the tests below; an unknown type word gives -1, the same
		// as a missing type or a missing error child.
		XmlElement error = stanza.findChild("error");
		if (error == null) {
			return -1;
		}
		String type = error.getAttribute("type");
		if (type == null) {
			return -1;
		}
		if (type.equals("cancel")) {
			return 1;
		}
		if (type.equals("continue")) {
			return 2;
		}
		if (type.equals("modify")) {
			return 3;
		}
		if (type.equals("auth")) {
			return 4;
		}
		if (type.equals("wait")) {
			return 5;
		}
		return -1;
	}

	/**
	 * The server's error text, or null when it sent none.
	 */
	public static String getErrorText(XmlElement stanza) {
		XmlElement error = stanza.findChild("error");
		if (error == null) {
			return null;
		}
		String text = getChildText(error, "text");
		// Text made only of whitespace counts as absent, so getErrorMessage then falls back to the
		// condition name.
		return text != null && text.trim().length() > 0 ? text.trim() : null;
	}

	/**
	 * Something to show for an error reply: its text, or else its condition in words
	 * ("service unavailable"). null without an error child.
	 */
	public static String getErrorMessage(XmlElement stanza) {
		String text = getErrorText(stanza);
		if (text != null) {
			return text;
		}
		XmlElement error = stanza.findChild("error");
		if (error == null) {
			return null;
		}
		String condition = getErrorCondition(error);
		// Dashes become spaces: item-not-found is shown as "item not found". A condition-less
		// error without text gives null.
		return condition != null ? condition.replace('-', ' ') : null;
	}

	/**
	 * The room status code that matters to MainController: 201 created, 301 banned, 307 kicked.
	 * The others Prosody adds (110 self, 100 jid visible, 170 logging...) give -1.
	 */
	public static int getStatusCode(Presence presence) {
		Vector children = presence.getChildren();
		if (children == null) {
			return -1;
		}
		// Every x child is scanned whatever its namespace, and the first of 201, 301 or 307 wins,
		// so a presence carrying 110 and 201 gives 201.
		for (int i = 0; i < children.size(); i++) {
			XmlElement x = (XmlElement) children.elementAt(i);
			if (!x.getTagName().equals("x")) {
				continue;
			}
			Vector statuses = x.findChildren("status");
			if (statuses == null) {
				continue;
			}
			for (int j = 0; j < statuses.size(); j++) {
				String code = ((XmlElement) statuses.elementAt(j)).getAttribute("code");
				// parseInt cannot fail here, because code is one of the three literals just
				// tested.
				if (code != null && (code.equals("201") || code.equals("301") || code.equals("307"))) {
					return Integer.parseInt(code);
				}
			}
		}
		return -1;
	}

	/**
	 * Presence from a room occupant (muc#user x child) or from the conference service itself.
	 */
	public static boolean isRoomPresence(Presence presence) {
		Vector children = presence.getChildren();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				XmlElement x = (XmlElement) children.elementAt(i);
				// The namespace must equal NS_MUC_USER exactly; an x in another namespace does not
				// make the presence a room presence.
				if (x.getTagName().equals("x") && NS_MUC_USER.equals(x.getAttribute("xmlns"))) {
					return true;
				}
			}
		}
		String from = presence.getFrom();
		if (from == null) {
			return false;
		}
		int at = from.indexOf('@');
		return from.startsWith("conference.", at + 1);
	}

	/**
	 * True when the presence comes from that JID (any resource of it), ignoring case.
	 */
	public static boolean isFrom(Presence presence, String jid) {
		String from = presence.getFrom();
		// Both sides lose their resource and are lowercased, so U1@Host/phone and u1@host compare
		// equal. A null on either side gives false.
		return from != null && jid != null && RosterContact.stripResource(from).toLowerCase().equals(RosterContact.stripResource(jid).toLowerCase());
	}

	/**
	 * The display name of the contact a presence comes from, or its bare JID.
	 */
	public static String getSenderName(Presence presence) {
		String from = presence.getFrom();
		if (from == null) {
			return null;
		}
		// The bare JID is looked up in the running MainController's roster; a sender who is not
		// there is shown by the bare JID.
		RosterContact contact = MainController.getInstance().findContact(RosterContact.stripResource(from));
		return contact != null ? contact.getDisplayName() : RosterContact.stripResource(from);
	}

	// ---- record stores (static) ----

	// Every store is a MIDP record store (RMS) named Quabedor_<name>; each keeps one record format,
	// written with DataOutputStream and read back with DataInputStream by the methods below. A
	// failing store is treated as empty: readers return null (or 0), writers return false.

	/** Store of the login account: one record. */
	public static final String ACCOUNT_STORE = "Quabedor_Account";

	/** Store of the settings record (MainController's settings): one record. */
	public static final String SETTINGS_STORE = "Quabedor_Settings";

	/** Store of the client id: one record. */
	public static final String CLIENT_ID_STORE = "Quabedor_ClientId";

	/** Store of the cached roster: one record per contact; its version is settings.rosterVersion. */
	public static final String ROSTER_STORE = "Quabedor_Roster";

	/** Store of the visited rooms: one record. */
	public static final String ROOMS_STORE = "Quabedor_VisitedChatRooms";

	/** Store of the traffic statistics: one record. */
	public static final String STATISTICS_STORE = "Quabedor_ByteCount";

	/** Store of the message templates: one record per template. */
	public static final String TEMPLATE_STORE = "Quabedor_Templates";

	/** Store of the authorization requests (kind 5): one record per request. */
	public static final String REQUEST_STORE = "Quabedor_SubscriptionRequest";

	/** The inbox kinds that have a store, as in MainController.updateCounters; 2 is Sent. */
	public static final int[] INBOX_KINDS = { 1, 2, 3, 4, 6, 7 };

	/** Version byte at the head of the settings record; another value reads as no settings. */
	private static final int SETTINGS_FORMAT = 1;

	/**
	 * Guards every open, read, write and delete in this class, so no two threads work on the
	 * record stores at the same time; each method opens and closes its store inside the lock.
	 */
	private static final Object storeLock = new Object();

	/** Server id of an inbox record (a notification, a file, a voicemail). */
	public String messageId;

	/** Traffic statistics: bytes sent, and bytes received. */
	public long bytesSent;

	public long bytesReceived;

	/** On a copy of an inbox record: the record id it was copied from. */
	public int sourceId;

	/**
	 * The store of one inbox kind: 1 messages, 2 sent, 3 notifications and buzzes, 4 missed calls,
	 * 6 files, 7 voicemail. Other kinds (5 auth requests are kept in memory) have none: null. The
	 * names are those RegisterForm wipes when another user logs in; the message list is the one
	 * it calls Quabedor_PhoneList.
	 */
	public static String getStoreName(int kind) {
		// Kind 5 has no case and gives null, so every inbox method returns early, or yields null
		// or 0, for it.
		switch (kind) {
		case 1:
			return "Quabedor_PhoneList";
		case 2:
			return "Quabedor_Sent";
		case 3:
			return "Quabedor_BuzzLog";
		case 4:
			return "Quabedor_MissedCall";
		case 6:
			return "Quabedor_IncomingFile";
		case 7:
			return "Quabedor_Voiceclips";
		}
		return null;
	}

	private static void writeText(DataOutputStream out, String text) throws IOException {
		// A presence flag comes first, because writeUTF cannot write null; readText reads the flag
		// first, so null comes back as null and not as "". writeUTF also limits each text to 65535
		// encoded bytes.
		out.writeBoolean(text != null);
		if (text != null) {
			out.writeUTF(text);
		}
	}

	private static String readText(DataInputStream in) throws IOException {
		if (in.readBoolean()) {
			return in.readUTF();
		}
		return null;
	}

	private static DataInputStream reader(byte[] data) {
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				// Close failures are swallowed, so a finally block that closes the store never
				// replaces the method's result with a new exception.
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Deletes a whole store by name; a store that does not exist is already gone. RegisterForm
	 * wipes the per-user stores with it when another user logs in.
	 */
	public static void deleteStore(String name) {
		if (name == null) {
			return;
		}
		synchronized (storeLock) {
			try {
				// Deleting a store that does not exist, or one still open, throws
				// RecordStoreException; both are ignored.
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * The record ids of a store in ascending order, which is the order the records were added.
	 */
	private static int[] recordIds(RecordStore store) throws RecordStoreException {
		// Without a comparator the enumeration has no defined order, so the ids are sorted below.
		// MIDP gives new records ascending ids, which makes ascending id order the order in which
		// records were added.
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		int[] ids = new int[records.numRecords()];
		int count = 0;
		// An insertion sort as the ids arrive: receiving 5, 2, 9 gives [5], then [2, 5], then [2,
		// 5, 9]. The count test stops the loop if the enumeration yields more ids than numRecords
		// reported.
		while (records.hasNextElement() && count < ids.length) {
			int id = records.nextRecordId();
			int i = count++;
			while (i > 0 && ids[i - 1] > id) {
				ids[i] = ids[i - 1];
				i--;
			}
			ids[i] = id;
		}
		// The enumeration is released before the caller closes the store.
		records.destroy();
		// If the enumeration yielded fewer ids than reported, the unused slots are cut off, so
		// callers never see trailing zero ids.
		if (count < ids.length) {
			int[] shorter = new int[count];
			System.arraycopy(ids, 0, shorter, 0, count);
			return shorter;
		}
		return ids;
	}

	/** The only record of a one-record store, or null. */
	private static byte[] readSingle(String name) {
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				// false makes a missing store throw instead of being created, so reading never
				// creates an empty store; the failure lands in the catch and null is returned.
				store = RecordStore.openRecordStore(name, false);
				int[] ids = recordIds(store);
				if (ids.length > 0) {
					// Only the lowest id is read, which is the record writeSingle keeps.
					return store.getRecord(ids[0]);
				}
			} catch (RecordStoreException e) {
			} finally {
				closeStore(store);
			}
			return null;
		}
	}

	/** Replaces the store's content with this one record. */
	private static boolean writeSingle(String name, byte[] data) {
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				// true creates the store on the first write.
				store = RecordStore.openRecordStore(name, true);
				int[] ids = recordIds(store);
				if (ids.length > 0) {
					// The lowest record is overwritten and any others deleted, so the store is
					// left with exactly one record even if it held more.
					store.setRecord(ids[0], data, 0, data.length);
					for (int i = 1; i < ids.length; i++) {
						store.deleteRecord(ids[i]);
					}
				} else {
					store.addRecord(data, 0, data.length);
				}
				return true;
			} catch (RecordStoreException e) {
				return false;
			} finally {
				closeStore(store);
			}
		}
	}

	/** Replaces the whole store with these records; no records deletes the store. */
	private static boolean writeAll(String name, Vector records) {
		synchronized (storeLock) {
			try {
				// The old store is removed first so the new one holds exactly these records. If a
				// write fails part way, the store keeps only the records added before the failure.
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreException e) {
			}
			// An empty or null list stops after the delete and reports success, so saving an empty
			// roster removes the cache.
			if (records == null || records.size() == 0) {
				return true;
			}
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(name, true);
				for (int i = 0; i < records.size(); i++) {
					byte[] data = (byte[]) records.elementAt(i);
					store.addRecord(data, 0, data.length);
				}
				return true;
			} catch (RecordStoreException e) {
				return false;
			} finally {
				closeStore(store);
			}
		}
	}

	/** Every record of a store, oldest first; null when the store is missing or empty. */
	private static Vector readAll(String name) {
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(name, false);
				int[] ids = recordIds(store);
				// An existing store without records is reported as null, the same as a missing
				// store.
				if (ids.length == 0) {
					return null;
				}
				Vector records = new Vector(ids.length);
				for (int i = 0; i < ids.length; i++) {
					records.addElement(store.getRecord(ids[i]));
				}
				return records;
			} catch (RecordStoreException e) {
				return null;
			} finally {
				closeStore(store);
			}
		}
	}

	// -- the login account

	/**
	 * Record: userName, password, email (each flag + UTF), savedLogin (boolean), status (int).
	 */
	public static void saveAccount(XmppConnection account) {
		// Nothing is written for null, so the previously stored account stays.
		if (account == null) {
			return;
		}
		// The field order must match loadAccount exactly, because the record carries no field
		// names.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			writeText(out, account.userName);
			writeText(out, account.password);
			writeText(out, account.email);
			out.writeBoolean(account.savedLogin);
			out.writeInt(account.status);
			out.close();
			// writeSingle's result is dropped, so a failed save goes unnoticed.
			writeSingle(ACCOUNT_STORE, bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	/**
	 * The stored account, built as RegisterForm builds a login account, or null when none is
	 * stored.
	 */
	public static XmppConnection loadAccount() {
		byte[] data = readSingle(ACCOUNT_STORE);
		if (data == null) {
			return null;
		}
		try {
			DataInputStream in = reader(data);
			String userName = readText(in);
			String password = readText(in);
			String email = readText(in);
			boolean savedLogin = in.readBoolean();
			// status is not a constructor argument, so it is set afterwards, still in the record's
			// field order.
			XmppConnection account = new XmppConnection(userName, password, email, savedLogin);
			account.status = in.readInt();
			return account;
		} catch (IOException e) {
			return null;
		}
	}

	// -- the settings record

	/**
	 * Record: the format version (byte), then MainController's settings fields in this order:
	 * the booleans avatarsActive, wizardMode, ignoreNextRoomPresence, resumeOnStart, sessionReady,
	 * loggedOut, connectionModeChosen, recordingSupported, amrSupported, hideRooms, hidePhonebook,
	 * voiceTesting, voiceChecked, voiceTestPassed, roomsEnabled, numericKeys, loadAvatars,
	 * setupDone, autoLogin, directDial, directInvite, hasNetwork, infoEnabled, onlineEnabled,
	 * invisibleNoticeShown, resourceSelectionEnabled; the ints callVolume, callVibration,
	 * chatVolume, chatVibration, alertVolume, alertVibration, connectionMode, textSize, textStyle,
	 * maxRecipients, startupMode; the texts (flag + UTF) awaitedJid, pendingStatusMessage,
	 * pendingPhotoHash, rosterVersion, versionInfo, platform, queueId, countryName, countryCode,
	 * appSettingValue. restartRequested and reloadRequested are not kept.
	 */
	public static boolean saveSettings(MainController settings) {
		if (settings == null) {
			return false;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The version byte lets loadSettings reject records of another layout. When a field is
			// added, removed or moved, SETTINGS_FORMAT must change too, or old records would be
			// read with shifted fields.
			out.writeByte(SETTINGS_FORMAT);
			// The three arrays fix the write order: booleans, then ints, then texts. loadSettings
			// reads the same fields one by one, so a new field must go in at the same position in
			// both methods.
			boolean[] flags = { settings.avatarsActive, settings.wizardMode, settings.ignoreNextRoomPresence, settings.resumeOnStart,
					settings.sessionReady, settings.loggedOut, settings.connectionModeChosen, settings.recordingSupported,
					settings.amrSupported, settings.hideRooms, settings.hidePhonebook, settings.voiceTesting, settings.voiceChecked,
					settings.voiceTestPassed, settings.roomsEnabled, settings.numericKeys, settings.loadAvatars, settings.setupDone,
					settings.autoLogin, settings.directDial, settings.directInvite, settings.hasNetwork, settings.infoEnabled,
					settings.onlineEnabled, settings.invisibleNoticeShown, settings.resourceSelectionEnabled };
			for (int i = 0; i < flags.length; i++) {
				out.writeBoolean(flags[i]);
			}
			int[] values = { settings.callVolume, settings.callVibration, settings.chatVolume, settings.chatVibration,
					settings.alertVolume, settings.alertVibration, settings.connectionMode, settings.textSize, settings.textStyle,
					settings.maxRecipients, settings.startupMode };
			for (int i = 0; i < values.length; i++) {
				out.writeInt(values[i]);
			}
			String[] texts = { settings.awaitedJid, settings.pendingStatusMessage, settings.pendingPhotoHash, settings.rosterVersion,
					settings.versionInfo, settings.platform, settings.queueId, settings.countryName, settings.countryCode,
					settings.appSettingValue };
			for (int i = 0; i < texts.length; i++) {
				writeText(out, texts[i]);
			}
			out.close();
			return writeSingle(SETTINGS_STORE, bytes.toByteArray());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The stored settings on a new settings record, or null when none (or an older format) is
	 * stored; MainController then uses the defaults.
	 */
	public static MainController loadSettings() {
		byte[] data = readSingle(SETTINGS_STORE);
		if (data == null) {
			return null;
		}
		try {
			DataInputStream in = reader(data);
			// A record of another format is not converted: null makes the caller use defaults, and
			// the stored values are lost at the next save.
			if (in.readByte() != SETTINGS_FORMAT) {
				return null;
			}
			// A fresh MainController object is created here only to carry the loaded fields back
			// to the caller.
			MainController s = new MainController();
			s.avatarsActive = in.readBoolean();
			s.wizardMode = in.readBoolean();
			s.ignoreNextRoomPresence = in.readBoolean();
			s.resumeOnStart = in.readBoolean();
			s.sessionReady = in.readBoolean();
			s.loggedOut = in.readBoolean();
			s.connectionModeChosen = in.readBoolean();
			s.recordingSupported = in.readBoolean();
			s.amrSupported = in.readBoolean();
			s.hideRooms = in.readBoolean();
			s.hidePhonebook = in.readBoolean();
			s.voiceTesting = in.readBoolean();
			s.voiceChecked = in.readBoolean();
			s.voiceTestPassed = in.readBoolean();
			s.roomsEnabled = in.readBoolean();
			s.numericKeys = in.readBoolean();
			s.loadAvatars = in.readBoolean();
			s.setupDone = in.readBoolean();
			s.autoLogin = in.readBoolean();
			s.directDial = in.readBoolean();
			s.directInvite = in.readBoolean();
			s.hasNetwork = in.readBoolean();
			s.infoEnabled = in.readBoolean();
			s.onlineEnabled = in.readBoolean();
			s.invisibleNoticeShown = in.readBoolean();
			s.resourceSelectionEnabled = in.readBoolean();
			s.callVolume = in.readInt();
			s.callVibration = in.readInt();
			s.chatVolume = in.readInt();
			s.chatVibration = in.readInt();
			s.alertVolume = in.readInt();
			s.alertVibration = in.readInt();
			s.connectionMode = in.readInt();
			s.textSize = in.readInt();
			s.textStyle = in.readInt();
			s.maxRecipients = in.readInt();
			s.startupMode = in.readInt();
			s.awaitedJid = readText(in);
			s.pendingStatusMessage = readText(in);
			s.pendingPhotoHash = readText(in);
			s.rosterVersion = readText(in);
			s.versionInfo = readText(in);
			s.platform = readText(in);
			s.queueId = readText(in);
			s.countryName = readText(in);
			s.countryCode = readText(in);
			s.appSettingValue = readText(in);
			return s;
		} catch (IOException e) {
			return null;
		}
	}

	// -- the client id

	/** The stored client id (UTF), or null before createClientId. */
	public static String getClientId() {
		// The single-record path is shared, so a missing store, an empty one and an unreadable
		// record all give null.
		byte[] data = readSingle(CLIENT_ID_STORE);
		if (data == null) {
			return null;
		}
		try {
			return reader(data).readUTF();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Makes and stores a new client id: "q" followed by the time and a random number in hex, for
	 * example "q12a3b4c5d6e7f8a9". Returns it.
	 */
	public static String createClientId() {
		// The time in hex is followed by a random int in hex; the mask clears the sign bit, so no
		// '-' can appear. The id is returned even when storing failed, in which case getClientId
		// still gives null later.
		String id = "q" + Long.toString(System.currentTimeMillis(), 16) + Integer.toString(new Random().nextInt() & 0x7fffffff, 16);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(id);
			out.close();
			writeSingle(CLIENT_ID_STORE, bytes.toByteArray());
		} catch (IOException e) {
		}
		return id;
	}

	// -- the roster

	/**
	 * One record per contact: jid, alias (flag + UTF), subscription and pending as the short codes
	 * of RosterContact.subscriptionCode and pendingCode (flag + UTF), the group count (int) and each
	 * group (UTF). Null or an empty roster deletes the cache. Returns whether it was written.
	 */
	public static boolean saveRoster(RosterContact[] roster) {
		// All records are built before anything is written, so an encoding failure returns false
		// and leaves the old cache as it was.
		Vector records = new Vector();
		if (roster != null) {
			try {
				for (int i = 0; i < roster.length; i++) {
					RosterContact contact = roster[i];
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bytes);
					writeText(out, contact.jid);
					writeText(out, contact.getAlias());
					writeText(out, RosterContact.subscriptionCode(contact.subscription, true));
					writeText(out, RosterContact.pendingCode(contact.pendingSubscription, true));
					// The group count is always written, even 0, and loadRoster reads it to know
					// how many texts follow; a null group array and an empty one both store 0.
					int groups = contact.groups != null ? contact.groups.length : 0;
					out.writeInt(groups);
					for (int g = 0; g < groups; g++) {
						out.writeUTF(contact.groups[g]);
					}
					out.close();
					records.addElement(bytes.toByteArray());
				}
			} catch (IOException e) {
				return false;
			}
		}
		// writeAll deletes the old store first, so the cache always equals the last roster saved.
		return writeAll(ROSTER_STORE, records);
	}

	/** The cached roster in the order saved, or null when there is none. */
	public static RosterContact[] loadRoster() {
		Vector records = readAll(ROSTER_STORE);
		if (records == null) {
			return null;
		}
		try {
			RosterContact[] roster = new RosterContact[records.size()];
			for (int i = 0; i < roster.length; i++) {
				DataInputStream in = reader((byte[]) records.elementAt(i));
				String jid = readText(in);
				String alias = readText(in);
				String subscription = readText(in);
				String pending = readText(in);
				String[] groups = null;
				int count = in.readInt();
				// A count of 0 gives a null group array, the same as parseRosterItems gives for an
				// item without groups.
				if (count > 0) {
					groups = new String[count];
					for (int g = 0; g < count; g++) {
						groups[g] = in.readUTF();
					}
				}
				// The stored alias goes in as the name argument, and 0 as the fifth argument, as
				// in parseRosterItems.
				roster[i] = new RosterContact(jid, alias, subscription, pending, 0, groups);
			}
			return roster;
		} catch (IOException e) {
			return null;
		}
	}

	// -- the visited rooms

	/**
	 * One record: the room count (int), then each room's id (UTF), most recent first as
	 * RecentList.toArray gives them. Null (an empty list) deletes the store.
	 */
	public static void saveRooms(Contact[] rooms) {
		if (rooms == null || rooms.length == 0) {
			// Deleting instead of writing a count of 0 means loadRooms only ever finds a record
			// with rooms in it.
			deleteStore(ROOMS_STORE);
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(rooms.length);
			for (int i = 0; i < rooms.length; i++) {
				// Only each room's id is kept; loadRooms rebuilds each Contact from the id alone.
				out.writeUTF(rooms[i].id);
			}
			out.close();
			writeSingle(ROOMS_STORE, bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	/**
	 * The visited rooms oldest first, because RecentList.setAll puts each one in front of the
	 * previous; null when none are stored.
	 */
	public static Contact[] loadRooms() {
		byte[] data = readSingle(ROOMS_STORE);
		if (data == null) {
			return null;
		}
		try {
			DataInputStream in = reader(data);
			int count = in.readInt();
			// A count of 0 or below is treated as nothing stored.
			if (count <= 0) {
				return null;
			}
			Contact[] rooms = new Contact[count];
			// Filling from the last slot reverses the stored order: stored [C, B, A], newest
			// first, comes back as [A, B, C].
			for (int i = count - 1; i >= 0; i--) {
				rooms[i] = new Contact(in.readUTF());
			}
			return rooms;
		} catch (IOException e) {
			return null;
		}
	}

	// -- the traffic statistics

	/** One record: bytesSent (long), bytesReceived (long), and the time counting started (long). */
	public static void saveStatistics(BoshSession statistics) {
		if (statistics == null) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// loadStatistics reads the three longs back in this same order: sent, received, start
			// time.
			out.writeLong(statistics.bytesSent);
			out.writeLong(statistics.bytesReceived);
			out.writeLong(statistics.timestamp);
			out.close();
			writeSingle(STATISTICS_STORE, bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	/** The stored statistics, or null when none are stored. */
	public static BoshSession loadStatistics() {
		byte[] data = readSingle(STATISTICS_STORE);
		if (data == null) {
			return null;
		}
		try {
			DataInputStream in = reader(data);
			// The four-boolean BoshSession constructor is used here only to get an object to hold
			// the three counters.
			BoshSession statistics = new BoshSession(false, false, false, false);
			statistics.bytesSent = in.readLong();
			statistics.bytesReceived = in.readLong();
			statistics.timestamp = in.readLong();
			return statistics;
		} catch (IOException e) {
			return null;
		}
	}

	// -- the inbox: messages, sent, notifications, missed calls, files, voicemail

	/**
	 * Inbox record, the same for every kind: authenticated (boolean, first so the read flag can
	 * be counted and set in place), priority (int: the call count, or the notification's number),
	 * stage (int: the dialog type 4 call, 5 chat, 6 other), timestamp (long), then the texts (flag +
	 * UTF) birthMonth (the jid), gender (the name), region (date), address (time), nickname (the
	 * raw date and time), birthDay, country (the file or voicemail id), messageId, and the text
	 * passed here. The record gets its id in kind and its store kind in pollingInterval.
	 */
	public static void storeRecord(int kind, BoshSession record, String text) {
		String name = getStoreName(kind);
		// Kinds without a store and null records are ignored, so nothing is recorded for kind 5.
		if (name == null || record == null) {
			return;
		}
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				// Encoding happens before the store is opened; an IOException leaves record.kind
				// and pollingInterval unchanged.
				byte[] data = encodeRecord(record, text);
				store = RecordStore.openRecordStore(name, true);
				// The new record id lands in record.kind, the value setFlag, updateRecord,
				// removeEntry and getRecordText later take as id.
				record.kind = store.addRecord(data, 0, data.length);
				record.pollingInterval = kind;
			} catch (IOException e) {
			} catch (RecordStoreException e) {
			} finally {
				closeStore(store);
			}
		}
	}

	private static byte[] encodeRecord(BoshSession record, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The read flag must stay the first byte: getUnreadCount counts it and setFlag patches it
		// in the raw bytes without decoding. writeBoolean writes 1 for true and 0 for false.
		out.writeBoolean(record.authenticated);
		out.writeInt(record.priority);
		out.writeInt(record.stage);
		out.writeLong(record.timestamp);
		writeText(out, record.birthMonth);
		writeText(out, record.gender);
		writeText(out, record.region);
		writeText(out, record.address);
		// decodeRecord reads these fields in exactly this order. The text comes last, so a reader
		// that does not need it can stop before it.
		writeText(out, record.nickname);
		writeText(out, record.birthDay);
		writeText(out, record.country);
		writeText(out, record.messageId);
		writeText(out, text);
		out.close();
		return bytes.toByteArray();
	}

	/** The stored text comes back in texts[0] when texts is given. */
	private static BoshSession decodeRecord(int kind, int id, byte[] data, String[] texts) throws IOException {
		DataInputStream in = reader(data);
		boolean read = in.readBoolean();
		int priority = in.readInt();
		int stage = in.readInt();
		long timestamp = in.readLong();
		String jid = readText(in);
		String name = readText(in);
		// The id becomes record.kind and the store kind becomes pollingInterval, matching what
		// storeRecord sets on a newly added record.
		BoshSession record = new BoshSession(id, jid, name, null, read, priority);
		record.pollingInterval = kind;
		record.stage = stage;
		record.timestamp = timestamp;
		record.region = readText(in);
		record.address = readText(in);
		record.nickname = readText(in);
		record.birthDay = readText(in);
		record.country = readText(in);
		record.messageId = readText(in);
		// The text is decoded only when asked for, so loadRecords skips message bodies.
		if (texts != null) {
			texts[0] = readText(in);
		}
		return record;
	}

	/**
	 * The stored records of one kind, oldest first; with unreadOnly only those not yet read. Null
	 * when there are none.
	 */
	public static Vector loadRecords(int kind, boolean unreadOnly) {
		String name = getStoreName(kind);
		if (name == null) {
			return null;
		}
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				// A missing store fails to open here and the method returns null.
				store = RecordStore.openRecordStore(name, false);
				int[] ids = recordIds(store);
				Vector records = new Vector(ids.length);
				for (int i = 0; i < ids.length; i++) {
					BoshSession record = decodeRecord(kind, ids[i], store.getRecord(ids[i]), null);
					// authenticated holds the read flag, so unreadOnly keeps the records whose
					// first byte is 0.
					if (!unreadOnly || !record.authenticated) {
						records.addElement(record);
					}
				}
				// A result with nothing in it, for example when every record is read, is reported
				// as null and not as an empty vector.
				return records.size() > 0 ? records : null;
			} catch (IOException e) {
				return null;
			} catch (RecordStoreException e) {
				return null;
			} finally {
				closeStore(store);
			}
		}
	}

	/** The text stored with one record, or null when the record is gone. */
	public static String getRecordText(int kind, int id) {
		String name = getStoreName(kind);
		if (name == null) {
			return null;
		}
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(name, false);
				String[] texts = new String[1];
				// getRecord on a deleted id throws a RecordStoreException, so a removed record
				// gives null.
				decodeRecord(kind, id, store.getRecord(id), texts);
				return texts[0];
			} catch (IOException e) {
				return null;
			} catch (RecordStoreException e) {
				return null;
			} finally {
				closeStore(store);
			}
		}
	}

	/** The number of records of one kind not yet read: the unread counters. */
	public static int getUnreadCount(int kind) {
		String name = getStoreName(kind);
		if (name == null) {
			return 0;
		}
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(name, false);
				int[] ids = recordIds(store);
				int unread = 0;
				for (int i = 0; i < ids.length; i++) {
					byte[] data = store.getRecord(ids[i]);
					// The flag is read from the raw first byte, so no record is decoded; 0 is the
					// false written for an unread record.
					if (data != null && data.length > 0 && data[0] == 0) {
						unread++;
					}
				}
				return unread;
			} catch (RecordStoreException e) {
				return 0;
			} finally {
				closeStore(store);
			}
		}
	}

	/** MainController's name for getUnreadCount. */
	public static int countUnread(int kind) {
		return getUnreadCount(kind);
	}

	/** Sets a record's read flag in place. */
	public static void setFlag(int kind, int id, boolean read) {
		String name = getStoreName(kind);
		if (name == null) {
			return;
		}
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(name, false);
				byte[] data = store.getRecord(id);
				// Only the first byte changes and the rest is written back as it was; a missing id
				// throws and is ignored.
				data[0] = (byte) (read ? 1 : 0);
				store.setRecord(id, data, 0, data.length);
			} catch (RecordStoreException e) {
			} finally {
				closeStore(store);
			}
		}
	}

	/**
	 * Sets the read flag of the records of one kind that carry this server id, as their messageId
	 * or, for files and voicemail, as their country (the file id MainController stores there).
	 */
	public static void setMessageState(int kind, String messageId, boolean read) {
		// loadRecords opens and closes the store, and each setFlag opens it again and takes the
		// lock separately, so each match costs its own store access.
		Vector records = loadRecords(kind, false);
		if (records == null || messageId == null) {
			return;
		}
		for (int i = 0; i < records.size(); i++) {
			BoshSession record = (BoshSession) records.elementAt(i);
			// Testing both fields lets one call cover notices (messageId) and file or voicemail
			// records (country).
			if (messageId.equals(record.messageId) || messageId.equals(record.country)) {
				setFlag(kind, record.kind, read);
			}
		}
	}

	/**
	 * Rewrites a record with a new read flag and its count raised by increment (a repeated missed
	 * call); with touch, its date and time become now.
	 */
	public static void updateRecord(int kind, int id, boolean read, int increment, boolean touch) {
		String name = getStoreName(kind);
		if (name == null) {
			return;
		}
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(name, false);
				String[] texts = new String[1];
				BoshSession record = decodeRecord(kind, id, store.getRecord(id), texts);
				record.authenticated = read;
				// With increment 1, a missed-call record stored with priority 2 becomes 3; with 0,
				// only the read flag changes.
				record.priority += increment;
				if (touch) {
					long now = System.currentTimeMillis();
					record.timestamp = now;
					// Clearing nickname drops the raw date-and-time text of the first event, so
					// region and address, both taken from now, are the only date and time left.
					record.nickname = "";
					record.region = ChatView.formatDate(now);
					record.address = ChatView.formatTimeOfDay(now);
				}
				// The text read with the record is written back unchanged.
				byte[] data = encodeRecord(record, texts[0]);
				store.setRecord(id, data, 0, data.length);
			} catch (IOException e) {
			} catch (RecordStoreException e) {
			} finally {
				closeStore(store);
			}
		}
	}

	/** Deletes one record. */
	public static void removeEntry(int kind, int id) {
		String name = getStoreName(kind);
		if (name == null) {
			return;
		}
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(name, false);
				// MIDP does not reuse record ids, so a deleted id stays invalid; deleting a
				// missing id throws and is ignored.
				store.deleteRecord(id);
			} catch (RecordStoreException e) {
			} finally {
				closeStore(store);
			}
		}
	}

	/** Deletes every record of one kind. */
	public static void clearGroup(int kind) {
		// getStoreName gives null for kinds without a store, and deleteStore ignores null.
		deleteStore(getStoreName(kind));
	}

	/** Deletes every inbox record: messages, sent, notifications, missed calls, files, voicemail. */
	public static void clearHistory() {
		// INBOX_KINDS lists exactly the kinds that have a store, so each inbox store is removed
		// once and kind 5 is skipped.
		for (int i = 0; i < INBOX_KINDS.length; i++) {
			clearGroup(INBOX_KINDS[i]);
		}
	}

	/**
	 * At logout: deletes the user's stored data, the same stores RegisterForm wipes for a new user
	 * (the inbox, the requests, the visited rooms, the statistics). The account, settings, client
	 * id and templates stay.
	 */
	public static void resetData() {
		clearHistory();
		deleteStore(REQUEST_STORE);
		deleteStore(ROOMS_STORE);
		deleteStore(STATISTICS_STORE);
	}

	/** MainController's name for BoshSession.addAllRecords. */
	public static void addAll(Vector source, Vector target) {
		BoshSession.addAllRecords(source, target);
	}

	/**
	 * The stored authorization requests as contacts (one jid per record, UTF), oldest first; null
	 * when there are none.
	 */
	public static Vector loadRequests() {
		Vector records = readAll(REQUEST_STORE);
		if (records == null) {
			return null;
		}
		Vector contacts = new Vector(records.size());
		for (int i = 0; i < records.size(); i++) {
			try {
				// A record that cannot be read is skipped, so the vector may be shorter than the
				// store. Each contact has no name or groups and ask "subscribe".
				contacts.addElement(new RosterContact(reader((byte[]) records.elementAt(i)).readUTF(), null, null, "subscribe", 0, null));
			} catch (IOException e) {
			}
		}
		return contacts;
	}

	/**
	 * The unread messages as the splash screen's notices ("name: text"), newest first; null when
	 * there are none.
	 */
	public static Vector getMessages() {
		Vector records = loadRecords(1, true);
		if (records == null) {
			return null;
		}
		Vector messages = new Vector(records.size());
		// loadRecords gives oldest first, so walking backwards gives newest first; each text costs
		// a store access of its own.
		for (int i = records.size() - 1; i >= 0; i--) {
			BoshSession record = (BoshSession) records.elementAt(i);
			String text = getRecordText(1, record.kind);
			// gender holds the sender's name in inbox records; a record whose text is gone shows
			// as "name: " with nothing after it.
			messages.addElement(new ChatMessage(record.gender + ": " + (text != null ? text : "")));
		}
		return messages;
	}

	// -- message templates

	/** Record: the template text (UTF). The templates in the order added, or null when none. */
	public static Vector loadTemplates() {
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(TEMPLATE_STORE, false);
				int[] ids = recordIds(store);
				if (ids.length == 0) {
					return null;
				}
				Vector templates = new Vector(ids.length);
				for (int i = 0; i < ids.length; i++) {
					// Each record id becomes the entry's recordId as text, which saveTemplate and
					// deleteTemplate parse back with templateId.
					templates.addElement(new Account(String.valueOf(ids[i]), reader(store.getRecord(ids[i])).readUTF()));
				}
				return templates;
			} catch (IOException e) {
				return null;
			} catch (RecordStoreException e) {
				return null;
			} finally {
				closeStore(store);
			}
		}
	}

	/** A template's record id, or 0 while its recordId is "" (not stored yet). */
	private static int templateId(Account template) {
		try {
			// parseInt of "" or null throws NumberFormatException, a RuntimeException, so an entry
			// not yet stored gives 0.
			return Integer.parseInt(template.recordId);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Adds a new template (its recordId becomes the new id) or rewrites a stored one. */
	public static void saveTemplate(Account template) {
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(template.label);
				out.close();
				byte[] data = bytes.toByteArray();
				store = RecordStore.openRecordStore(TEMPLATE_STORE, true);
				int id = templateId(template);
				// A positive id rewrites that record in place; otherwise a new record is added and
				// its id stored on the entry, so the next save updates it instead of adding a
				// duplicate.
				if (id > 0) {
					store.setRecord(id, data, 0, data.length);
				} else {
					template.recordId = String.valueOf(store.addRecord(data, 0, data.length));
				}
			} catch (IOException e) {
			} catch (RecordStoreException e) {
			} finally {
				closeStore(store);
			}
		}
	}

	public static void deleteTemplate(Account template) {
		if (template == null || templateId(template) <= 0) {
			return;
		}
		synchronized (storeLock) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(TEMPLATE_STORE, false);
				store.deleteRecord(templateId(template));
				// recordId goes back to "", so a later saveTemplate of the same entry adds it as a
				// new record instead of writing to the deleted id.
				template.recordId = "";
			} catch (RecordStoreException e) {
			} finally {
				closeStore(store);
			}
		}
	}

	/** Deletes every template (the screen's delete-all). */
	public static void deleteTemplates() {
		deleteStore(TEMPLATE_STORE);
	}

	// -- the emoticon table (not stored): entry i has the code text FIRST_EMOTICON_CODE + i and the image
	// "emoticon-" + (i + 1).

	public static final int EMOTICON_COUNT = 11;

	/** The emoticon codes in table order; every caller passes false and gets the whole table. */
	public static Vector getEmoticonCodes(boolean unused) {
		// Always EMOTICON_COUNT texts from consecutive ids starting at
		// ChatScreen.FIRST_EMOTICON_CODE, looked up again on each call; the argument is not read.
		Vector codes = new Vector(EMOTICON_COUNT);
		for (int i = 0; i < EMOTICON_COUNT; i++) {
			codes.addElement(MainController.getText(ChatScreen.FIRST_EMOTICON_CODE + i));
		}
		return codes;
	}

	/** Entry i as { code, image name }, or null outside the table. */
	public static String[] getEmoticonEntry(int index) {
		if (index < 0 || index >= EMOTICON_COUNT) {
			return null;
		}
		// Index 0 pairs the first code with image "emoticon-1": image names count from 1 while
		// indices count from 0.
		return new String[] { MainController.getText(ChatScreen.FIRST_EMOTICON_CODE + index), "emoticon-" + (index + 1) };
	}

	/** The image of an entry's image name, or null when it does not load. */
	public static Image getEmoticonImage(String imageName) {
		// Loading goes through the UI helper of the running MainController.
		return MainController.getInstance().getUiHelper().loadImage(imageName);
	}

	// ---- XMPP session ----

	/** The fixed resource this client logs in with (MainController reads BoshSession.resource). */
	public static String resource = "Quabedor";
	/**
	 * Time in ms of the last stream start or received element, written through setLastActivity.
	 */
	private static long lastActivity;
	/** The version sent with the last versioned roster request. */
	private static String sentRosterVersion;

	/**
	 * Set only by initSession; the session paths use it without a null test, so only the session
	 * object runs them.
	 */
	private MainController sessionController;
	/**
	 * Receives presences and connection changes; when it is null, processXml sends presences to
	 * sessionController instead.
	 */
	private ContactListener contactListener;
	/**
	 * Starts as the controller and is swapped by screens through setListener; replies and
	 * file-service pushes go here.
	 */
	private StanzaListener stanzaListener;
	/**
	 * At most one of the two transports is set, chosen in openTransport by getTransportType; both
	 * are read and written under this object's lock.
	 */
	private BoshSession boshTransport;
	private XmppConnection socketTransport;
	/** The socket the stream runs on (closed with the stream). */
	private XmppConnection socketTemplate;
	/** 0 session default (BOSH), 1 BOSH, 2 socket. */
	private int connectionMode;
	/** 0 offline, 1 connecting, 2 stream open, 3 logged in. */
	private int sessionState;
	private int loginTaskState;
	/**
	 * Set by closeSession so the transport's last error or failure is reported as an ordinary
	 * disconnect; openTransport clears it.
	 */
	private boolean sessionClosing;
	/**
	 * When true, onResult asks for the registration form instead of starting a login.
	 */
	private boolean registrationOnly;
	/**
	 * Set by the first successful auth result; from then on a stream that fails to open is retried
	 * after a pause instead of showing the splash error.
	 */
	private boolean everLoggedIn;
	/** Counts transports; callbacks of a dropped one are ignored. */
	private int transportGeneration;
	private Timer pingTimer;
	/**
	 * Id of the ping last sent; every received element clears it, and sendPing finding it still
	 * set ends the stream.
	 */
	private String pendingPingId;
	/** id and from of each roster push still to be acknowledged. */
	private Vector pendingPushes;
	/** Transport relay role: the session and generation this relay forwards to. */
	private Account relaySession;
	private int relayGeneration;

	/**
	 * Transport relay: the DispatchThread listener and byte counter of one transport. It forwards
	 * to the session only while that transport is the current one.
	 */
	private Account(Account session, int generation) {
		// A relay holds no transport; relayTarget compares the generation captured here with the
		// session's current one.
		this.relaySession = session;
		this.relayGeneration = generation;
	}

	/**
	 * Makes this object the XMPP session: MainController's new BoshSession(this, this).
	 */
	protected void initSession(MainController controller, ContactListener listener) {
		// stanzaListener starts as the controller, so replies reach MainController until a screen
		// sets its own. pendingPushes must exist before dropTransport runs, because that method
		// locks it.
		this.sessionController = controller;
		this.contactListener = listener;
		this.stanzaListener = controller;
		this.pendingPushes = new Vector();
	}

	/**
	 * The session a callback belongs to: this for the session itself, the session for a relay of
	 * the current transport, null for a relay of a dropped one.
	 */
	private Account relayTarget() {
		if (this.relaySession == null) {
			return this;
		}
		// Example: a relay made at generation 4 forwards while the session is at 4; once
		// dropTransport raises it to 5, the relay gets null and its callbacks are dropped.
		return this.relaySession.transportGeneration == this.relayGeneration ? this.relaySession : null;
	}

	public static MainController getController() {
		return MainController.getInstance();
	}

	public String getDomain() {
		String domain = MainController.getConfiguredDomain();
		// An empty or missing configured domain falls back to localhost.
		return domain != null && domain.length() > 0 ? domain : "localhost";
	}

	public void setConnectionMode(int mode) {
		this.connectionMode = mode;
	}

	/**
	 * 1 BOSH (also the default), 2 socket.
	 */
	public int getTransportType() {
		// Only 2 selects the socket; 0, 1 and any other value use BOSH.
		return this.connectionMode == 2 ? 2 : 1;
	}

	public static int getMode(Account session) {
		return session.getTransportType();
	}

	public static void setLastActivity(long time) {
		lastActivity = time;
	}

	public boolean isConnected() {
		// States 2 and 3 both count, so a stream that is open but not yet logged in is connected.
		return this.sessionState >= 2;
	}

	/**
	 * The session's connection state: 0 offline, 1 connecting, 2 stream open, 3 logged in (the
	 * splash animation stops at 3).
	 */
	public int getState() {
		return this.sessionState;
	}

	/**
	 * Replies (results and errors) go to this listener. Incoming gets and sets always go to
	 * MainController.
	 */
	public void setListener(StanzaListener listener) {
		this.stanzaListener = listener;
	}

	public void setStanzaListener(StanzaListener listener) {
		this.stanzaListener = listener;
	}

	public static void setContactListener(Account owner, ContactListener listener) {
		owner.contactListener = listener;
	}

	/**
	 * The contact listener in place now, so a LoginTask can put it back later.
	 */
	public static ContactListener getContactListener(Account owner) {
		return owner.contactListener;
	}

	public static void setLoginTaskState(Account owner, int state) {
		owner.loginTaskState = state;
	}

	public static void setConnected(Account owner, boolean connected) {
		// Only tells the contact listener; sessionState is not changed.
		owner.notifyConnectionChanged(connected);
	}

	public static void setReconnecting(boolean reconnecting) {
		MainController.getInstance().setReconnecting(reconnecting);
	}

	public void startConnection() {
		connect();
	}

	/**
	 * Drops the transport quietly, without telling MainController.
	 */
	public void stopConnection() {
		dropTransport();
	}

	private void notifyConnectionChanged(boolean connected) {
		if (this.contactListener != null) {
			this.contactListener.onConnectionChanged(connected);
		}
	}

	/**
	 * Opens a new stream (BOSH or socket, see getTransportType). Once it is open MainController logs
	 * in, or registers when it set an account for registration (MainController.reconnect).
	 */
	public void connect() {
		// Clears registrationOnly, so an earlier startRegistration does not turn this stream into
		// a request for the form.
		this.registrationOnly = false;
		openTransport();
	}

	/**
	 * First start without an account: opens a stream and asks the server for its registration
	 * form; the registration screen follows when the server offers in-band registration.
	 */
	public void startRegistration() {
		this.registrationOnly = true;
		openTransport();
	}

	private void openTransport() {
		// dropTransport runs first: it closes any old transport and raises the generation, so the
		// relay made below carries the new generation and late callbacks of the old transport are
		// ignored.
		dropTransport();
		this.sessionClosing = false;
		// State 1 is what onResult waits for; onFailure and onError ignore callbacks once the
		// state is back at 0.
		this.sessionState = 1;
		setLastActivity(System.currentTimeMillis());
		final Account relay = new Account(this, this.transportGeneration);
		if (getTransportType() == 2) {
			// Connector.open blocks, so the socket opens on its own thread.
			final Account session = this;
			// The thread captures the relay, so the socket it opens is tied to the generation
			// current when openTransport ran.
			new Thread(new Runnable() {
				public void run() {
					session.openSocket(relay);
				}
			}).start();
		} else {
			// The BOSH transport is stored under the lock, so sendStanza and dropTransport see
			// either no transport or the complete one.
			synchronized (this) {
				this.boshTransport = new BoshSession(getDomain(), MainController.getBoshUrl(), relay);
			}
		}
	}

	/**
	 * The stream header names the domain, whatever host the socket goes to. The lock keeps
	 * sendStanza, called when the server's header arrives, waiting until the stream is stored.
	 */
	private void openSocket(Account relay) {
		try {
			String host = MainController.getSocketHost();
			// Without a configured socket host the domain is used as host; setJid then makes the
			// stream header name the domain.
			XmppConnection template = new XmppConnection(host != null ? host : getDomain(), MainController.getSocketPort(), "");
			template.setJid(getDomain());
			synchronized (this) {
				// If the session moved on while the socket was opening (another openTransport or a
				// drop), the generations differ and the new connection is closed instead of being
				// kept.
				if (relay.relayGeneration == this.transportGeneration) {
					this.socketTemplate = template;
					this.socketTransport = new XmppConnection(template, relay);
				} else {
					template.closeConnection();
				}
			}
		} catch (Exception e) {
			// The failure goes through the relay, so it too is ignored when the transport was
			// dropped in the meantime.
			relay.onFailure(e);
		}
	}

	/**
	 * Forgets the current transport: callbacks still coming from it are ignored from now on.
	 */
	private void dropTransport() {
		// The ping timer stops first, so no ping fires against a transport being taken down.
		stopPing();
		BoshSession bosh;
		XmppConnection socket;
		XmppConnection template;
		synchronized (this) {
			// Raising the generation under the lock detaches every relay of the old transport at
			// once; the references are cleared here and the transports are closed outside the
			// lock, so slow closes do not hold up sendStanza.
			this.transportGeneration++;
			bosh = this.boshTransport;
			socket = this.socketTransport;
			template = this.socketTemplate;
			this.boshTransport = null;
			this.socketTransport = null;
			this.socketTemplate = null;
			this.sessionState = 0;
		}
		if (bosh != null) {
			// After going offline, the outbox is notified to wake whatever waits on it, and the
			// response handler is shut down.
			bosh.goOffline();
			synchronized (BoshSession.outboxOf(bosh)) {
				BoshSession.outboxOf(bosh).notify();
			}
			BoshSession.responseHandlerOf(bosh).shutdown();
		}
		if (socket != null) {
			socket.close();
			socket.disconnect();
			socket.stopDispatch();
		}
		if (template != null) {
			template.closeConnection();
		}
		// Pushes of the old stream cannot be acknowledged on a new one, so they are forgotten, and
		// so is an outstanding ping.
		synchronized (this.pendingPushes) {
			this.pendingPushes.removeAllElements();
		}
		this.pendingPingId = null;
	}

	/**
	 * Writes one stanza on the current transport, in the jabber:client namespace. Without a
	 * transport it is dropped.
	 */
	public void sendStanza(XmlElement stanza) {
		// An xmlns already present is kept, so elements built with their own namespace are not
		// overwritten.
		if (stanza.getAttribute("xmlns") == null) {
			stanza.setAttribute("xmlns", "jabber:client");
		}
		BoshSession bosh;
		XmppConnection socket;
		// The transport references are copied under the lock and used outside it, so a slow send
		// never blocks dropTransport.
		synchronized (this) {
			bosh = this.boshTransport;
			socket = this.socketTransport;
		}
		if (bosh != null) {
			bosh.sendElement(stanza);
		} else if (socket != null) {
			try {
				socket.send(stanza);
			} catch (IOException e) {
				// A socket write failure ends the stream through onError, and no send time is
				// recorded.
				onError(e);
				return;
			}
		} else {
			return;
		}
		// Only stanzas handed to a transport update the last send time; dropped ones returned
		// earlier.
		this.sessionController.setLastSendTime(System.currentTimeMillis());
	}

	// DispatchThread listener and byte counter (called on the relays)

	/**
	 * The stream is open: the BOSH creation response or the socket stream header arrived.
	 */
	public void onResult(Hashtable attributes) {
		// A relay forwards to its session, and a relay of a dropped transport does nothing; only
		// the session object runs the code below. onFailure, onError and processXml open the same
		// way.
		Account session = relayTarget();
		if (session == null || session != this) {
			if (session != null) {
				session.onResult(attributes);
			}
			return;
		}
		// Only the first opening of a connecting stream counts; a repeat, or a callback after a
		// drop, is ignored.
		if (this.sessionState != 1) {
			return;
		}
		this.sessionState = 2;
		notifyConnectionChanged(true);
		if (this.registrationOnly) {
			// In registration mode the stream only asks for the form; handleIq's regform branch
			// then drops it and shows the next screen.
			IqPacket iq = createIq("get", null, newId("regform"));
			addChild(iq, "query", "jabber:iq:register");
			sendStanza(iq);
			return;
		}
		// markOnline, then reconnect, which lets MainController log in or register on the open
		// stream.
		this.sessionController.markOnline();
		this.sessionController.reconnect();
	}

	/**
	 * The stream could not be opened. A reconnect is tried again after a pause; a first login
	 * shows the splash error, whose key retries.
	 */
	public void onFailure(Exception e) {
		Account session = relayTarget();
		if (session == null || session != this) {
			if (session != null) {
				session.onFailure(e);
			}
			return;
		}
		if (this.sessionState == 0) {
			return;
		}
		// The flag is read before dropTransport so the branch below uses the value it had when the
		// failure arrived.
		boolean closing = this.sessionClosing;
		dropTransport();
		notifyConnectionChanged(false);
		if (closing) {
			this.sessionController.onDisconnected(true);
			return;
		}
		// A SecurityException is also passed to MainController's onError, in addition to the retry
		// or the splash below.
		if (e instanceof SecurityException) {
			this.sessionController.onError(e);
		}
		// Until a login has succeeded once, no retry is scheduled; the splash screen is shown with
		// state 3 instead.
		if (this.everLoggedIn) {
			scheduleRetry();
		} else {
			this.sessionController.showSplash(3, false);
		}
	}

	/**
	 * The open stream ended: after logout or disconnect MainController gets
	 * onDisconnected(true); a lost connection gives onDisconnected(false), which logs in again.
	 */
	public void onError(Exception e) {
		Account session = relayTarget();
		if (session == null || session != this) {
			if (session != null) {
				session.onError(e);
			}
			return;
		}
		if (this.sessionState == 0) {
			return;
		}
		boolean closing = this.sessionClosing;
		// Whether the session was logged in is read before dropTransport puts the state back to 0.
		boolean loggedIn = this.sessionState == 3;
		dropTransport();
		notifyConnectionChanged(false);
		if (e instanceof SecurityException) {
			this.sessionController.onError(e);
		}
		// Cases in order: an own close reports a normal disconnect; a lost logged-in session gets
		// onDisconnected(false) at once; a session that had logged in earlier retries after a
		// pause; otherwise the splash error.
		if (closing) {
			this.sessionController.onDisconnected(true);
		} else if (loggedIn) {
			this.sessionController.onDisconnected(false);
		} else if (this.everLoggedIn) {
			scheduleRetry();
		} else {
			this.sessionController.showSplash(3, false);
		}
	}

	/**
	 * Each retry has its own Timer, which the task cancels after its one run so its thread ends;
	 * the pause is 15000 ms.
	 */
	private void scheduleRetry() {
		final MainController controller = this.sessionController;
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				controller.onDisconnected(false);
			}
		}, 15000L);
	}

	/**
	 * Bytes of each element received.
	 */
	public void addBytesReceived(int count) {
		Account session = relayTarget();
		if (session != null) {
			// Counts reach the controller only for the current transport; bytes of a dropped one
			// are not counted.
			session.sessionController.addBytesReceived(count);
		}
	}

	/**
	 * Bytes posted over BOSH.
	 */
	public void addBytesSent(int count) {
		Account session = relayTarget();
		if (session != null) {
			session.sessionController.addBytesSent(count);
		}
	}

	/**
	 * Bytes written on the socket.
	 */
	public void addByteCount(int count) {
		// Socket writes go to the same sent counter that BOSH posts use.
		addBytesSent(count);
	}

	/**
	 * Every element the transport parsed. IQs the session answers itself (ping, version, disco,
	 * roster pushes) stop here; gets and sets go to MainController, replies to the current
	 * listener. A listener's runtime failure is printed so the dispatcher keeps running.
	 */
	public void processXml(XmlElement element) {
		Account session = relayTarget();
		if (session == null || session != this) {
			if (session != null) {
				session.processXml(element);
			}
			return;
		}
		// Any received element counts as activity and clears the outstanding ping, so a busy
		// stream never trips the ping check.
		long now = System.currentTimeMillis();
		setLastActivity(now);
		this.sessionController.setLastReceiveTime(now);
		this.pendingPingId = null;
		try {
			if (element instanceof IqPacket) {
				handleIq((IqPacket) element);
			} else if (element instanceof Presence) {
				// Presences go to the contact listener when one is set, otherwise to the
				// controller.
				ContactListener listener = this.contactListener != null ? this.contactListener : this.sessionController;
				listener.onPresence((Presence) element);
			} else if (element instanceof Message) {
				handleMessage((Message) element);
			} else if (isStreamError(element) && element.findChild("conflict") != null) {
				// Another login of this account took the session over.
				dropTransport();
				// onError is not used here, so no retry and no new login follow; MainController
				// decides what to show through onReplaced.
				notifyConnectionChanged(false);
				this.sessionController.onReplaced();
			} else if (isStreamError(element)) {
				// Any other stream error ends the stream like a lost connection, with the
				// element's text as the message.
				onError(new IOException(element.toString()));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void handleIq(IqPacket iq) {
		// 1 and 2 are the request types (get and set, as answerGet and the roster-push test use
		// them); the code below treats 3 as result and 4 as error.
		int type = iq.getType();
		if (type == 1 || type == 2) {
			// File download pushes belong to the file screen that asked for the file.
			if (isFilePush(iq) && this.stanzaListener != null) {
				// These pushes bypass the roster and get handling, so a file screen receives every
				// step of its download.
				this.stanzaListener.handleStanza(iq, type);
				return;
			}
			XmlElement query = iq.getQuery();
			// Only a set in the roster namespace is a push; a roster result has type 3 and is
			// handled further down.
			if (type == 2 && query != null && "jabber:iq:roster".equals(query.getAttribute("xmlns"))) {
				handleRosterPush(iq);
				return;
			}
			// Gets this session cannot answer, and every set that is not a roster push, go to the
			// controller.
			if (type == 1 && answerGet(iq)) {
				return;
			}
			this.sessionController.handleStanza(iq, type);
			return;
		}
		// Replies to pings and roster sets need nothing more; since the type is not tested, their
		// errors stop here too.
		if (hasIdKind(iq, "ping") || hasIdKind(iq, "rosterset")) {
			return;
		}
		if (hasIdKind(iq, "regform")) {
			// The registration form arrived, or the server has none: the form or the login screen.
			dropTransport();
			// The registration stream was just dropped: a result (the form came back) shows login
			// mode 2, anything else mode 3.
			this.sessionController.showLogin(type == 3 ? 2 : 3);
			this.sessionController.showCanvas();
			return;
		}
		// The state becomes 3 before the listener sees the auth result, so isConnected and
		// getState already report a login while it handles the reply.
		if (type == 3 && isAuthResult(iq)) {
			this.sessionState = 3;
			this.everLoggedIn = true;
		}
		if (type == 3 && isRosterResult(iq)) {
			RosterContact[] roster = parseRosterItems(iq);
			// A roster result without items reaches onRosterReceived as an empty array, so an
			// empty roster still replaces the old one.
			this.sessionController.onRosterReceived(roster != null ? roster : new RosterContact[0]);
		}
		// The listener is read into a local, so a swap by another thread between the test and the
		// call cannot make it null.
		StanzaListener listener = this.stanzaListener;
		if (listener != null) {
			listener.handleStanza(iq, type);
		}
	}

	/**
	 * Pushes come only from the own account (no from, or the own bare JID). Each is acknowledged
	 * by acknowledgeRosterPush, which MainController.onRosterPush calls after applying an item.
	 */
	private void handleRosterPush(IqPacket iq) {
		String from = iq.getFrom();
		// A push from any other JID is ignored and gets no answer; the own bare JID is compared
		// without regard to case.
		if (from != null && !RosterContact.stripResource(from).toLowerCase().equals(this.sessionController.getBareJid().toLowerCase())) {
			return;
		}
		RosterContact[] items = parseRosterItems(iq);
		if (items == null || items.length == 0) {
			// A push without items is acknowledged here, since onRosterPush is not called for it
			// and would never acknowledge it.
			sendResult(iq.getId(), from);
			return;
		}
		synchronized (this.pendingPushes) {
			// id and from are queued before the items go on, so acknowledgeRosterPush finds them
			// even when called from inside onRosterPush.
			this.pendingPushes.addElement(new String[]{iq.getId(), from});
		}
		this.sessionController.onRosterPush(items);
	}

	/**
	 * Acknowledges the oldest roster push not yet acknowledged.
	 */
	public void acknowledgeRosterPush() {
		String[] push = null;
		synchronized (this.pendingPushes) {
			if (this.pendingPushes.size() > 0) {
				// Acknowledgements follow arrival order: pushes A then B, with one call each,
				// answer A first. A call with nothing queued sends nothing.
				push = (String[]) this.pendingPushes.elementAt(0);
				this.pendingPushes.removeElementAt(0);
			}
		}
		if (push != null) {
			sendResult(push[0], push[1]);
		}
	}

	/**
	 * Answers ping, software version and disco#info queries from the server or other clients.
	 */
	private boolean answerGet(IqPacket iq) {
		XmlElement query = iq.getQuery();
		String namespace = query != null ? query.getAttribute("xmlns") : null;
		// The reply is built before it is known to be needed; for a get this method cannot answer
		// it is dropped and false returned.
		IqPacket reply = createIq("result", iq.getFrom(), iq.getId());
		// The ping child is recognised by its name alone, whatever its namespace.
		if (hasChild(iq, "ping")) {
			sendStanza(reply);
			return true;
		}
		if ("jabber:iq:version".equals(namespace)) {
			XmlElement version = addChild(reply, "query", namespace);
			addTextChild(version, "name", "Quabedor");
			// The version text is the MIDlet-Version application property; a missing property
			// sends an empty version.
			String number = Quabedor.getInstance().getAppProperty("MIDlet-Version");
			addTextChild(version, "version", number != null ? number : "");
			addTextChild(version, "os", "J2ME");
			sendStanza(reply);
			return true;
		}
		if ("http://jabber.org/protocol/disco#info".equals(namespace)) {
			XmlElement info = addChild(reply, "query", namespace);
			XmlElement identity = addChild(info, "identity", null);
			identity.setAttribute("category", "client");
			identity.setAttribute("type", "phone");
			identity.setAttribute("name", "Quabedor");
			// The list names disco#info itself (the query namespace), version, ping, chat states,
			// stream initiation, IBB and BUZZ_NS, each as one feature var.
			String[] features = {namespace, "jabber:iq:version", "urn:xmpp:ping", "http://jabber.org/protocol/chatstates", "http://jabber.org/protocol/si", IBB_NS, BUZZ_NS};
			for (int i = 0; i < features.length; i++) {
				addChild(info, "feature", null).setAttribute("var", features[i]);
			}
			sendStanza(reply);
			return true;
		}
		return false;
	}

	/**
	 * chat, normal and buzz go to the chat of the sender, groupchat to the open room, headline
	 * notices to the voicemail and offline-message lists. The jabber:x:delay stamp is the time.
	 */
	private void handleMessage(Message message) {
		String from = message.getFrom();
		if (from == null) {
			return;
		}
		int type = message.getMessageType();
		String body = message.getBody();
		String stamp = message.getDelayStamp();
		// Type 5 messages are dropped before any other test, room invites included.
		if (type == 5) {
			return;
		}
		XmlElement invite = getRoomInvite(message);
		if (invite != null) {
			// A mediated room invite (XEP-0045): the room opens as a group chat and is joined. The
			// invite's reason carries the group's title (inviteToConference).
			int at = from.indexOf('@');
			String room = at != -1 ? from.substring(0, at) : from;
			String title = childText(invite, "reason");
			String inviter = invite.getAttribute("from");
			if (inviter != null && inviter.startsWith(from + "/")) {
				// The room gives the inviter's room JID; the nick is the user name, as joinRoom sends it.
				inviter = inviter.substring(from.length() + 1) + "@" + getDomain();
			}
			inviter = inviter != null ? RosterContact.stripResource(inviter) : from;
			RosterContact sender = this.sessionController.findContact(inviter);
			if (sender == null) {
				// An inviter not in the roster gets a temporary contact with subscription "none"
				// and 8 as fifth argument.
				sender = new RosterContact(inviter, null, null, "none", 8, null);
			}
			// The tab title is the invite's reason when present, otherwise the room name; the
			// group's id is the room name that joinRoom needs.
			ContactGroup group = new ContactGroup(title != null && title.length() > 0 ? title : room);
			group.setId(room);
			this.sessionController.openGroupChat(group, sender);
			// The room is joined at once with the account's user name as nick, and noHistory true
			// asks the room for no history.
			joinRoom(room, this.sessionController.getAccount().userName, true, null);
			return;
		}
		if (type == 3) {
			int slash = from.indexOf('/');
			int at = from.indexOf('@');
			RosterScreen chats = this.sessionController.getChatScreen();
			// A room message needs a from with '@' and '/', a non-empty body and an open chat
			// screen; anything else is dropped.
			if (slash == -1 || at == -1 || body == null || body.length() == 0 || chats == null) {
				return;
			}
			// Only rooms with an open chat take messages; the lookup uses the part of from before
			// '@'.
			Object room = chats.findChat(from.substring(0, at));
			if (room == null) {
				return;
			}
			String nick = from.substring(slash + 1);
			String nickJid = nick + "@" + getDomain();
			// The room echoes the own messages, which the chat screen already shows.
			if (stamp == null && this.sessionController.getFullJid().toLowerCase().startsWith(nickJid.toLowerCase())) {
				// An own message is recognised by the own full JID starting with nick@domain; a
				// delayed copy (with a stamp) is history and is shown even when it is own.
				return;
			}
			RosterContact sender = this.sessionController.findContact(nickJid);
			if (sender == null) {
				sender = new RosterContact(nickJid, nick, null, "none", 8, null);
			}
			if (stamp == null) {
				this.sessionController.playNotification(2); // a live message, not the room's history
			}
			this.sessionController.onRoomMessage(room, sender, body, stamp);
			return;
		}
		if (type == 4 && message.findChild("call") != null) {
			// A call invite the call service hands on: the phone rings under a notice that names the
			// caller (stopCallAlert takes it down), and UpdateTask records a call that stays
			// unanswered as missed from the caller it finds in awaitedJid.
			String caller = RosterContact.stripResource(from);
			RosterContact contact = this.sessionController.findContact(caller);
			// awaitedJid is a settings field, so the caller being waited for is kept in the
			// settings record when settings are saved.
			MainController.getSettings().awaitedJid = caller;
			this.sessionController.showPopup(Popup.create(1, MainController.getText(TextKeys.INCOMING_TEXT, contact != null ? contact.getDisplayName() : caller),
					this.sessionController, this.sessionController.getCurrentScreen(), null, null, MainController.getText(RosterScreen.TXT_CLOSE_COMMAND), null));
			this.sessionController.playNotification(4);
			return;
		}
		if (type == 4) {
			// A headline without a notice type falls through and is handled like any other message
			// below.
			String notice = message.getNoticeType();
			if (notice != null) {
				if (notice.equals("voicemail")) {
					this.sessionController.onVoicemail(message);
				} else {
					this.sessionController.onOfflineMessage(message);
				}
				return;
			}
		}
		RosterContact sender = this.sessionController.findContact(RosterContact.stripResource(from));
		if (sender == null) {
			// A sender not in the roster keeps the full JID, resource included, unlike the room
			// and invite paths, which use bare JIDs.
			sender = new RosterContact(from, null, null, "none", 8, null);
		}
		// Type 6 always plays notification 3, even without a body; other types play 2 only when
		// there is a body.
		if (type == 6) {
			this.sessionController.playNotification(3);
		} else if (body != null && body.length() > 0) {
			this.sessionController.playNotification(2);
		}
		// A type 1 message with an empty body falls through to onChatMessage, so its chat state
		// still arrives.
		if (type == 1 && body != null && body.length() > 0) {
			// A normal message (sendTextMessage, a group message) goes to the inbox, not to a chat.
			this.sessionController.onTextMessage(sender, body, stamp);
			return;
		}
		this.sessionController.onChatMessage(sender, body, stamp, message.getChatStateCode());
	}

	/**
	 * The invite child of a muc#user x, or null.
	 */
	private static XmlElement getRoomInvite(Message message) {
		// Only the first muc#user x is examined; if it holds no invite the result is null, even if
		// a later x would hold one.
		Vector children = message.getChildren();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				XmlElement x = (XmlElement) children.elementAt(i);
				if (x.getTagName().equals("x") && NS_MUC_USER.equals(x.getAttribute("xmlns"))) {
					return x.findChild("invite");
				}
			}
		}
		return null;
	}

	/**
	 * Legacy authentication (XEP-0078) with the plain password and the fixed resource.
	 */
	public void login(String user, String password) {
		// The reply's kind auth is what makes handleIq set state 3 and mark the session as having
		// logged in.
		IqPacket iq = createIq("set", null, newId("auth"));
		XmlElement query = addChild(iq, "query", "jabber:iq:auth");
		addTextChild(query, "username", user);
		addTextChild(query, "password", password);
		addTextChild(query, "resource", resource);
		sendStanza(iq);
	}

	/**
	 * In-band registration (XEP-0077); MainController logs in when the result arrives.
	 */
	public void register(String user, String password, String email) {
		IqPacket iq = createIq("set", null, newId("reg"));
		XmlElement query = addChild(iq, "query", "jabber:iq:register");
		addTextChild(query, "username", user);
		addTextChild(query, "password", password);
		// An empty e-mail is left out, not sent as an empty field.
		if (email != null && email.length() > 0) {
			addTextChild(query, "email", email);
		}
		sendStanza(iq);
	}

	/**
	 * The whole roster. ver="" asks for a versioned reply (XEP-0237), so the version can be
	 * stored with it.
	 */
	public void requestRoster() {
		IqPacket iq = createIq("get", null, newId("roster"));
		// ver is set directly because "" needs no escaping; requestRosterVersion uses setAttr for
		// its stored version.
		addChild(iq, "query", "jabber:iq:roster").setAttribute("ver", "");
		sendStanza(iq);
	}

	/**
	 * A roster request carrying the stored version: an empty result means the cache is current
	 * (parseRosterVersion then gives the stored version back).
	 */
	public void requestRosterVersion() {
		String version = MainController.getSettings() != null ? MainController.getSettings().rosterVersion : null;
		// sentRosterVersion is written before sending, so parseRosterVersion can return it when
		// the empty reply arrives; with no stored version, "" is sent.
		sentRosterVersion = version != null ? version : "";
		IqPacket iq = createIq("get", null, newId("rosterver"));
		setAttr(addChild(iq, "query", "jabber:iq:roster"), "ver", sentRosterVersion);
		sendStanza(iq);
	}

	/**
	 * One roster set. subscription 4 removes the item; otherwise the name (none when null or
	 * empty) and the groups are stored.
	 */
	public void updateContact(String jid, String name, int subscription, String[] groups) {
		IqPacket iq = createIq("set", null, newId("rosterset"));
		XmlElement item = addChild(addChild(iq, "query", "jabber:iq:roster"), "item", null);
		setAttr(item, "jid", jid);
		// Only code 4 writes a subscription attribute, "remove"; for any other code no
		// subscription is sent.
		if (subscription == 4) {
			item.setAttribute("subscription", "remove");
		} else {
			if (name != null && name.length() > 0) {
				setAttr(item, "name", name);
			}
			if (groups != null) {
				for (int i = 0; i < groups.length; i++) {
					// Null or empty group names are skipped, not sent as empty group elements.
					if (groups[i] != null && groups[i].length() > 0) {
						addTextChild(item, "group", groups[i]);
					}
				}
			}
		}
		sendStanza(iq);
	}

	public void updateRosterItem(String jid, String name, int subscription, String[] groups) {
		updateContact(jid, name, subscription, groups);
	}

	/**
	 * Stores several roster items, one set each (the server takes one item per set).
	 */
	public void updateGroups(String[] jids, String[] names, String[][] groups) {
		for (int i = 0; i < jids.length; i++) {
			// Each item gets its own stanza and code 0; names and groups are optional parallel
			// arrays at least as long as jids.
			updateContact(jids[i], names != null ? names[i] : null, 0, groups != null ? groups[i] : null);
		}
	}

	public void save(String[] jids, String[] names, String[][] groups) {
		updateGroups(jids, names, groups);
	}

	/**
	 * Own presence. type 2 is available, with show (0 none, 1 chat, 2 away, 3 xa, 4 dnd), status,
	 * priority, the client tokens (MainController.features) and, when data is a String, the
	 * avatar hash. Other types (3 unavailable, 5-8 subscriptions, 1 error) carry only the type.
	 * to null broadcasts.
	 */
	public void sendPresence(int type, String to, String priority, int show, String status, Object data) {
		Presence presence = new Presence();
		setAttr(presence, "to", to);
		if (type != 2) {
			// Indexed by type: 1 error, 3 unavailable, 5 to 8 the subscription words. A type whose
			// slot is null, or out of range, sends a presence with no type attribute.
			String[] names = {null, "error", null, "unavailable", null, "subscribe", "unsubscribe", "subscribed", "unsubscribed"};
			if (type > 0 && type < names.length && names[type] != null) {
				presence.setAttribute("type", names[type]);
			}
			sendStanza(presence);
			return;
		}
		String[] shows = {null, "chat", "away", "xa", "dnd"};
		// 0 or an out-of-range value sends no show element, which is plain available.
		if (show > 0 && show < shows.length) {
			addTextChild(presence, "show", shows[show]);
		}
		if (status != null && status.length() > 0) {
			addTextChild(presence, "status", status);
		}
		if (priority != null) {
			addTextChild(presence, "priority", priority);
		}
		// The own tokens go as escaped text into a client child in CLIENT_NS, the text other
		// clients search for tokens.
		if (MainController.features != null) {
			addChild(presence, "client", CLIENT_NS).appendText(escapeXml(MainController.features));
		}
		// Only a String counts as an avatar hash; any other object, null included, sends no
		// vcard-temp update.
		if (data instanceof String) {
			addTextChild(addChild(presence, "x", "vcard-temp:x:update"), "photo", (String) data);
		}
		sendStanza(presence);
	}

	/**
	 * Directed presence (room join and leave): available, or unavailable, with an optional extra
	 * child such as the muc x element.
	 */
	public void sendPresenceTo(String to, XmlElement extraChild, boolean unavailable) {
		Presence presence = new Presence();
		setAttr(presence, "to", to);
		if (unavailable) {
			presence.setAttribute("type", "unavailable");
		}
		if (extraChild != null) {
			presence.addChild(extraChild);
		}
		sendStanza(presence);
	}

	public void sendPresence(int type, String to, String priority, int show) {
		sendPresence(type, to, priority, show, null, null);
	}

	public void setPresence(int type, String to, String priority, int show, String status, Object data) {
		sendPresence(type, to, priority, show, status, data);
	}

	/**
	 * Subscription presence: 5 subscribe, 6 unsubscribe, 7 subscribed, 8 unsubscribed.
	 */
	public void sendSubscription(int type, String to, String priority, int show) {
		sendPresence(type, to, priority, show, null, null);
	}

	public void send(int type, String to, String priority, int show) {
		sendPresence(type, to, priority, show, null, null);
	}

	/**
	 * Invisible: the presence has type "invisible", which the server's stand-in module turns into
	 * an available session its contacts do not see.
	 */
	public void sendInvisiblePresence(String to, String priority, String status, Object data) {
		Presence presence = new Presence();
		setAttr(presence, "to", to);
		// No client tokens or avatar hash are added, and data is not read.
		presence.setAttribute("type", "invisible");
		if (priority != null) {
			addTextChild(presence, "priority", priority);
		}
		if (status != null && status.length() > 0) {
			addTextChild(presence, "status", status);
		}
		sendStanza(presence);
	}

	public void setInvisible(String to, String priority, String status, Object data) {
		sendInvisiblePresence(to, priority, status, data);
	}

	/**
	 * A chat message and/or chat state (11 active, 12 composing, 13 paused, 14 inactive, 15 gone)
	 * to the contact's chosen resource, or its bare JID. null or empty text sends the state
	 * alone. The flag is not used on the wire.
	 */
	public void sendContactAction(RosterContact contact, String text, int state, boolean flag) {
		// Address and body are escaped here because elements write their values as they are; type
		// 2 is the chat type.
		Message message = new Message(escapeXml(contact.getFullJid()));
		message.setMessageType(2);
		if (text != null && text.length() > 0) {
			message.setBody(escapeXml(text));
		}
		// The chat state is set whether or not there is text, so a composing state can go out
		// alone.
		message.setChatState(state);
		sendStanza(message);
	}

	public void sendChatMessage(RosterContact contact, String text, int state, boolean flag) {
		sendContactAction(contact, text, state, flag);
	}

	/**
	 * A normal (not chat) message.
	 */
	public void sendTextMessage(String to, String text) {
		Message message = new Message(escapeXml(to), escapeXml(text));
		// Type 1, the normal type, which handleMessage routes to onTextMessage instead of a chat.
		message.setMessageType(1);
		sendStanza(message);
	}

	/**
	 * One message to several addresses (XEP-0033) through the server, which fans it out.
	 */
	public void sendGroupTextMessage(String[] addresses, String text) {
		String[] escaped = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			escaped[i] = escapeXml(addresses[i]);
		}
		// Each address is escaped on its own, and the domain is passed with them.
		Message message = new Message(escaped, escapeXml(text), escapeXml(getDomain()));
		message.setMessageType(1);
		sendStanza(message);
	}

	/**
	 * Acknowledges an IQ (pushes, file transfer steps).
	 */
	public void sendResult(String id, String to) {
		sendStanza(createIq("result", to, id));
	}

	/**
	 * The account-settings query; its reply (isServiceInfoResult) brings the initial presence.
	 */
	public void queryNumber(String type, String number, String unused, String country) {
		sendNumberQuery(type, number, unused, country);
	}

	/**
	 * Pings every minute (BOSH: XMPP ping; socket: a space, see KeepAliveTask).
	 */
	public void startPing() {
		// Any earlier timer is cancelled first, so repeated calls never run two; the first tick
		// comes a minute after this call.
		stopPing();
		Timer timer = new Timer();
		timer.schedule(new KeepAliveTask(this, null), 60000L, 60000L);
		this.pingTimer = timer;
	}

	private void stopPing() {
		Timer timer = this.pingTimer;
		this.pingTimer = null;
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * An XMPP ping. When nothing at all arrived since the last one, the connection counts as lost.
	 */
	public void sendPing() {
		// Nothing is sent before the stream is open.
		if (this.sessionState < 2) {
			return;
		}
		if (this.pendingPingId != null) {
			// Example: a ping sent at one tick and nothing received before the next; that tick
			// finds the id still set and ends the stream through onError.
			onError(new IOException("ping timeout"));
			return;
		}
		String id = newId("ping");
		IqPacket iq = createIq("get", getDomain(), id);
		addChild(iq, "ping", "urn:xmpp:ping");
		this.pendingPingId = id;
		sendStanza(iq);
	}

	/**
	 * A whitespace keep-alive on the socket; over BOSH an empty poll.
	 */
	public void sendKeepAlive() {
		BoshSession bosh;
		XmppConnection socket;
		synchronized (this) {
			bosh = this.boshTransport;
			socket = this.socketTransport;
		}
		if (socket != null) {
			try {
				// A single space is allowed between stanzas on an XMPP stream, so it keeps the
				// socket active without sending a stanza.
				socket.send(" ");
			} catch (IOException e) {
				onError(e);
			}
		} else if (bosh != null) {
			synchronized (BoshSession.outboxOf(bosh)) {
				// The empty poll body is queued under the outbox lock, the same lock dropTransport
				// notifies.
				BoshSession.enqueueTo(bosh, BoshSession.pollBodyOf(bosh));
			}
		}
	}

	/**
	 * Back from the background: a live session is checked with a ping, a lost one logs in again.
	 */
	public void resume() {
		// A live stream is only checked with a ping; sendPing itself ends it if the previous ping
		// is still unanswered.
		if (isConnected()) {
			sendPing();
		} else {
			this.sessionController.login(this.sessionController, false);
		}
	}

	/**
	 * The reconnect command: a new stream and login.
	 */
	public void reconnect() {
		dropTransport();
		this.sessionController.login(this.sessionController, true);
	}

	/**
	 * Ends the stream with an unavailable presence. MainController gets onDisconnected(true) once
	 * it is closed.
	 */
	public void disconnect() {
		closeSession();
	}

	public void logout() {
		closeSession();
	}

	private void closeSession() {
		stopPing();
		BoshSession bosh;
		XmppConnection socket;
		synchronized (this) {
			bosh = this.boshTransport;
			socket = this.socketTransport;
		}
		// Without a transport there is nothing to close, and the controller gets no
		// onDisconnected.
		if (bosh == null && socket == null) {
			return;
		}
		// sessionClosing makes the final onError or onFailure report an ordinary disconnect
		// instead of a lost connection.
		this.sessionClosing = true;
		if (bosh != null) {
			// SendWorker reports the end once the terminate body is posted (onError).
			bosh.sendTerminate();
			// Over BOSH the method returns here; the transport's end then arrives through onError
			// with sessionClosing set.
			return;
		}
		// Over the socket the unavailable presence is sent, the stream is taken down at once, and
		// the controller is told directly.
		Presence presence = new Presence();
		presence.setAttribute("type", "unavailable");
		sendStanza(presence);
		dropTransport();
		notifyConnectionChanged(false);
		this.sessionController.onDisconnected(true);
	}

	/**
	 * Whether an odd number of single quotes has been seen; the flag carries from call to call, so
	 * one scanner must serve one tag stream.
	 */
	private boolean scanInSingleQuote;

	/**
	 * Tag scanner of one BoshSession response parser (see matches).
	 */
	public Account(BoshSession parser) {
	}

	/**
	 * CharFilter of the tag scanner: a tag piece ends at a space or '>', but not inside a
	 * '-quoted attribute value (Prosody quotes with '), so name='Bob Smith' stays whole.
	 * readToken itself keeps "-quoted values whole.
	 */
	public boolean matches(int c) {
		if (c == '\'') {
			// The quote itself never ends a piece. Example: in name='B S'> the space inside the
			// quotes is passed over and only the final '>' matches.
			this.scanInSingleQuote = !this.scanInSingleQuote;
			return false;
		}
		if (this.scanInSingleQuote) {
			return false;
		}
		return c == ' ' || c == '>';
	}

	// ---- feature requests: rooms, profiles, avatars, search, services, files ----

	/**
	 * Namespaces of the program's own server features. Stock Prosody lacks them; the stand-ins for
	 * those the client asks for are the mod_quabedor_*.lua modules in stubs/xmpp-server/modules.
	 */
	public static final String NS_ACCOUNT = "http://quabedor.com/protocol/account";
	public static final String NS_ROOMS = "http://quabedor.com/protocol/rooms";
	public static final String NS_SEARCH = "http://quabedor.com/protocol/search";
	public static final String NS_AVATAR = "http://quabedor.com/protocol/avatar";
	public static final String NS_NOTIFICATIONS = "http://quabedor.com/protocol/notifications";
	public static final String NS_CALL = "http://quabedor.com/protocol/call";
	public static final String NS_INVITE = "http://quabedor.com/protocol/invite";
	public static final String NS_LOCATION = "http://quabedor.com/protocol/location";
	public static final String NS_NETWORK = "http://quabedor.com/protocol/network";
	public static final String NS_SERVICE = "http://quabedor.com/protocol/service";
	/**
	 * The standard room namespaces; NS_MUC_USER also marks room presences and invites in
	 * isRoomPresence and getRoomInvite.
	 */
	private static final String NS_MUC = "http://jabber.org/protocol/muc";
	private static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";
	private static final String NS_MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
	private static final String NS_MUC_OWNER = "http://jabber.org/protocol/muc#owner";

	/**
	 * Profile record fields (the nine-string role): full name, status text (vCard DESC), photo hash
	 * and the contact the profile belongs to.
	 */
	public String name;
	public String note;
	public String detail;
	public RosterContact owner;

	/**
	 * A people-search hit: the user id shown in the result list and the JID it stands for.
	 */
	public String userId;
	public String jid;

	/**
	 * The first child of a reply that is not its error: the query, vCard or other payload.
	 */
	private static XmlElement payloadOf(XmlElement iq) {
		// Error children are skipped, so an error reply that echoes the request still yields its
		// payload; a reply holding only an error yields null.
		Vector children = iq.getChildren();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				XmlElement child = (XmlElement) children.elementAt(i);
				if (!child.getTagName().equals("error")) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Text of a named child: "" when the child is empty, null when it is missing.
	 */
	private static String childText(XmlElement parent, String name) {
		if (parent == null) {
			return null;
		}
		XmlElement child = parent.findChild(name);
		if (child == null) {
			return null;
		}
		String text = child.getText();
		// Unlike getChildText, the text is trimmed here.
		return text == null ? "" : text.trim();
	}

	private static String payloadText(XmlElement iq, String name) {
		return childText(payloadOf(iq), name);
	}

	/**
	 * One value per payload child called item: its attribute, or its text when attribute is null.
	 * No items gives null.
	 */
	private static String[] itemValues(XmlElement iq, String item, String attribute) {
		XmlElement payload = payloadOf(iq);
		Vector items = payload == null ? null : payload.findChildren(item);
		if (items == null || items.size() == 0) {
			return null;
		}
		String[] values = new String[items.size()];
		for (int i = 0; i < values.length; i++) {
			XmlElement element = (XmlElement) items.elementAt(i);
			if (attribute != null) {
				values[i] = element.getAttribute(attribute);
			} else {
				// Without an attribute, each item's text is trimmed and missing text becomes "";
				// with one, a missing attribute stays null in its slot.
				values[i] = element.getText() == null ? "" : element.getText().trim();
			}
		}
		return values;
	}

	private static boolean isKind(XmlElement iq, String[] kinds) {
		for (int i = 0; i < kinds.length; i++) {
			if (hasIdKind(iq, kinds[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the payload is in xmlns; the parser keeps xmlns as a plain attribute.
	 */
	private static boolean hasPayloadNamespace(XmlElement iq, String xmlns) {
		XmlElement payload = payloadOf(iq);
		return payload != null && xmlns.equals(payload.getAttribute("xmlns"));
	}

	private static int parseNumber(String text, int fallback) {
		if (text != null) {
			try {
				// Whitespace is trimmed; null and text that does not parse give fallback, e.g. "
				// 42 " gives 42 and "x" with fallback -1 gives -1.
				return Integer.parseInt(text.trim());
			} catch (NumberFormatException e) {
			}
		}
		return fallback;
	}

	/**
	 * Builds an iq with one child element in xmlns, ready for more children; the child is the
	 * iq's only child, so payloadOf finds it.
	 */
	private IqPacket newRequest(String type, String to, String kind, String child, String xmlns) {
		// The id is kind plus a counter, the form the is...Result checks match through hasIdKind.
		IqPacket iq = createIq(type, to, newId(kind));
		addChild(iq, child, xmlns);
		return iq;
	}

	private static String ownNick() {
		// The account's user name is used as the room nick everywhere in this class.
		return MainController.getInstance().getAccount().userName;
	}

	// ---- rooms (XEP-0045 on conference.<domain>, directory and occupants from mod_quabedor_rooms) ----

	private static final String[] ROOM_SCREEN_KINDS = {"roomcfg", "roompw", "roomlist"};
	/**
	 * Ids of the moderation requests; isNotModerationReply lets every other reply through to
	 * MainController.
	 */
	private static final String[] ROOM_ADMIN_KINDS = {"roommembers", "roomkick", "roomban", "roommod", "roomunmod", "roomact"};

	/**
	 * The conference component of the own server.
	 */
	public static String getConferenceHost() {
		// Uses the static MainController.getDomain, while the instance getDomain falls back to
		// localhost when no domain is configured.
		return "conference." + MainController.getDomain();
	}

	/**
	 * A room name becomes its JID on the conference component; a JID is kept as it is.
	 */
	public static String getRoomAddress(String room) {
		return room.indexOf('@') == -1 ? room + "@" + getConferenceHost() : room;
	}

	/**
	 * The room info asked before a join: the occupants' nicks. The reply (isRoomInfoResult) makes
	 * MainController join with its own nick and the remembered password. The stand-in answers for
	 * rooms that do not exist yet too, so a new room can be created the same way.
	 */
	public void joinRoom(String room) {
		IqPacket iq = newRequest("get", getConferenceHost(), "roominfo", "occupants", NS_ROOMS);
		// The occupants element is the iq's only child, so element 0 is it; the room name is sent
		// as given, without the conference host.
		setAttr((XmlElement) iq.getChildren().elementAt(0), "room", room);
		sendStanza(iq);
	}

	/**
	 * Joins with nick. A password goes into the muc x element. noHistory asks for no discussion
	 * history (the callers pass false).
	 */
	public void joinRoom(String room, String nick, boolean noHistory, String password) {
		XmlElement x = new XmlElement("x", null, null);
		// The x element is built on its own and attached to the presence by sendPresenceTo.
		setAttr(x, "xmlns", NS_MUC);
		if (password != null && password.length() > 0) {
			addTextChild(x, "password", password);
		}
		if (noHistory) {
			// maxstanzas 0 asks the room to send no history.
			setAttr(addChild(x, "history", null), "maxstanzas", "0");
		}
		// The occupant address, room JID with the nick as resource, is where the join presence
		// goes.
		sendPresenceTo(getRoomAddress(room) + "/" + nick, x, false);
	}

	public void leaveRoom(String room) {
		// Leaving uses the own user name as nick, so it matches only a join made with that nick.
		sendPresenceTo(getRoomAddress(room) + "/" + ownNick(), null, true);
	}

	/**
	 * The screen that created a room answers its configuration replies.
	 */
	public void setRoomScreen(ChatRoomScreen screen) {
		setListener(screen);
	}

	/**
	 * Asks for the new room's configuration form (status 201). The room stays locked until
	 * setRoomPassword submits it; the reply is isRoomConfigFormResult.
	 */
	public void configureRoom(String room) {
		sendStanza(newRequest("get", getRoomAddress(room), "roomcfg", "query", NS_MUC_OWNER));
	}

	/**
	 * Submits the room configuration: password protection on with the secret, or off for null,
	 * which unlocks the room. The reply is isRoomConfigResult.
	 */
	public void setRoomPassword(String room, String password) {
		IqPacket iq = newRequest("set", getRoomAddress(room), "roompw", "query", NS_MUC_OWNER);
		XmlElement form = addChild((XmlElement) iq.getChildren().elementAt(0), "x", "jabber:x:data");
		setAttr(form, "type", "submit");
		addFormField(form, "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
		boolean protect = password != null && password.length() > 0;
		// The flag goes as "1" or "0"; without a password the secret field is left out and
		// protection is switched off.
		addFormField(form, "muc#roomconfig_passwordprotectedroom", protect ? "1" : "0");
		if (protect) {
			addFormField(form, "muc#roomconfig_roomsecret", password);
		}
		sendStanza(iq);
	}

	private static void addFormField(XmlElement form, String var, String value) {
		XmlElement field = addChild(form, "field", null);
		setAttr(field, "var", var);
		// Each value goes into its own value child, escaped by addTextChild.
		addTextChild(field, "value", value);
	}

	/**
	 * Accepts the default configuration of a room this client created without asking (an empty
	 * submit makes an instant room).
	 */
	public void unlockRoom(String room) {
		IqPacket iq = newRequest("set", getRoomAddress(room), "roomunlock", "query", NS_MUC_OWNER);
		setAttr(addChild((XmlElement) iq.getChildren().elementAt(0), "x", "jabber:x:data"), "type", "submit");
		sendStanza(iq);
	}

	/**
	 * One page of the room directory: rooms whose name contains term (all for ""), size rooms from
	 * offset. openOnly (the form's public-room box) leaves out password-protected rooms.
	 */
	public void requestRoomList(String term, int size, int offset, boolean openOnly) {
		IqPacket iq = newRequest("get", getConferenceHost(), "roomlist", "query", NS_ROOMS);
		XmlElement query = (XmlElement) iq.getChildren().elementAt(0);
		addTextChild(query, "term", term);
		addTextChild(query, "size", String.valueOf(size));
		addTextChild(query, "offset", String.valueOf(offset));
		// openOnly sends locked "false", otherwise "true".
		addTextChild(query, "locked", openOnly ? "false" : "true");
		sendStanza(iq);
	}

	public void sendToRoom(String room, String text) {
		// Built as a plain element; sendStanza adds the client namespace.
		XmlElement message = new XmlElement("message", null, null);
		setAttr(message, "to", getRoomAddress(room));
		setAttr(message, "type", "groupchat");
		addTextChild(message, "body", text);
		sendStanza(message);
	}

	/**
	 * The occupants of a room (command 5); the reply is isMemberList.
	 */
	public void requestMembers(String room) {
		IqPacket iq = newRequest("get", getConferenceHost(), "roommembers", "occupants", NS_ROOMS);
		setAttr((XmlElement) iq.getChildren().elementAt(0), "room", room);
		sendStanza(iq);
	}

	/**
	 * Moderation first asks for the occupants the action can apply to (muc#admin role lists); the
	 * chosen one then gets kickOccupant, banOccupant, grantModeratorTo or revokeModeratorFrom.
	 */
	public void kickUser(String room) {
		requestRoleList(room, "participant", "roomkick");
	}

	public void banUser(String room) {
		requestRoleList(room, "participant", "roomban");
	}

	public void grantModerator(String room) {
		requestRoleList(room, "participant", "roommod");
	}

	public void revokeModerator(String room) {
		requestRoleList(room, "moderator", "roomunmod");
	}

	private void requestRoleList(String room, String role, String kind) {
		IqPacket iq = newRequest("get", getRoomAddress(room), kind, "query", NS_MUC_ADMIN);
		// The list is asked from the room itself with one item naming the role: participants for
		// kick, ban and grant, moderators for revoke.
		setAttr(addChild((XmlElement) iq.getChildren().elementAt(0), "item", null), "role", role);
		sendStanza(iq);
	}

	private void sendAdminItem(String room, String key, String value, String change, String changeValue) {
		// All four actions share kind roomact, so their replies cannot be told apart by id.
		IqPacket iq = newRequest("set", getRoomAddress(room), "roomact", "query", NS_MUC_ADMIN);
		XmlElement item = addChild((XmlElement) iq.getChildren().elementAt(0), "item", null);
		setAttr(item, key, value);
		setAttr(item, change, changeValue);
		sendStanza(iq);
	}

	/**
	 * Kicks the occupant with this nick (role none).
	 */
	public void kickOccupant(String room, String nick) {
		sendAdminItem(room, "nick", nick, "role", "none");
	}

	/**
	 * Bans the user with this JID (affiliation outcast).
	 */
	public void banOccupant(String room, String jid) {
		sendAdminItem(room, "jid", jid, "affiliation", "outcast");
	}

	/**
	 * Makes the user a moderator; the nick is the JID's user part, as joinRoom uses the user name.
	 */
	public void grantModeratorTo(String room, String jid) {
		// Example: "u2@host" gives nick "u2"; a value without '@' is used as the nick itself.
		sendAdminItem(room, "nick", jid.indexOf('@') == -1 ? jid : jid.substring(0, jid.indexOf('@')), "role", "moderator");
	}

	/**
	 * Takes the moderator role back (role participant).
	 */
	public void revokeModeratorFrom(String room, String nick) {
		sendAdminItem(room, "nick", nick, "role", "participant");
	}

	/**
	 * An ad-hoc conference: joins the room, which creates it, and submits its configuration at
	 * once; that reply is isConferenceCreated, after which the members are invited. A private
	 * conference stays out of the room directory; a non-null password protects it. parent (the
	 * root group's id) needs no counterpart on the server.
	 */
	public void createConference(String room, String parent, boolean privateRoom, String password) {
		// The join goes first so the room exists with this client in it before the configuration
		// is submitted; both are sent back to back without waiting for a reply.
		joinRoom(room, ownNick(), true, null);
		IqPacket iq = newRequest("set", getRoomAddress(room), "conf", "query", NS_MUC_OWNER);
		XmlElement form = addChild((XmlElement) iq.getChildren().elementAt(0), "x", "jabber:x:data");
		setAttr(form, "type", "submit");
		addFormField(form, "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
		addFormField(form, "muc#roomconfig_publicroom", privateRoom ? "0" : "1");
		// Any non-null password protects the room, even an empty one; setRoomPassword instead
		// treats an empty password as none.
		if (password != null) {
			addFormField(form, "muc#roomconfig_passwordprotectedroom", "1");
			addFormField(form, "muc#roomconfig_roomsecret", password);
		}
		sendStanza(iq);
	}

	/**
	 * Mediated invitations (muc#user invite), one message per JID: the room reads only the first
	 * invite of a message. The reason is the title of the group chat's tab, the name the invitee
	 * sees.
	 */
	public void inviteToConference(String room, String[] jids) {
		RosterScreen chats = this.sessionController.getChatScreen();
		// The open chat for the room supplies the title; with no chat screen, or a chat that is
		// not a ContactGroup, the invites carry no reason.
		Object chat = chats != null ? chats.findChat(room) : null;
		for (int i = 0; i < jids.length; i++) {
			// Null entries in jids are skipped.
			if (jids[i] != null) {
				XmlElement message = new XmlElement("message", null, null);
				setAttr(message, "to", getRoomAddress(room));
				XmlElement invite = addChild(addChild(message, "x", NS_MUC_USER), "invite", null);
				setAttr(invite, "to", jids[i]);
				if (chat instanceof ContactGroup) {
					addTextChild(invite, "reason", ((ContactGroup) chat).title);
				}
				sendStanza(message);
			}
		}
	}

	public void inviteToChat(String room, String[] jids) {
		inviteToConference(room, jids);
	}

	/**
	 * A message to the contacts picked from the default group (AccountFormScreen mode 7): the text
	 * box, then the message to each of them.
	 */
	public void messageGroup(ContactGroup group) {
		new BoshSession(true).askGroupMessage(group);
	}

	/**
	 * A group chat with the group's members (the contacts picked in AccountFormScreen mode 8): the
	 * call controller creates the conference and invites them once it is created.
	 */
	public void startGroupChat(ContactGroup group) {
		new BoshSession(true).createGroupChat(group);
	}

	/**
	 * A group call with the group's members (their number is limited by the caller); extra
	 * numbers and the return target go to the call controller.
	 */
	public void startGroupCall(ContactGroup group, String[] extraNumbers, boolean running) {
		new BoshSession(true).callGroup(group, extraNumbers, running);
	}

	public static boolean isRoomInfoResult(IqPacket iq) {
		return hasIdKind(iq, "roominfo");
	}

	/**
	 * The nicks in the room, or null for an empty room.
	 */
	public static String[] parseRoomMembers(IqPacket iq) {
		return itemValues(iq, "nick", null);
	}

	public static boolean isRoomConfigFormResult(IqPacket iq) {
		return hasIdKind(iq, "roomcfg");
	}

	public static boolean isRoomConfigResult(IqPacket iq) {
		return hasIdKind(iq, "roompw");
	}

	public static boolean isRoomListResult(IqPacket iq) {
		return hasIdKind(iq, "roomlist");
	}

	/**
	 * Anything but the room screen's own replies goes on to MainController.
	 */
	public static boolean isNotRoomScreenReply(IqPacket iq) {
		return !isKind(iq, ROOM_SCREEN_KINDS);
	}

	/**
	 * Indexed by column minus 1 in getListValues.
	 */
	private static final String[] ROOM_COLUMNS = {"name", "users", "max", "locked"};

	/**
	 * Column 1 to 4 of the room list (name, users, max users, locked "true"/"false"); null when
	 * the page has no rooms.
	 */
	public static String[] getListValues(IqPacket iq, int column) {
		// column counts from 1: 1 name, 2 users, 3 max, 4 locked; a missing value becomes "" so
		// the lists of all columns stay parallel.
		XmlElement payload = payloadOf(iq);
		Vector rooms = payload == null ? null : payload.findChildren("room");
		if (rooms == null || rooms.size() == 0) {
			return null;
		}
		String[] values = new String[rooms.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = childText((XmlElement) rooms.elementAt(i), ROOM_COLUMNS[column - 1]);
			if (values[i] == null) {
				values[i] = "";
			}
		}
		return values;
	}

	/**
	 * The number of matching rooms over all pages.
	 */
	public static int getTotalCount(IqPacket iq) {
		// A missing or unparsable total counts as 0.
		return parseNumber(payloadText(iq, "total"), 0);
	}

	/**
	 * Anything but the moderation replies goes on to MainController.
	 */
	public static boolean isNotModerationReply(IqPacket iq) {
		return !isKind(iq, ROOM_ADMIN_KINDS);
	}

	public static boolean isMemberList(IqPacket iq) {
		return hasIdKind(iq, "roommembers");
	}

	public static String[] parseMemberList(IqPacket iq) {
		return itemValues(iq, "nick", null);
	}

	public static boolean isKickList(IqPacket iq) {
		return hasIdKind(iq, "roomkick");
	}

	public static String[] parseKickList(IqPacket iq) {
		return itemValues(iq, "item", "nick");
	}

	public static boolean isBanList(IqPacket iq) {
		return hasIdKind(iq, "roomban");
	}

	public static String[] parseBanList(IqPacket iq) {
		return itemValues(iq, "item", "nick");
	}

	public static boolean isGrantList(IqPacket iq) {
		return hasIdKind(iq, "roommod");
	}

	public static String[] parseGrantList(IqPacket iq) {
		return itemValues(iq, "item", "nick");
	}

	public static boolean isRevokeList(IqPacket iq) {
		return hasIdKind(iq, "roomunmod");
	}

	public static String[] parseRevokeList(IqPacket iq) {
		return itemValues(iq, "item", "nick");
	}

	/**
	 * The user part of the room JID a presence comes from.
	 */
	public static String getRoomName(XmlElement presence) {
		String from = presence.getAttribute("from");
		return from.indexOf('@') == -1 ? from : from.substring(0, from.indexOf('@'));
	}

	private static XmlElement mucItem(XmlElement x) {
		return x == null ? null : x.findChild("item");
	}

	/**
	 * Role and affiliation from the muc#user x of a room presence; null without them.
	 */
	public static String getRole(XmlElement x) {
		XmlElement item = mucItem(x);
		return item == null ? null : item.getAttribute("role");
	}

	public static String getAffiliation(XmlElement x) {
		XmlElement item = mucItem(x);
		return item == null ? null : item.getAttribute("affiliation");
	}

	/**
	 * True when the occupant is a moderator of the room.
	 */
	public static boolean isModeratorPresence(XmlElement presence) {
		Vector xs = presence.findChildren("x");
		// Every x child is checked, and role "moderator" in any of them is enough.
		for (int i = 0; xs != null && i < xs.size(); i++) {
			if ("moderator".equals(getRole((XmlElement) xs.elementAt(i)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A join refused because the room admits members only.
	 */
	public static boolean isMembersOnly(XmlElement presence) {
		XmlElement error = presence.findChild("error");
		// Either the registration-required condition or the legacy code 407 counts.
		return error != null && (error.findChild("registration-required") != null || "407".equals(error.getAttribute("code")));
	}

	/**
	 * The three tables are parallel: entry i pairs a condition, the result code and the legacy
	 * numeric code, so they must keep the same length and order.
	 */
	private static final String[] ROOM_CONDITIONS = {"forbidden", "not-allowed", "not-authorized", "registration-required", "conflict", "not-acceptable", "item-not-found", "service-unavailable"};
	private static final int[] ROOM_CONDITION_CODES = {2, 6, 7, 7, 8, 9, 10, 11};
	private static final int[] ROOM_LEGACY_CODES = {403, 405, 401, 407, 409, 406, 404, 503};

	/**
	 * The error of a room join as the room branch of MainController reads it: 2 banned, 6 room
	 * creation not allowed, 7 password needed (or members only, see isMembersOnly), 8 nick in use,
	 * 9 nick reserved, 10 no such room (or a locked one), 11 room full; -1 otherwise.
	 */
	public static int getRoomErrorCode(XmlElement presence) {
		XmlElement error = presence.findChild("error");
		if (error == null) {
			return -1;
		}
		// -1 stands for no legacy code. Table order decides, so an error with both forbidden and
		// conflict gives 2; code 409 with no condition gives 8.
		int legacy = parseNumber(error.getAttribute("code"), -1);
		for (int i = 0; i < ROOM_CONDITIONS.length; i++) {
			if (error.findChild(ROOM_CONDITIONS[i]) != null || legacy == ROOM_LEGACY_CODES[i]) {
				return ROOM_CONDITION_CODES[i];
			}
		}
		return -1;
	}

	// ---- profiles (vcard-temp, Prosody's mod_vcard) ----

	/**
	 * requestProfile modes and the reply ids MainController tells apart: 8 login, 9 first-login
	 * wizard, 10 settings; 4 a room occupant, 6 a search hit, 7 a contact request. Other modes
	 * give the plain own or contact profile.
	 */
	private static String getProfileRequestId(String jid, int mode) {
		// These ids carry no counter, so the profile checks match them by equality or by prefix;
		// all contact variants share the prefix isContactProfileResult tests.
		switch (mode) {
		case 8:
			return "Quabedor_ProfileLogin_Get";
		case 9:
			return "Quabedor_ProfileWizard_Get";
		case 10:
			return "Quabedor_ProfileSettings_Get";
		case 4:
			return "Quabedor_OtherProfileFromChatRoom";
		case 6:
			return "Quabedor_OtherProfileFromSearch";
		case 7:
			return "Quabedor_OtherProfileFromRequest";
		default:
			return jid == null ? "Quabedor_Profile_Get" : "Quabedor_OtherProfile_Get";
		}
	}

	/**
	 * The vCard of jid, or the own one for null.
	 */
	public void requestProfile(String jid, int mode) {
		// The vCard is asked from the bare JID; for null the iq has no to and goes to the own
		// account.
		IqPacket iq = createIq("get", jid == null ? null : RosterContact.stripResource(jid), getProfileRequestId(jid, mode));
		addChild(iq, "vCard", "vcard-temp");
		sendStanza(iq);
	}

	/**
	 * Stores the own profile as the vCard: FN from the name field (the record's nickname, as
	 * AccountForm builds it), NICKNAME from the record's status, BDAY when day, month and year
	 * are all given, ADR with country, region and locality, X-GENDER and DESC (the status text).
	 * The avatar stand-in keeps the stored PHOTO. mode (the progress id) goes into the reply id.
	 */
	public void updateProfile(BoshSession profile, int mode) {
		// The mode is appended to the kind before newId adds "_" and a counter, so
		// isProfileUpdateResult matches by prefix whatever the mode.
		IqPacket iq = createIq("set", null, newId("Quabedor_ProfileUpdate" + mode));
		XmlElement vcard = addChild(iq, "vCard", "vcard-temp");
		addTextChild(vcard, "FN", profile.nickname);
		addTextChild(vcard, "NICKNAME", profile.address);
		// BDAY is written only when all three parts are filled; example: 1990, 3 and 7 give
		// 1990-03-07.
		if (!ChatView.isBlank(profile.birthYear) && !ChatView.isBlank(profile.birthMonth) && !ChatView.isBlank(profile.birthDay)) {
			addTextChild(vcard, "BDAY", profile.birthYear.trim() + "-" + twoDigits(profile.birthMonth) + "-" + twoDigits(profile.birthDay));
		}
		// ADR is always sent, with empty children for missing parts.
		XmlElement adr = addChild(vcard, "ADR", null);
		addTextChild(adr, "CTRY", profile.country);
		addTextChild(adr, "REGION", profile.region);
		addTextChild(adr, "LOCALITY", profile.locality);
		addTextChild(vcard, "X-GENDER", profile.gender);
		// A null note falls back to the account's current status message.
		String status = profile.note != null ? profile.note : MainController.getInstance().getAccount().getStatusMessage();
		addTextChild(vcard, "DESC", status);
		sendStanza(iq);
	}

	private static String twoDigits(String number) {
		String text = number.trim();
		// Only one-character values are padded, so "12" and "" pass through unchanged.
		return text.length() == 1 ? "0" + text : text;
	}

	private static String stripZeros(String number) {
		// Example: "07" gives "7"; text that is not a non-negative number is returned unchanged.
		int value = parseNumber(number, -1);
		return value < 0 ? number : String.valueOf(value);
	}

	/**
	 * Reads a vCard reply into a profile record: name (FN), nickname (also kept as the record's
	 * status), birth date from BDAY, country, region and locality from ADR, gender (X-GENDER), note
	 * (DESC). Missing fields stay "". The photo hash is left to the avatar path.
	 */
	public static BoshSession parseProfile(IqPacket iq) {
		XmlElement vcard = iq.findChild("vcard");
		String[] date = {"", "", ""};
		String bday = childText(vcard, "bday");
		// Only the yyyy-mm-dd form is read, checked by length and dash positions: "1990-03-07"
		// gives day "7", month "3" and year "1990" in date[0], date[1], date[2]. Anything else
		// leaves all three "".
		if (bday != null && bday.length() >= 10 && bday.charAt(4) == '-' && bday.charAt(7) == '-') {
			date[0] = stripZeros(bday.substring(8, 10));
			date[1] = stripZeros(bday.substring(5, 7));
			date[2] = bday.substring(0, 4);
		}
		XmlElement adr = vcard == null ? null : vcard.findChild("adr");
		String nickname = orEmpty(childText(vcard, "nickname"));
		BoshSession profile = new BoshSession(date[0], date[1], date[2], orEmpty(childText(vcard, "x-gender")), orEmpty(childText(adr, "ctry")), orEmpty(childText(adr, "region")), orEmpty(childText(adr, "locality")), nickname, nickname);
		profile.name = orEmpty(childText(vcard, "fn"));
		// note stays null when DESC is missing, unlike the other fields, which become "".
		profile.note = childText(vcard, "desc");
		return profile;
	}

	private static String orEmpty(String text) {
		return text == null ? "" : text;
	}

	/**
	 * True when the profile has no field filled in.
	 */
	public boolean isEmpty() {
		// For any Account that is not a BoshSession this returns false, even with nothing filled
		// in.
		return this instanceof BoshSession && ((BoshSession) this).isProfileBlank() && ChatView.isBlank(name) && ChatView.isBlank(note);
	}

	public static boolean isProfileResult(IqPacket iq) {
		String id = iq.getId();
		return "Quabedor_ProfileLogin_Get".equals(id) || "Quabedor_ProfileWizard_Get".equals(id) || "Quabedor_ProfileSettings_Get".equals(id) || "Quabedor_Profile_Get".equals(id);
	}

	public static boolean isProfileUpdateResult(IqPacket iq) {
		return iq.getId() != null && iq.getId().startsWith("Quabedor_ProfileUpdate");
	}

	public static boolean isContactProfileResult(IqPacket iq) {
		return iq.getId() != null && iq.getId().startsWith("Quabedor_OtherProfile");
	}

	// ---- avatars (mod_quabedor_avatar: notices with jid and md5, the image pushed over SI/IBB) ----

	private static final String[] AVATAR_KINDS = {"avatars", "avatar", "avatarget"};

	/**
	 * The avatars of the own account and the roster: the reply carries the own one, and a notice
	 * follows for each contact that has one.
	 */
	public void requestAvatars() {
		// The avatars element is both the child and the id kind, so isAvatarResult matches the
		// reply through AVATAR_KINDS.
		sendStanza(newRequest("get", null, "avatars", "avatars", NS_AVATAR));
	}

	/**
	 * The avatar notice of one user (resource is not needed: avatars are per account).
	 */
	public void requestAvatar(String jid, String resource) {
		IqPacket iq = newRequest("get", null, "avatar", "avatar", NS_AVATAR);
		// The JID loses its resource; the resource parameter is not sent.
		setAttr((XmlElement) iq.getChildren().elementAt(0), "jid", RosterContact.stripResource(jid));
		sendStanza(iq);
	}

	/**
	 * Asks for the image with this hash; the server offers it as a stream (si), then sends it over
	 * IBB. The reply itself is empty.
	 */
	public void requestAvatarByHash(String jid, String hash) {
		IqPacket iq = newRequest("get", null, "avatarget", "avatar", NS_AVATAR);
		XmlElement avatar = (XmlElement) iq.getChildren().elementAt(0);
		setAttr(avatar, "jid", RosterContact.stripResource(jid));
		setAttr(avatar, "md5", hash);
		setAttr(avatar, "send", "true");
		sendStanza(iq);
	}

	/**
	 * Removes the own avatar (the image goes from the stored vCard; contacts get a notice).
	 */
	public void removeAvatar() {
		// An avatar element with no attributes in a set; its kind avatarset is what
		// isAvatarUploadResult matches and is not in AVATAR_KINDS.
		sendStanza(newRequest("set", null, "avatarset", "avatar", NS_AVATAR));
	}

	public static boolean isAvatarResult(IqPacket iq) {
		return isKind(iq, AVATAR_KINDS);
	}

	/**
	 * A notice pushed by the server: an avatar of a contact was set or changed.
	 */
	public static boolean isAvatarNotification(IqPacket iq) {
		// Matched by type 2 and an avatar child, whatever the id.
		return iq.getType() == 2 && iq.findChild("avatar") != null;
	}

	/**
	 * The reply to setting or removing the own avatar (kind "avatarset").
	 */
	public static boolean isAvatarUploadResult(IqPacket iq) {
		return hasIdKind(iq, "avatarset");
	}

	/**
	 * Accepts a stream offer (XEP-0096) with in-band bytestreams (XEP-0047) as the method. The
	 * avatar service names the avatar's owner after a "/" in the offer's id: it becomes the
	 * transfer holder's pending name, so several avatars asked at once each reach their contact.
	 */
	public void acceptFileOffer(String id, String from) {
		if (id != null && id.indexOf('/') != -1) {
			// Example: an offer id ending in "/u1@host" makes "u1@host" the pending name; an id
			// without '/' changes nothing there.
			XmppConnection.getInstance().setServer(id.substring(id.indexOf('/') + 1));
		}
		// The result echoes the offer's id and picks IBB as the stream method in a submitted data
		// form.
		IqPacket iq = createIq("result", from, id);
		XmlElement feature = addChild(addChild(iq, "si", "http://jabber.org/protocol/si"), "feature", "http://jabber.org/protocol/feature-neg");
		XmlElement form = addChild(feature, "x", "jabber:x:data");
		setAttr(form, "type", "submit");
		XmlElement field = addChild(form, "field", null);
		setAttr(field, "var", "stream-method");
		addTextChild(field, "value", IBB_NS);
		sendStanza(iq);
	}

	// ---- people search (mod_quabedor_search over the registered users) ----

	/**
	 * mode 0 starts a search, mode 1 continues after the user id given. Pages hold 10 users.
	 */
	public void search(String term, int mode, String after) {
		IqPacket iq = newRequest("get", null, "search", "query", NS_SEARCH);
		XmlElement query = (XmlElement) iq.getChildren().elementAt(0);
		addTextChild(query, "term", term);
		// after is sent only in mode 1; mode 0 starts again from the first hit even when after is
		// given.
		if (mode == 1 && after != null) {
			addTextChild(query, "after", after);
		}
		// The page size is fixed at 10.
		addTextChild(query, "max", "10");
		sendStanza(iq);
	}

	public static boolean isSearchResult(IqPacket iq) {
		return hasIdKind(iq, "search");
	}

	public static boolean isDelegated(IqPacket iq) {
		return !isSearchResult(iq);
	}

	/**
	 * The hits as Account entries with userId and jid; null without any.
	 */
	public static Vector getSearchItems(IqPacket iq) {
		XmlElement query = iq.getQuery();
		Vector items = query == null ? null : query.findChildren("item");
		if (items == null) {
			return null;
		}
		Vector hits = new Vector();
		for (int i = 0; i < items.size(); i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			Account hit = new Account();
			// Each hit takes the userid and jid children; a missing child leaves that field null.
			hit.userId = childText(item, "userid");
			hit.jid = childText(item, "jid");
			hits.addElement(hit);
		}
		return hits;
	}

	/**
	 * 0 when pages follow this one, 1 on the last page.
	 */
	public static int getResultStatus(XmlElement query, int count) {
		int[] bounds = getBounds(query);
		// Example: first 11, count 10, total 25 gives 20 < 25, so 0 (more pages); first 21, count
		// 5 gives 25, not below 25, so 1.
		return bounds[0] - 1 + count < bounds[1] ? 0 : 1;
	}

	/**
	 * The 1-based position of the first hit on this page and the total.
	 */
	public static int[] getBounds(XmlElement query) {
		// Defaults are first 1 and total 0, so a reply without bounds reports the last page.
		return new int[] {parseNumber(childText(query, "first"), 1), parseNumber(childText(query, "total"), 0)};
	}

	// ---- account settings: number, country, e-mail, allowbuzz (mod_quabedor_account) ----

	private static final String[] SETTINGS_FORM_KINDS = {"acct", "acctflag", "acctprof", "acctmail", "acctq", "countries", "gwreg", "gwunreg", "gwuser"};

	/**
	 * One query in NS_ACCOUNT; names and values are the children to set (null values are left
	 * out, "" clears). A get asks for the whole stored query, which every reply carries.
	 */
	private void sendAccountQuery(String kind, String type, String[] names, String[] values) {
		IqPacket iq = newRequest(type, null, kind, "query", NS_ACCOUNT);
		XmlElement query = (XmlElement) iq.getChildren().elementAt(0);
		// A get sends the empty query and never touches names or values, which is why
		// requestNumber can pass null arrays.
		if (!type.equals("get")) {
			for (int i = 0; i < names.length; i++) {
				// Null values are skipped, so a null country sets only the number, while "" sends
				// an empty element that clears it.
				if (values[i] != null) {
					addTextChild(query, names[i], values[i]);
				}
			}
		}
		sendStanza(iq);
	}

	/**
	 * The account-settings query of the number page and of the login (queryNumber): get, or set
	 * the mobile number ("" removes it) with its country code. The reply is isSettingsIq, with the
	 * stored number as getSettingsNumber.
	 */
	public void sendNumberQuery(String type, String number, String unused, String country) {
		// The unused argument is not sent.
		sendAccountQuery("acct", type, new String[] {"number", "country"}, new String[] {number, country});
	}

	/**
	 * The same query for the buzz setting page (command 46); the reply is isBuzzIq, read with
	 * readFlag(iq, "allowbuzz").
	 */
	public void sendBuzzQuery(String type, String number, String unused, String country) {
		sendAccountQuery("acctq", type, new String[] {"number", "country"}, new String[] {number, country});
	}

	/**
	 * The stored number (command 41); the reply is isNumberResult.
	 */
	public void requestNumber() {
		sendAccountQuery("acctnum", "get", null, null);
	}

	/**
	 * The stored e-mail (command 47); the reply is isEmailResult.
	 */
	public void requestEmail() {
		sendAccountQuery("mailget", "get", null, null);
	}

	/**
	 * Saves the e-mail ("" removes it); the reply is isBuzzIq.
	 */
	public void saveEmail(String email) {
		sendAccountQuery("acctmail", "set", new String[] {"email"}, new String[] {email});
	}

	/**
	 * Sets one flag, e.g. allowbuzz to "True" or "False"; the reply is isSuccessIq. With allowbuzz
	 * "False" the server refuses buzzes sent to this user.
	 */
	public void setFlag(String flag, String value) {
		sendAccountQuery("acctflag", "set", new String[] {flag}, new String[] {value});
	}

	/**
	 * Saves number and country together; the reply is isSuccessIq.
	 */
	public void sendProfileUpdate(String country, String number) {
		sendAccountQuery("acctprof", "set", new String[] {"number", "country"}, new String[] {number, country});
	}

	public static boolean isSettingsIq(IqPacket iq) {
		return hasIdKind(iq, "acct");
	}

	/**
	 * The stored number: "" when none, null when the reply has no settings.
	 */
	public static String getSettingsNumber(IqPacket iq) {
		// "" for an empty number element, null when it is missing.
		return payloadText(iq, "number");
	}

	public static boolean isSuccessIq(IqPacket iq) {
		return hasIdKind(iq, "acctflag") || hasIdKind(iq, "acctprof");
	}

	public static boolean isBuzzIq(IqPacket iq) {
		return hasIdKind(iq, "acctq") || hasIdKind(iq, "acctmail");
	}

	/**
	 * A stored setting by name, e.g. "allowbuzz"; null when missing.
	 */
	public static String readFlag(IqPacket iq, String flag) {
		return payloadText(iq, flag);
	}

	public static boolean isNumberResult(IqPacket iq) {
		return hasIdKind(iq, "acctnum");
	}

	public static String getNumberText(IqPacket iq) {
		return payloadText(iq, "number");
	}

	public static boolean isEmailResult(IqPacket iq) {
		return hasIdKind(iq, "mailget");
	}

	public static String getEmailText(IqPacket iq) {
		return payloadText(iq, "email");
	}

	/**
	 * Replies the settings page does not ask for go on to MainController.
	 */
	public static boolean isNotSettingsReply(IqPacket iq) {
		return !isKind(iq, SETTINGS_FORM_KINDS);
	}

	public static String getErrorDescription(IqPacket iq) {
		return getErrorText(iq);
	}

	/**
	 * The country list ("ALL") or one country by code; the reply is isIpLocationIq.
	 */
	public void requestCountries(String code) {
		IqPacket iq = newRequest("get", null, "countries", "countries", NS_LOCATION);
		// A null code leaves the attribute out.
		setAttr((XmlElement) iq.getChildren().elementAt(0), "code", code);
		sendStanza(iq);
	}

	public static boolean isIpLocationIq(IqPacket iq) {
		return hasIdKind(iq, "countries");
	}

	/**
	 * Fills the parallel lists with each country's name and code.
	 */
	public static void fillCountryLists(IqPacket iq, Vector names, Vector codes) {
		String[] countryNames = itemValues(iq, "country", null);
		String[] countryCodes = itemValues(iq, "country", "code");
		// Both arrays come from the same country children, so entry i of each belongs to one
		// country; a missing code is added as null.
		for (int i = 0; countryNames != null && i < countryNames.length; i++) {
			names.addElement(countryNames[i]);
			codes.addElement(countryCodes[i]);
		}
	}

	/**
	 * The location the server derived (from the address or number asked); null when none.
	 */
	public static String getLocationName(IqPacket iq) {
		return payloadText(iq, "location");
	}

	// ---- services and gateways (disco#items of the server; jabber:iq:register per gateway) ----

	/**
	 * The server's service list (disco#items from the own domain).
	 */
	public void requestServices() {
		sendStanza(newRequest("get", getDomain(), "services", "query", "http://jabber.org/protocol/disco#items"));
	}

	public static boolean isServicesResult(IqPacket iq) {
		String from = iq.getFrom();
		// The reply must be disco#items and come from the own domain or have no from; replies from
		// other services do not count.
		return hasPayloadNamespace(iq, "http://jabber.org/protocol/disco#items") && (from == null || from.equals(MainController.getDomain()));
	}

	/**
	 * The service JIDs, e.g. "conference.localhost" and the gateways "live.localhost".
	 */
	public static Vector parseServices(IqPacket iq) {
		Vector services = new Vector();
		String[] jids = itemValues(iq, "item", "jid");
		for (int i = 0; jids != null && i < jids.length; i++) {
			// Items without a jid are skipped.
			if (jids[i] != null) {
				services.addElement(jids[i]);
			}
		}
		return services;
	}

	private IqPacket newRegisterRequest(String type, String gateway, String kind) {
		return newRequest(type, gateway, kind, "query", "jabber:iq:register");
	}

	/**
	 * The registration at a gateway: the reply has registered and username when logged in.
	 */
	public void requestGatewayRegistration(String gateway) {
		sendStanza(newRegisterRequest("get", gateway, "gwuser"));
	}

	/**
	 * Logs in to a gateway: registers user and password there.
	 */
	public void registerAtGateway(String gateway, String user, String password) {
		IqPacket iq = newRegisterRequest("set", gateway, "gwreg");
		XmlElement query = (XmlElement) iq.getChildren().elementAt(0);
		addTextChild(query, "username", user);
		addTextChild(query, "password", password);
		sendStanza(iq);
	}

	/**
	 * Removes the registration at a gateway.
	 */
	public void unregisterFromGateway(String gateway) {
		IqPacket iq = newRegisterRequest("set", gateway, "gwunreg");
		// The remove child asks the gateway to delete the registration.
		addChild((XmlElement) iq.getChildren().elementAt(0), "remove", null);
		sendStanza(iq);
	}

	public static boolean isGatewayResult(IqPacket iq) {
		return hasIdKind(iq, "gwreg") || hasIdKind(iq, "gwunreg") || hasIdKind(iq, "gwuser");
	}

	/**
	 * A registration reply that says the account is registered.
	 */
	public static boolean isGatewayRegistered(IqPacket iq) {
		XmlElement query = iq.getQuery();
		// Only the gwuser reply is examined; replies to register or unregister give false.
		return hasIdKind(iq, "gwuser") && query != null && query.findChild("registered") != null;
	}

	public static String getIqField(IqPacket iq, String field) {
		return childText(iq.getQuery(), field);
	}

	/**
	 * 1 for BOSH and 2 for the socket (the alternative connection), as the start-up choice gives them.
	 */
	public void selectConnectionMode(int mode) {
		setConnectionMode(mode);
	}

	// ---- contact requests and notifications (mod_quabedor_notifications) ----

	/**
	 * Asks jid to call, chat with or message the user (kind "call", "chat", "message"). A result
	 * means pending; the outcome comes later as an error with the same id: code 2 declined (type
	 * cancel) or service down (wait), 3 offline, 4 busy (wait), 5 timeout, 6 cancelled (cancel).
	 */
	public void sendContactRequest(String jid, String text, String kind) {
		IqPacket iq = newRequest("set", null, "creq", "request", NS_NOTIFICATIONS);
		XmlElement request = (XmlElement) iq.getChildren().elementAt(0);
		// The iq has no to, so it goes to the own server; the target travels as the request's to
		// attribute, without its resource.
		setAttr(request, "to", RosterContact.stripResource(jid));
		setAttr(request, "type", kind);
		addTextChild(request, "text", text);
		sendStanza(iq);
	}

	/**
	 * Recommends contacts to another contact (XEP-0144 roster item exchange, action add). The body
	 * lists them, one "name (jid)" a line, for the receiver's chat.
	 */
	public void sendContacts(RosterContact[] contacts, RosterContact to) {
		XmlElement message = new XmlElement("message", null, null);
		setAttr(message, "to", to.jid);
		StringBuffer body = new StringBuffer();
		XmlElement x = addChild(message, "x", "http://jabber.org/protocol/rosterx");
		for (int i = 0; i < contacts.length; i++) {
			XmlElement item = addChild(x, "item", null);
			setAttr(item, "action", "add");
			setAttr(item, "jid", contacts[i].jid);
			setAttr(item, "name", contacts[i].getDisplayName());
			// Lines are joined by "\n" with no trailing newline: two contacts give "A (a@host)\nB
			// (b@host)".
			body.append(i > 0 ? "\n" : "").append(contacts[i].getDisplayName()).append(" (").append(contacts[i].jid).append(")");
		}
		addTextChild(message, "body", body.toString());
		sendStanza(message);
	}

	public static boolean needsDefaultHandling(IqPacket iq) {
		return !isInviteResult(iq);
	}

	public static int getResultType(IqPacket iq) {
		return getErrorType(iq);
	}

	public static int getResultCode(IqPacket iq) {
		return getErrorCode(iq);
	}

	/**
	 * The waiting notifications (the server also pushes them as they arrive).
	 */
	public void requestNextNotifications() {
		sendStanza(newRequest("get", null, "notif", "notifications", NS_NOTIFICATIONS));
	}

	/**
	 * Marks a notification as seen, so the server does not send it again; it stays the request
	 * that answerRequest answers (its dialog is the one showing).
	 */
	public void acknowledge(String messageId) {
		// requestId is stored before sending, so answerRequest answers the notification
		// acknowledged last; acknowledging another one overwrites it.
		this.requestId = messageId;
		IqPacket iq = newRequest("set", null, "notifack", "ack", NS_NOTIFICATIONS);
		setAttr((XmlElement) iq.getChildren().elementAt(0), "id", messageId);
		sendStanza(iq);
	}

	/** The contact request last acknowledged and not yet answered. */
	private String requestId;

	/**
	 * Answers the contact request last acknowledged: accepted (Open) or declined (Later). The
	 * server tells the requester of a decline; without an answer the request times out.
	 */
	public void answerRequest(boolean accept) {
		if (this.requestId != null) {
			// The answer reuses kind notifack with accept or decline as its child; requestId is
			// cleared, so a second answer sends nothing.
			IqPacket iq = newRequest("set", null, "notifack", accept ? "accept" : "decline", NS_NOTIFICATIONS);
			setAttr((XmlElement) iq.getChildren().elementAt(0), "id", this.requestId);
			this.requestId = null;
			sendStanza(iq);
		}
	}

	public void acknowledge(int messageId) {
		acknowledge(String.valueOf(messageId));
	}

	public static boolean isNotificationsResult(IqPacket iq) {
		return iq.findChild("notifications") != null;
	}

	private static Vector getNotificationItems(IqPacket iq) {
		XmlElement notifications = iq.findChild("notifications");
		return notifications == null ? null : notifications.findChildren("item");
	}

	/**
	 * One history record per notification: birthMonth the sender's JID, messageId the server id
	 * and priority its number for acknowledge; null without notifications.
	 */
	public static BoshSession[] parseNotifications(IqPacket iq) {
		Vector items = getNotificationItems(iq);
		if (items == null || items.size() == 0) {
			return null;
		}
		BoshSession[] records = new BoshSession[items.size()];
		for (int i = 0; i < records.length; i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			// priority is the id read as a number, 0 when the id is not numeric.
			records[i] = new BoshSession(0, childText(item, "jid"), null, null, false);
			records[i].messageId = childText(item, "id");
			records[i].priority = parseNumber(records[i].messageId, 0);
		}
		return records;
	}

	private static String getNotificationField(IqPacket iq, int index, String field) {
		Vector items = getNotificationItems(iq);
		// An index past the end gives null instead of failing.
		return items == null || index >= items.size() ? null : childText((XmlElement) items.elementAt(index), field);
	}

	public static String getNotificationText(IqPacket iq, int index) {
		return getNotificationField(iq, index, "text");
	}

	/**
	 * "call", "chat" or "message".
	 */
	public static String getNotificationType(IqPacket iq, int index) {
		return getNotificationField(iq, index, "type");
	}

	// ---- calls (mod_quabedor_call hands out the number to dial) ----

	private static final String[] CALL_KINDS = {"call", "gcall", "callinv", "conf"};

	/**
	 * Asks the call service for a number that reaches addr on protocol.
	 */
	public void requestCall(String addr, String protocol) {
		IqPacket iq = newRequest("get", null, "call", "call", NS_CALL);
		XmlElement call = (XmlElement) iq.getChildren().elementAt(0);
		addTextChild(call, "target", addr);
		addTextChild(call, "protocol", protocol);
		sendStanza(iq);
	}

	/**
	 * The same for a group call: one member per bare JID with its protocol.
	 */
	public void requestGroupCall(String[] jids, String[] protocols) {
		IqPacket iq = newRequest("get", null, "gcall", "call", NS_CALL);
		addCallMembers((XmlElement) iq.getChildren().elementAt(0), jids, protocols);
		sendStanza(iq);
	}

	private static void addCallMembers(XmlElement call, String[] jids, String[] protocols) {
		// protocols must be at least as long as jids; null jids add no members.
		for (int i = 0; jids != null && i < jids.length; i++) {
			XmlElement member = addChild(call, "member", null);
			setAttr(member, "jid", jids[i]);
			setAttr(member, "protocol", protocols[i]);
		}
	}

	/**
	 * Tells the callee, through the call service, that the call with this id starts.
	 */
	public void sendCallInvite(String type, String mode, String id, String target, String resource) {
		IqPacket iq = newRequest("set", null, "callinv", "call", NS_CALL);
		XmlElement call = (XmlElement) iq.getChildren().elementAt(0);
		addCallFields(call, type, mode, id);
		addTextChild(call, "target", target);
		addTextChild(call, "resource", resource);
		sendStanza(iq);
	}

	public void sendGroupCallInvite(String type, String mode, String id, String[] jids, String[] protocols) {
		IqPacket iq = newRequest("set", null, "callinv", "call", NS_CALL);
		XmlElement call = (XmlElement) iq.getChildren().elementAt(0);
		addCallFields(call, type, mode, id);
		addCallMembers(call, jids, protocols);
		sendStanza(iq);
	}

	private static void addCallFields(XmlElement call, String type, String mode, String id) {
		// action is always invite; the other fields are sent as given, escaped.
		addTextChild(call, "action", "invite");
		addTextChild(call, "type", type);
		addTextChild(call, "mode", mode);
		addTextChild(call, "id", id);
	}

	/**
	 * The own access number of the call service (command 96); the reply is isAccessNumberResult.
	 */
	public void requestAccessNumber() {
		sendStanza(newRequest("get", null, "callnum", "call", NS_CALL));
	}

	public static boolean isAccessNumberResult(IqPacket iq) {
		return hasIdKind(iq, "callnum");
	}

	/**
	 * Replies the call controller does not handle go on to MainController.
	 */
	public static boolean isGenericResponse(IqPacket iq) {
		// CALL_KINDS also holds conf, so the createConference reply is kept from MainController
		// along with the call replies.
		return !isKind(iq, CALL_KINDS);
	}

	public static boolean isCallResponse(IqPacket iq) {
		// Needs both a call child and one of the three call kinds; a callnum reply fails the kind
		// test because "callnum_5" does not start with "call_".
		return iq.findChild("call") != null && (hasIdKind(iq, "call") || hasIdKind(iq, "gcall") || hasIdKind(iq, "callinv"));
	}

	public static boolean isConferenceCreated(IqPacket iq) {
		return hasIdKind(iq, "conf");
	}

	private static String callField(IqPacket iq, String field) {
		return childText(iq.findChild("call"), field);
	}

	public static String getCallNumber(IqPacket iq) {
		return callField(iq, "number");
	}

	/**
	 * "accept", "reject" or "cancel" from the callee; null while none.
	 */
	public static String getCallAction(IqPacket iq) {
		return callField(iq, "action");
	}

	public static String getCallType(IqPacket iq) {
		return callField(iq, "type");
	}

	public static String getCallMode(IqPacket iq) {
		return callField(iq, "mode");
	}

	public static String getCallTarget(IqPacket iq) {
		return callField(iq, "target");
	}

	public static String getCallResource(IqPacket iq) {
		return callField(iq, "resource");
	}

	public static boolean isCallback(IqPacket iq) {
		// A flag counts as set only for the exact text "true".
		return "true".equals(callField(iq, "callback"));
	}

	public static boolean needsConfirmation(IqPacket iq) {
		return "true".equals(callField(iq, "confirm"));
	}

	public static boolean isCallAnswered(IqPacket iq) {
		return "true".equals(callField(iq, "answered"));
	}

	// ---- invites by SMS and their languages (mod_quabedor_invite; it sends no SMS) ----

	/**
	 * Invites the numbers in lang, signed with name; the reply is isInviteResult.
	 */
	public void sendInvitations(String[] numbers, String name, String lang) {
		IqPacket iq = newRequest("set", null, "invite", "invite", NS_INVITE);
		XmlElement invite = (XmlElement) iq.getChildren().elementAt(0);
		setAttr(invite, "lang", lang);
		addTextChild(invite, "name", name);
		// Each number goes into its own number child, in order.
		for (int i = 0; i < numbers.length; i++) {
			addTextChild(invite, "number", numbers[i]);
		}
		sendStanza(iq);
	}

	/**
	 * Invites the contact jid to the phone number.
	 */
	public void sendInvite(String jid, String number) {
		IqPacket iq = newRequest("set", null, "invite", "invite", NS_INVITE);
		XmlElement invite = (XmlElement) iq.getChildren().elementAt(0);
		addTextChild(invite, "jid", jid);
		addTextChild(invite, "number", number);
		sendStanza(iq);
	}

	/**
	 * The invite languages for invite mode 12 (one number) or 14 (a list); the reply id tells
	 * MainController which language screen to show.
	 */
	public void requestLanguages(int mode) {
		// These ids carry no counter; isLanguagesResult matches them by equality.
		IqPacket iq = createIq("get", null, mode == 14 ? "Quabedor_Invite_Lang_PL" : "Quabedor_Invite_Lang");
		addChild(iq, "languages", NS_INVITE);
		sendStanza(iq);
	}

	public static boolean isLanguagesResult(IqPacket iq) {
		return "Quabedor_Invite_Lang".equals(iq.getId()) || "Quabedor_Invite_Lang_PL".equals(iq.getId());
	}

	/**
	 * {code, name} pairs.
	 */
	public static Vector parseLanguages(IqPacket iq) {
		Vector languages = new Vector();
		String[] names = itemValues(iq, "language", null);
		String[] codes = itemValues(iq, "language", "code");
		// Names and codes come from the same language children, so pair i belongs together; no
		// languages gives an empty vector, not null.
		for (int i = 0; names != null && i < names.length; i++) {
			languages.addElement(new String[] {codes[i], names[i]});
		}
		return languages;
	}

	/**
	 * Replies to invitations and to contact requests.
	 */
	public static boolean isInviteResult(IqPacket iq) {
		return hasIdKind(iq, "invite") || hasIdKind(iq, "creq");
	}

	// ---- a contact's location (command 97; mod_quabedor_location answers for the contact) ----

	private static final String[] CHAT_SCREEN_KINDS = {"acctnum", "callnum", "acctq", "mailget", "location"};

	/**
	 * Asks jid (with its resource) where it is; the reply is isLocationResult, read by
	 * parseLocation.
	 */
	public void requestLocation(String jid) {
		// The request goes to the JID as given, so a full JID reaches that resource.
		sendStanza(newRequest("get", jid, "location", "location", NS_LOCATION));
	}

	public static boolean isLocationResult(IqPacket iq) {
		return hasIdKind(iq, "location");
	}

	/**
	 * Replies the contact list screen did not ask for go on to MainController (its file list is
	 * isFileListResult).
	 */
	public static boolean isGenericResult(IqPacket iq) {
		// ftlist replies also stay with the contact list screen.
		return !isKind(iq, CHAT_SCREEN_KINDS) && !isFileListResult(iq);
	}

	/**
	 * The display name of the contact a reply comes from, or its bare JID.
	 */
	public static String getFromName(IqPacket iq) {
		String from = iq.getFrom();
		if (from == null) {
			return null;
		}
		RosterContact contact = MainController.getInstance().findContact(RosterContact.stripResource(from));
		return contact != null ? contact.getDisplayName() : RosterContact.stripResource(from);
	}

	public static String getSenderName(IqPacket iq) {
		return getFromName(iq);
	}

	/**
	 * Latitude, longitude and accuracy in metres; "" for a missing one.
	 */
	public static String[] parseLocation(IqPacket iq) {
		// Missing values become "", so the array always has three entries.
		return new String[] {orEmpty(payloadText(iq, "lat")), orEmpty(payloadText(iq, "lon")), orEmpty(payloadText(iq, "accuracy"))};
	}

	// ---- server version, service type ----

	/**
	 * The server's jabber:iq:version reply.
	 */
	public static boolean isVersionResult(IqPacket iq) {
		String from = iq.getFrom();
		return hasPayloadNamespace(iq, "jabber:iq:version") && (from == null || from.equals(MainController.getDomain()));
	}

	public static String parseVersion(IqPacket iq) {
		return payloadText(iq, "version");
	}

	/**
	 * Where a newer client can be fetched; null when the server names none.
	 */
	public static String parseUpgradeUrl(IqPacket iq) {
		String url = payloadText(iq, "url");
		// An empty url counts as none.
		return url == null || url.length() == 0 ? null : url;
	}

	public static boolean isServiceTypeResult(IqPacket iq) {
		// A payload in NS_SERVICE without a type child is not taken as the service-type reply.
		return hasPayloadNamespace(iq, NS_SERVICE) && payloadText(iq, "type") != null;
	}

	/**
	 * The account's service type number; -1 when missing.
	 */
	public static int parseServiceType(IqPacket iq) {
		return parseNumber(payloadText(iq, "type"), -1);
	}

	/**
	 * One base64 chunk of a pushed image as chars 0-255, one per byte, so the text the transfer
	 * holder collects keeps the bytes whatever the platform's default encoding (buildIcon reads it
	 * back as ISO-8859-1).
	 */
	public static char[] decodeBytes(String chunk) {
		byte[] bytes = decodeChunk(chunk);
		// Example: the chunk "/w==" decodes to the byte 0xFF, which becomes char 255 instead of a
		// negative value.
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return chars;
	}

	// ---- network info: the access points the server lists for the device ----

	private static Vector storedAccessPoints;
	/**
	 * -1 means no choice, so the device default applies; kept in memory for this run only.
	 */
	private static int selectedAccessPoint = -1;

	public static boolean isNetworkInfoResult(IqPacket iq) {
		return hasPayloadNamespace(iq, NS_NETWORK);
	}

	/**
	 * The reply's points (ap children with id, signal and quality) in accessPoints.
	 */
	public static AccessPoint parseNetworkInfo(IqPacket iq) {
		AccessPoint info = new AccessPoint();
		info.accessPoints = new Vector();
		XmlElement payload = payloadOf(iq);
		Vector points = payload == null ? null : payload.findChildren("ap");
		for (int i = 0; points != null && i < points.size(); i++) {
			XmlElement point = (XmlElement) points.elementAt(i);
			// A missing or unparsable signal or quality counts as 0, which leaves the point
			// unavailable.
			info.accessPoints.addElement(new AccessPoint(point.getAttribute("id"), parseNumber(point.getAttribute("signal"), 0), parseNumber(point.getAttribute("quality"), 0)));
		}
		return info;
	}

	/**
	 * Keeps the points for this run and returns the numeric id of the best available one, or -1.
	 */
	public static int storeAccessPoints(Vector points) {
		storedAccessPoints = points;
		AccessPoint best = null;
		for (int i = 0; points != null && i < points.size(); i++) {
			AccessPoint point = (AccessPoint) points.elementAt(i);
			// isBetter is strict, so among equal points the first in list order stays best.
			if (point.isAvailable() && (best == null || AccessPoint.isBetter(point.signal, point.quality, best.signal, best.quality))) {
				best = point;
			}
		}
		// A best point with a non-numeric id gives -1, as if none were available.
		return best == null ? -1 : parseNumber(best.id, -1);
	}

	/**
	 * Selects the point with a positive id; -1 with a point's id drops that point's selection.
	 */
	public static void selectAccessPoint(int id, String pointId) {
		if (id > 0) {
			selectedAccessPoint = id;
		} else if (pointId != null && parseNumber(pointId, -2) == selectedAccessPoint) {
			selectedAccessPoint = -1;
		}
	}

	/**
	 * The access point chosen for connections; -1 for the device default.
	 */
	public static int getSelectedAccessPoint() {
		return selectedAccessPoint;
	}

	/**
	 * The connection configuration record (MainController.getConfig): getValues()[0] is the
	 * configured access point id.
	 */
	protected int[] configValues;

	public static BoshSession getConfig() {
		BoshSession config = new BoshSession();
		// The record holds only the current selection; applyValues reads it back from element 0.
		config.configValues = new int[] {selectedAccessPoint};
		return config;
	}

	public int[] getValues() {
		return configValues;
	}

	/**
	 * Applies a configuration record's values to the session: a positive first value selects that
	 * access point.
	 */
	public void applyValues(int[] values) {
		if (values != null && values.length > 0 && values[0] > 0) {
			// A value of 0 or below leaves the selection unchanged; this path never clears it.
			selectAccessPoint(values[0], null);
		}
	}

	/**
	 * The presence feature token of an account with a registered number: contacts may ask it for
	 * a callback.
	 */
	public static final String callbackToken = callCapability;

	// files and voice
	//
	// The store-and-forward file service is the component files.<domain> (a stand-in in
	// stubs/xmpp-server/modules). Its own elements are in FILES_NS; the bytes travel as XEP-0047
	// open/data/close. Upload: sendFile (id ftfile_<t>) -> result = isUploadReady ->
	// sendFileOpen(mode, t) = IBB open (id ftopen_<t>) -> result = isUploadOpen -> the browser
	// queues base64 blocks, MessageSender sends them with sendFileChunk (id ftdata_<t>_<seq>; the
	// result for seq 0 = isTransferStarted) and ends with sendFileClose (id ftclose_<t>; its result
	// = isTransferCompleted). Download: requestDownload(name) asks for the file (id Chat_FT_GetIBBFile);
	// the service pushes IBB open (with the file size in "size"), data (seq from 0), close, and
	// <done/>; every push is answered by its id: result to go on, error to abort.

	public static final String FILES_NS = "urn:quabedor:files";

	public static final String IBB_NS = "http://jabber.org/protocol/ibb";

	/** The stanza id of a download request, kept verbatim; pushes carry it as their sid. */
	public static final String DOWNLOAD_ID = "Chat_FT_GetIBBFile";

	/**
	 * The standard base64 alphabet; each character's index is its 6-bit value.
	 */
	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/** The file service's JID. */
	public String getFilesJid() {
		return "files." + getDomain();
	}

	private IqPacket createFilesIq(String type, String id) {
		return createIq(type, getFilesJid(), id);
	}

	/**
	 * Announces an upload: name, size (bytes, as text), the optional comment, and for a voice
	 * message its length in ms. transferId is the caller's millisecond id.
	 */
	public void sendFile(RosterContact[] recipients, String name, String size, String comment, String transferId, boolean voice, long duration) {
		IqPacket iq = createFilesIq("set", "ftfile_" + transferId);
		XmlElement file = addChild(iq, "file", FILES_NS);
		// The transfer id appears in the iq id and in the file element; it must not contain '_',
		// since getTransferId cuts at the first '_' after the kind.
		setAttr(file, "id", transferId);
		setAttr(file, "name", name);
		setAttr(file, "size", size);
		if (voice) {
			setAttr(file, "type", "voicemessage");
			// The duration goes out as decimal text in ms.
			setAttr(file, "duration", Long.toString(duration));
		}
		if (comment != null && comment.trim().length() > 0) {
			// A blank comment is left out; any other is trimmed.
			addTextChild(file, "comment", comment.trim());
		}
		if (recipients != null) {
			for (int i = 0; i < recipients.length; ++i) {
				if (recipients[i] != null) {
					// Null recipients are skipped; each other adds one to child with its jid.
					setAttr(addChild(file, "to", null), "jid", recipients[i].jid);
				}
			}
		}
		sendStanza(iq);
	}

	/**
	 * Announces the upload of a new own avatar image (name, size in bytes as text); its bytes then
	 * follow as for a file, with sendFileOpen("avatar", transferId).
	 */
	public void uploadAvatar(String name, String size, String transferId) {
		IqPacket iq = createFilesIq("set", "ftavatar_" + transferId);
		XmlElement file = addChild(iq, "file", FILES_NS);
		setAttr(file, "id", transferId);
		setAttr(file, "name", name);
		setAttr(file, "size", size);
		setAttr(file, "avatar", "true");
		sendStanza(iq);
	}

	/** Opens the byte stream of an announced upload; mode is "saf" (to the recipients) or "avatar". */
	public void sendFileOpen(String mode, String transferId) {
		IqPacket iq = createFilesIq("set", "ftopen_" + transferId);
		XmlElement open = addChild(iq, "open", IBB_NS);
		setAttr(open, "sid", transferId);
		// The announced block size is FILE_BLOCK_SIZE, the size queueUpload cuts blocks to.
		setAttr(open, "block-size", String.valueOf(FILE_BLOCK_SIZE));
		setAttr(open, "stanza", "iq");
		setAttr(open, "mode", mode);
		sendStanza(iq);
	}

	/** One queued block of an upload; seq counts from 0. */
	public void sendFileChunk(String transferId, int seq, String base64) {
		IqPacket iq = createFilesIq("set", "ftdata_" + transferId + "_" + seq);
		XmlElement data = addChild(iq, "data", IBB_NS);
		setAttr(data, "sid", transferId);
		// seq wraps within 16 bits: block 65536 goes out as 0.
		setAttr(data, "seq", String.valueOf(seq & 0xFFFF));
		// The base64 text is appended without escaping; its alphabet and '=' hold no XML special
		// characters.
		data.appendText(base64);
		sendStanza(iq);
	}

	/** Ends an upload; the service stores the file and tells the recipients. */
	public void sendFileClose(String transferId) {
		IqPacket iq = createFilesIq("set", "ftclose_" + transferId);
		setAttr(addChild(iq, "close", IBB_NS), "sid", transferId);
		sendStanza(iq);
	}

	/** Asks for the own files of one type: all, voicemessage, audio, video or image. */
	public void requestFileList(String kind) {
		// A counted id of kind ftlist, which isFileListResult matches.
		IqPacket iq = createFilesIq("get", newId("ftlist"));
		setAttr(addChild(iq, "list", FILES_NS), "type", kind);
		sendStanza(iq);
	}

	/** Starts the download of a stored file; the service then pushes it (see isOpenRequest). */
	public void requestDownload(String name) {
		// The id is the fixed DOWNLOAD_ID, which the service's pushes carry back as their sid.
		IqPacket iq = createFilesIq("get", DOWNLOAD_ID);
		setAttr(addChild(iq, "download", FILES_NS), "name", name);
		sendStanza(iq);
	}

	public void deleteFile(String name) {
		IqPacket iq = createFilesIq("set", newId("ftdel"));
		setAttr(addChild(iq, "delete", FILES_NS), "name", name);
		sendStanza(iq);
	}

	/** Refuses a file sent to this user; the sender's copy is dropped. */
	public void decline(String name) {
		IqPacket iq = createFilesIq("set", newId("ftdecl"));
		setAttr(addChild(iq, "decline", FILES_NS), "name", name);
		sendStanza(iq);
	}

	/** Forwards a stored file to more contacts. */
	public void forwardFile(RosterContact[] contacts, String name) {
		IqPacket iq = createFilesIq("set", newId("ftfwd"));
		XmlElement forward = addChild(iq, "forward", FILES_NS);
		setAttr(forward, "name", name);
		for (int i = 0; i < contacts.length; ++i) {
			if (contacts[i] != null) {
				setAttr(addChild(forward, "to", null), "jid", contacts[i].jid);
			}
		}
		sendStanza(iq);
	}

	/** Answers a pushed download stanza: a result goes on, an error (refuse) aborts the download. */
	private void answerFilePush(String id, boolean refuse) {
		// Answers go to the file service with the push's own id; a refusal carries a cancel error
		// with not-acceptable.
		IqPacket iq = createFilesIq(refuse ? "error" : "result", id);
		if (refuse) {
			XmlElement error = addChild(iq, "error", null);
			setAttr(error, "type", "cancel");
			addChild(error, "not-acceptable", "urn:ietf:params:xml:ns:xmpp-stanzas");
		}
		sendStanza(iq);
	}

	/** Accepts a pushed open or close. */
	public void sendAck(String id) {
		answerFilePush(id, false);
	}

	/** Answers a data chunk: abort true stops the download. */
	public void answerChunk(String id, boolean abort) {
		answerFilePush(id, abort);
	}

	/** Answers the pushed done. */
	public void answerDone(String id, boolean refuse) {
		answerFilePush(id, refuse);
	}

	private static boolean isFilesReply(IqPacket iq, int type, String kind) {
		return iq.getType() == type && hasIdKind(iq, kind);
	}

	/** The transfer id of an upload reply: the part of the id after "<kind>_". */
	public static String getTransferId(IqPacket iq) {
		String id = iq.getId();
		// Example: "ftdata_1700_3" gives "1700" and "ftfile_1700" gives "1700"; an id without '_'
		// gives null.
		if (id == null || id.indexOf('_') == -1) {
			return null;
		}
		String rest = id.substring(id.indexOf('_') + 1);
		if (rest.indexOf('_') != -1) {
			rest = rest.substring(0, rest.indexOf('_'));
		}
		return rest;
	}

	public static boolean isUploadReady(IqPacket iq) {
		return isFilesReply(iq, 3, "ftfile") || isFilesReply(iq, 3, "ftavatar");
	}

	public static boolean isUploadOpen(IqPacket iq) {
		return isFilesReply(iq, 3, "ftopen");
	}

	/** The result for the first block. */
	public static boolean isTransferStarted(IqPacket iq) {
		// Only ids ending in "_0" count, so ftdata_1700_0 starts a transfer and ftdata_1700_10
		// does not.
		return iq.getType() == 3 && iq.getId() != null && iq.getId().startsWith("ftdata_") && iq.getId().endsWith("_0");
	}

	/** The result for the close of an upload, or of a forward. */
	public static boolean isTransferCompleted(IqPacket iq) {
		return isFilesReply(iq, 3, "ftclose") || isFilesReply(iq, 3, "ftfwd");
	}

	public static boolean isDeleteResult(IqPacket iq) {
		return isFilesReply(iq, 3, "ftdel");
	}

	public static boolean isDeclineResult(IqPacket iq) {
		return isFilesReply(iq, 3, "ftdecl");
	}

	/** An error for an upload, delete, decline or forward (not for a download). */
	public static boolean isFailed(IqPacket iq) {
		// Type 4 is the error type; download errors use the fixed download id and are left to
		// parseErrorCode.
		if (iq.getType() != 4) {
			return false;
		}
		return hasIdKind(iq, "ftfile") || hasIdKind(iq, "ftavatar") || hasIdKind(iq, "ftopen") || hasIdKind(iq, "ftdata") || hasIdKind(iq, "ftclose")
				|| hasIdKind(iq, "ftdel") || hasIdKind(iq, "ftdecl") || hasIdKind(iq, "ftfwd");
	}

	/** The error code of a download error (10 = no such file), -1 for anything else. */
	public static int parseErrorCode(IqPacket iq) {
		if (iq.getType() == 4 && DOWNLOAD_ID.equals(iq.getId())) {
			// Only errors carrying the fixed download id are read; any other stanza gives -1.
			return getErrorCode(iq);
		}
		return -1;
	}

	/** A result that carries a download address: <url xmlns=FILES_NS>. */
	public static boolean hasDownloadUrl(IqPacket iq) {
		return iq.getType() == 3 && getDownloadUrl(iq) != null;
	}

	public static String getDownloadUrl(IqPacket iq) {
		XmlElement url = iq.findChild("url");
		// The url child must be in FILES_NS; a url in another namespace is ignored.
		if (url == null || !FILES_NS.equals(url.getAttribute("xmlns"))) {
			return null;
		}
		return url.getText();
	}

	/** SI offers and IBB streams that are not from the file service (avatars); the app takes them. */
	public static boolean isStreamPacket(IqPacket iq) {
		// Any si child counts; an IBB child counts only when its sid is not the download id, so
		// file downloads are left to isFilePush.
		if (iq.findChild("si") != null) {
			return true;
		}
		XmlElement stream = findIbbChild(iq);
		return stream != null && !DOWNLOAD_ID.equals(stream.getAttribute("sid"));
	}

	private static XmlElement findIbbChild(IqPacket iq) {
		// The first of open, data or close found is the only one checked; if it is in another
		// namespace the result is null.
		XmlElement child = iq.findChild("open");
		if (child == null) {
			child = iq.findChild("data");
		}
		if (child == null) {
			child = iq.findChild("close");
		}
		if (child != null && IBB_NS.equals(child.getAttribute("xmlns"))) {
			return child;
		}
		return null;
	}

	/**
	 * A download push of the file service (IBB open, data, close, or done): the session hands these
	 * to the current StanzaListener (FileTransferScreen), not to MainController.
	 */
	public static boolean isFilePush(IqPacket iq) {
		// Only sets (type 2) whose from starts with "files." count.
		if (iq.getType() != 2 || iq.getFrom() == null || !iq.getFrom().startsWith("files.")) {
			return false;
		}
		return findIbbChild(iq) != null || iq.findChild("done") != null;
	}

	public static boolean isOpenRequest(IqPacket iq) {
		return iq.getType() == 2 && iq.findChild("open") != null;
	}

	/** The size of the pushed file in bytes (the open's "size"); 0 when it is missing. */
	public static long parseExpectedSize(IqPacket iq) {
		try {
			// A missing open, a missing size or a non-numeric size throws a RuntimeException,
			// which gives 0.
			return Long.parseLong(iq.findChild("open").getAttribute("size"));
		} catch (RuntimeException e) {
			return 0L;
		}
	}

	public static boolean isDataChunk(IqPacket iq) {
		return iq.getType() == 2 && iq.findChild("data") != null;
	}

	/** The chunk's seq as a 16-bit value, so 65535 wraps to 0 as in XEP-0047. */
	public static char getChunkSequence(IqPacket iq) {
		try {
			// The cast keeps the low 16 bits, so "65536" becomes 0; a missing or unparsable seq
			// gives 0xFFFF.
			return (char) Integer.parseInt(iq.findChild("data").getAttribute("seq"));
		} catch (RuntimeException e) {
			return '\uffff';
		}
	}

	/** The base64 text of a data chunk. */
	public static String getPayload(IqPacket iq) {
		// Callers must test isDataChunk first; without a data child this throws.
		String text = iq.findChild("data").getText();
		return text == null ? "" : text;
	}

	public static boolean isCloseRequest(IqPacket iq) {
		return iq.getType() == 2 && iq.findChild("close") != null;
	}

	public static boolean isDoneRequest(IqPacket iq) {
		return iq.getType() == 2 && iq.findChild("done") != null;
	}

	/**
	 * The file list of a requestFileList result: one record per <item name size type from
	 * sender comment duration id time/>, as the file screens read them (birthMonth name, timestamp
	 * size, country type, address sender JID, nickname the date as the voice view shows it (as
	 * BoshSession.toFileEntry gives a voicemail notice), gender comment, stage duration
	 * in seconds, messageId, region the date). Null when the reply holds no list.
	 */
	public static Vector getFileList(IqPacket iq) {
		XmlElement list = iq.findChild("list");
		if (list == null) {
			return null;
		}
		Vector items = new Vector();
		Vector children = list.findChildren("item");
		if (children == null) {
			// A list with no items gives an empty vector, unlike null for a reply without a list.
			return items;
		}
		for (int i = 0; i < children.size(); ++i) {
			XmlElement item = (XmlElement) children.elementAt(i);
			BoshSession record = new BoshSession(item.getAttribute("name"), false, item.getAttribute("time"), item.getAttribute("size"), item.getAttribute("comment"));
			// A missing type becomes "file" and a missing sender "".
			record.country = item.getAttribute("type") == null ? "file" : item.getAttribute("type");
			record.address = item.getAttribute("from") == null ? "" : item.getAttribute("from");
			// nickname copies region as the constructor left it, or "" when that is null.
			record.nickname = record.region == null ? "" : record.region;
			try {
				// The duration arrives in ms: 65400 becomes 65 seconds; a missing or unparsable
				// value gives 0.
				record.stage = (int) (Long.parseLong(item.getAttribute("duration")) / 1000L);
			} catch (RuntimeException e) {
				record.stage = 0;
			}
			record.messageId = item.getAttribute("id");
			items.addElement(record);
		}
		return items;
	}

	/**
	 * True for the reply (result or error) to requestFileList: ChatScreen reads such a result as
	 * the file list (getFileList) and gives such an error the generic list error text.
	 */
	public static boolean isFileListResult(IqPacket iq) {
		return hasIdKind(iq, "ftlist");
	}

	/**
	 * Bytes as text, one char per byte (0-255), so a download kept in a StringBuffer comes back
	 * unchanged through textToBytes whatever the platform's default charset is.
	 */
	public static String bytesToText(byte[] data) {
		char[] chars = new char[data.length];
		for (int i = 0; i < data.length; ++i) {
			// Masking with 0xFF turns a negative byte such as -1 into char 255; textToBytes casts
			// it back to -1.
			chars[i] = (char) (data[i] & 0xFF);
		}
		return new String(chars);
	}

	public static byte[] textToBytes(String text) {
		byte[] data = new byte[text.length()];
		for (int i = 0; i < data.length; ++i) {
			// Only the low 8 bits of each char survive, so text not made by bytesToText loses
			// anything above 255.
			data[i] = (byte) text.charAt(i);
		}
		return data;
	}

	/** Base64 of length bytes of data from offset. */
	public static String encodeChunk(byte[] data, int offset, int length) {
		// The capacity is the exact output length, (length + 2) / 3 groups of 4 characters: 4096
		// bytes give 1366 groups, 5464 characters.
		StringBuffer out = new StringBuffer((length + 2) / 3 * 4);
		for (int i = offset; i < offset + length; i += 3) {
			int b0 = data[i] & 0xFF;
			// Bytes past the end count as 0 and are replaced by '=' below: "Ma" gives "TWE=" and
			// "M" gives "TQ==".
			int b1 = i + 1 < offset + length ? data[i + 1] & 0xFF : 0;
			int b2 = i + 2 < offset + length ? data[i + 2] & 0xFF : 0;
			out.append(BASE64.charAt(b0 >> 2));
			out.append(BASE64.charAt(((b0 & 3) << 4) | (b1 >> 4)));
			out.append(i + 1 < offset + length ? BASE64.charAt(((b1 & 15) << 2) | (b2 >> 6)) : '=');
			out.append(i + 2 < offset + length ? BASE64.charAt(b2 & 63) : '=');
		}
		return out.toString();
	}

	/** Decodes base64 text; characters outside the alphabet (line breaks, padding) are skipped. */
	public static byte[] decodeChunk(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < text.length(); ++i) {
			// Example: "TWE=" gives T=19, W=22, E=4, 18 bits, written as the two bytes of "Ma";
			// '=' is skipped and the 2 leftover bits are dropped.
			int value = BASE64.indexOf(text.charAt(i));
			if (value == -1) {
				continue;
			}
			// After each write fewer than 8 bits are pending, so only the low 14 bits of buffer
			// are ever read; bits shifted out of the int were already written.
			buffer = (buffer << 6) | value;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >> bits) & 0xFF);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Writes a line the program sent into the history (kind 2) and, as a notice, into the open
	 * conversation with the record's contact (birthMonth jid), if one is open.
	 */
	public static void recordSentMessage(int kind, BoshSession record, String text) {
		// The record is stored first, which gives it its id, before the notice appears in an open
		// chat.
		storeRecord(kind, record, text);
		MainController app = MainController.getInstance();
		if (app != null && app.getChatScreen() != null) {
			RosterContact contact = app.findContact(record.birthMonth);
			// The notice appears only for a roster contact whose conversation is open in the chat
			// screen.
			if (contact != null && app.getChatScreen().containsItem(contact)) {
				app.getChatScreen().addNotice(contact, "STATUS", text);
			}
		}
	}

	// ---- instance roles created by the screens ----

	// -- chat line (ChatPanel): one display line of a conversation --

	/**
	 * The line's text: a "\tFROM:...\t" header, a "\t<TAG>\t..." notice, or message text. A line
	 * made by wrapLines also carries the plain text of its parts here (emoticons as their codes).
	 */
	public String text;

	/** 0 for plain text; 2 for a message body that holds emoticons and is laid out in parts. */
	public int kind;

	/**
	 * The pieces of a kind-2 line, left to right: a String is text, an Integer is an index into
	 * the emoticon table. Null for a plain line.
	 */
	public Vector parts;

	/**
	 * Emoticon table, loaded once: the codes are the texts 15501, 15502, ... of /emoticon.txt up to
	 * the first missing one, and emoticon n (from 1) draws /emoticon-<n>.png.
	 */
	private static String[] emoticonCodes;
	private static Image[] emoticonImages;
	private static int emoticonHeight;
	private static int emoticonWidth;

	public Account(String text) {
		this.text = text;
	}

	/**
	 * Reads a message body into a line. A body holding at least one emoticon code becomes kind 2
	 * with its parts; any other body stays kind 0 and is wrapped as plain text by the caller.
	 */
	public static Account parseLine(String body) {
		Account line = new Account(body);
		// A null body gives an empty kind-0 line.
		if (body == null) {
			line.text = "";
			return line;
		}
		// The table loads on first use; later calls return at once.
		loadEmoticons();
		Vector found = new Vector();
		StringBuffer plain = new StringBuffer();
		boolean hasEmoticon = false;
		int i = 0;
		while (i < body.length()) {
			// At each position the longest matching code wins: with codes ":)" and ":))", the text
			// "a:))" gives the part "a" and the index of ":))".
			int code = emoticonAt(body, i);
			if (code != -1) {
				if (plain.length() > 0) {
					found.addElement(plain.toString());
					plain.setLength(0);
				}
				found.addElement(new Integer(code));
				hasEmoticon = true;
				// The scan skips the whole code, so nothing is matched inside a code already
				// taken.
				i += emoticonCodes[code].length();
			} else {
				plain.append(body.charAt(i));
				++i;
			}
		}
		if (plain.length() > 0) {
			found.addElement(plain.toString());
		}
		// A body without codes stays kind 0 with null parts, even though plain text was collected.
		if (hasEmoticon) {
			line.kind = 2;
			line.parts = found;
		}
		return line;
	}

	/** The longest emoticon code starting at index, or -1. */
	private static int emoticonAt(String body, int index) {
		int best = -1;
		for (int n = 0; n < emoticonCodes.length; ++n) {
			String code = emoticonCodes[n];
			// On equal length the earlier table entry wins, since only a strictly longer code
			// replaces best.
			if (body.startsWith(code, index) && (best == -1 || code.length() > emoticonCodes[best].length())) {
				best = n;
			}
		}
		return best;
	}

	private static synchronized void loadEmoticons() {
		// The method is synchronized and tests first, so concurrent callers load once;
		// emoticonCodes is set last, so a set table means images and sizes are ready.
		if (emoticonCodes != null) {
			return;
		}
		Vector codes = new Vector();
		// Texts are read from the first emoticon id up to the first missing or blank one, and no
		// further than id 16000.
		for (int id = ChatScreen.FIRST_EMOTICON_CODE; id <= 16000; ++id) {
			String code = MainController.getText(id);
			if (code == null || code.trim().length() == 0) {
				break;
			}
			codes.addElement(code.trim());
		}
		String[] table = new String[codes.size()];
		codes.copyInto(table);
		Image[] images = new Image[table.length];
		for (int n = 0; n < table.length; ++n) {
			try {
				// Image n + 1 belongs to code n; a missing image stays null and does not shorten
				// the table.
				images[n] = Quabedor.loadImage("/emoticon-" + (n + 1) + ".png");
			} catch (IOException e) {
				images[n] = null;
			}
			if (images[n] != null) {
				// The largest height and width of all loaded images become the line spacing and
				// the placeholder width.
				if (images[n].getHeight() > emoticonHeight) {
					emoticonHeight = images[n].getHeight();
				}
				if (images[n].getWidth() > emoticonWidth) {
					emoticonWidth = images[n].getWidth();
				}
			}
		}
		emoticonImages = images;
		emoticonCodes = table;
	}

	/**
	 * Splits this kind-2 line into display lines no wider than width. Text breaks after spaces (a
	 * word wider than the line breaks between characters) and at '\n'; an emoticon never splits.
	 */
	public Account[] wrapLines(Font font, int width) {
		// x is the width used on the current line; current holds that line's finished parts, run
		// the text not yet made into a part, and lineText the line's plain text.
		Vector lines = new Vector();
		Vector current = new Vector();
		StringBuffer run = new StringBuffer();
		StringBuffer lineText = new StringBuffer();
		int x = 0;
		for (int j = 0; j < parts.size(); ++j) {
			if (isImagePart(j)) {
				Image image = getPartImage(j);
				int w = image != null ? image.getWidth() : getPlaceholderWidth();
				// An emoticon that does not fit starts a new line, unless the line is empty, where
				// it is placed even when wider than width.
				if (x + w > width && x > 0) {
					closeLine(lines, current, run, lineText);
					x = 0;
				}
				// Pending text is closed into a part first, so parts keep their left-to-right
				// order.
				if (run.length() > 0) {
					current.addElement(run.toString());
					run.setLength(0);
				}
				current.addElement(parts.elementAt(j));
				lineText.append(emoticonCodes[((Integer) parts.elementAt(j)).intValue()]);
				x += w;
				continue;
			}
			String part = getPartText(j);
			int i = 0;
			while (i < part.length()) {
				char c = part.charAt(i);
				if (c == '\n') {
					closeLine(lines, current, run, lineText);
					x = 0;
					++i;
					continue;
				}
				// The next word with its trailing space, or a single space.
				int end = i;
				// Example: "hello world" gives the word "hello " with its trailing space, then
				// "world".
				while (end < part.length() && part.charAt(end) != ' ' && part.charAt(end) != '\n') {
					++end;
				}
				if (end < part.length() && part.charAt(end) == ' ') {
					++end;
				}
				if (end == i) {
					end = i + 1;
				}
				String word = part.substring(i, end);
				int w = font.stringWidth(word);
				// A word that does not fit starts a new line; an empty line is never closed, hence
				// x > 0.
				if (x + w > width && x > 0) {
					closeLine(lines, current, run, lineText);
					x = 0;
				}
				if (w > width) {
					// A word wider than a whole line goes in character by character.
					for (int k = 0; k < word.length(); ++k) {
						// Example: a 120-pixel word at width 50 fills a line character by
						// character, then starts the next, spreading over at least three lines.
						int cw = font.charWidth(word.charAt(k));
						if (x + cw > width && x > 0) {
							closeLine(lines, current, run, lineText);
							x = 0;
						}
						run.append(word.charAt(k));
						lineText.append(word.charAt(k));
						x += cw;
					}
				} else {
					run.append(word);
					lineText.append(word);
					x += w;
				}
				i = end;
			}
		}
		// The last line is closed when it holds anything, and also when no line exists yet, so
		// callers always get at least one line.
		if (current.size() > 0 || run.length() > 0 || lines.size() == 0) {
			closeLine(lines, current, run, lineText);
		}
		Account[] result = new Account[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static void closeLine(Vector lines, Vector current, StringBuffer run, StringBuffer lineText) {
		// The line gets a copy of current, because current is cleared and reused for the next
		// line.
		if (run.length() > 0) {
			current.addElement(run.toString());
			run.setLength(0);
		}
		Account line = new Account(lineText.toString());
		line.kind = 2;
		line.parts = new Vector();
		for (int n = 0; n < current.size(); ++n) {
			line.parts.addElement(current.elementAt(n));
		}
		lines.addElement(line);
		current.removeAllElements();
		lineText.setLength(0);
	}

	public boolean isImagePart(int index) {
		return parts.elementAt(index) instanceof Integer;
	}

	public String getPartText(int index) {
		return (String) parts.elementAt(index);
	}

	/** Null when the emoticon's image could not be loaded; the caller leaves a gap instead. */
	public Image getPartImage(int index) {
		return emoticonImages[((Integer) parts.elementAt(index)).intValue()];
	}

	/** The tallest emoticon's height, or 0 without emoticon images (the panel then uses its font). */
	public static int getLineSpacing() {
		loadEmoticons();
		return emoticonHeight;
	}

	/** The width kept free for an emoticon whose image is missing. */
	public static int getPlaceholderWidth() {
		loadEmoticons();
		// 12 is used when no emoticon image loaded at all.
		if (emoticonWidth > 0) {
			return emoticonWidth;
		}
		return 12;
	}

	/** A sample header line (own name and a time), the widest kind the panel's header font shows. */
	public static Account getHeaderLine() {
		return new Account("\tFROM:" + MainController.getText(TextIds.OWN_NAME) + "\t\tTIME:00:00\t");
	}

	// -- colour scheme (ChatPanel, new Account()): a gradient pair per sender and conversation --

	private static final int[] NICK_TOP_COLORS = {0x6699CC, 0x66CC66, 0x9966CC, 0x66CCCC, 0xCC6666, 0xCCCC66};
	private static final int[] NICK_BOTTOM_COLORS = {0x336699, 0x339933, 0x663399, 0x339999, 0x993333, 0x999933};

	/** One Hashtable per conversation index: sender name to Integer colour slot. */
	private Vector colorTables;

	/**
	 * The top (or bottom) gradient colour for name in conversation index. Each new name in a
	 * conversation takes the next slot, so senders keep their colour while the conversation lasts.
	 */
	public int getColorFor(int index, String name, boolean top) {
		// Tables are created on demand, one per conversation index up to the largest index asked
		// for.
		if (colorTables == null) {
			colorTables = new Vector();
		}
		while (colorTables.size() <= index) {
			colorTables.addElement(new Hashtable());
		}
		Hashtable table = (Hashtable) colorTables.elementAt(index);
		String key = name == null ? "" : name;
		Integer slot = (Integer) table.get(key);
		if (slot == null) {
			// The slot is the table's size modulo six: the first name gets 0, the seventh 0 again,
			// so colours repeat after six senders. A null name shares the slot of "".
			slot = new Integer(table.size() % NICK_TOP_COLORS.length);
			table.put(key, slot);
		}
		// The two colour arrays are parallel, so one slot picks the top and bottom of one
		// gradient.
		return top ? NICK_TOP_COLORS[slot.intValue()] : NICK_BOTTOM_COLORS[slot.intValue()];
	}

	/** The conversation at index was closed; the later ones move down by one. */
	public void onItemRemoved(int index) {
		if (colorTables != null && index < colorTables.size()) {
			// Removing the table shifts later conversations down one index, and their tables move
			// with them, so their senders keep their colours.
			colorTables.removeElementAt(index);
		}
	}

	public void clearColors() {
		colorTables = null;
	}

	// -- template entry (AccountSelectScreen, new Account("", text)) --

	/** The stored record's id as text; "" until the entry is first saved. */
	public String recordId;

	/** The template text shown in the list. */
	public String label;

	public Account(String recordId, String label) {
		this.recordId = recordId;
		this.label = label;
	}

	// -- handlers of Contact and ContactInfo: nothing calls them, so they hold nothing --

	public Account(Contact room) {
	}

	public Account(ContactInfo info) {
	}

	// -- device helper: phonebook reader, file browser and uploader, camera snapshot, recorder --
	//
	// new Account(ChatScreen).sync(), new BoshSession(MainController).execute() and the static
	// loadPhoneContacts() all read the phonebook through readPhonebook (JSR-75 PIM). The file
	// browser (JSR-75 FileConnection) reports folder listings with onList(mode, entries): mode 3 is
	// the list of file system roots (entry.region is the root URL), mode 1 a folder (entry.region
	// is the folder URL, entry.birthMonth the name, folders end with '/'). A picked file comes back
	// with onFilePicked(1, entry), entry.timestamp being its size. After attach(app), open() and
	// uploadBytes(byte[]) queue the bytes of the upload the session announced (see sendFileChunk).

	/** Block size of an upload: 4096 bytes, so 5464 base64 characters per chunk. */
	public static final int FILE_BLOCK_SIZE = 4096;

	/**
	 * Receives every result of this role: phonebook reads, listings, picked files, snapshots,
	 * recordings and errors.
	 */
	private NetworkListener deviceListener;
	/**
	 * The app whose upload queue and settings are used; set by the MainController constructor or
	 * by attach.
	 */
	private MainController deviceApp;
	/** The folder the browser shows; null while it shows the roots. */
	private String browseFolder;
	/** Where navigateTo points; refresh acts on it. */
	private String browseTarget;
	/** The URL of the file picked for sending. */
	private String browseFile;
	/** False stops a running upload at its next block and drops late listings. */
	private boolean browseShown = true;
	private Thread recordThread;
	private boolean recordStop;
	private boolean recordCancel;

	/**
	 * 0 not checked yet, 1 available, 2 checked and unavailable.
	 */
	private static int phonebookState;

	public Account(ChatScreen screen) {
		this.deviceListener = screen;
	}

	public Account(AccountFormScreen screen) {
		this.deviceListener = screen;
	}

	public Account(FileTransferScreen screen) {
		this.deviceListener = screen;
	}

	/** The recorder and the background phonebook task; the app also gets root listings. */
	public Account(MainController app) {
		this.deviceListener = app;
		this.deviceApp = app;
	}

	/** Any other listener of root listings (listRoots). */
	public Account(NetworkListener listener) {
		this.deviceListener = listener;
	}

	/**
	 * Reads every phonebook contact that has at least one number. Null when the phone has no
	 * phonebook or access is refused.
	 */
	private static ContactInfo[] readPhonebook() {
		javax.microedition.pim.PIMList list = null;
		try {
			// Opened read-only; the finally block closes the list on every path.
			list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			Vector found = new Vector();
			Enumeration items = list.items();
			while (items.hasMoreElements()) {
				javax.microedition.pim.Contact item = (javax.microedition.pim.Contact) items.nextElement();
				int count = item.countValues(javax.microedition.pim.Contact.TEL);
				// Contacts without a telephone number are skipped.
				if (count == 0) {
					continue;
				}
				String[] phones = new String[count];
				int[] flags = new int[count];
				for (int i = 0; i < count; ++i) {
					phones[i] = item.getString(javax.microedition.pim.Contact.TEL, i);
					// Each number's attributes are kept in flags, parallel to phones.
					flags[i] = item.getAttributes(javax.microedition.pim.Contact.TEL, i);
				}
				String first = "";
				String last = "";
				if (item.countValues(javax.microedition.pim.Contact.NAME) > 0) {
					String[] name = item.getStringArray(javax.microedition.pim.Contact.NAME, 0);
					// Each name index is checked against the array's length and for null before
					// use.
					if (name.length > javax.microedition.pim.Contact.NAME_GIVEN && name[javax.microedition.pim.Contact.NAME_GIVEN] != null) {
						first = name[javax.microedition.pim.Contact.NAME_GIVEN];
					}
					if (name.length > javax.microedition.pim.Contact.NAME_FAMILY && name[javax.microedition.pim.Contact.NAME_FAMILY] != null) {
						last = name[javax.microedition.pim.Contact.NAME_FAMILY];
					}
				} else if (item.countValues(javax.microedition.pim.Contact.FORMATTED_NAME) > 0) {
					// Without a structured name, the formatted name is used as the first name.
					first = item.getString(javax.microedition.pim.Contact.FORMATTED_NAME, 0);
				}
				if (first.length() == 0 && last.length() == 0) {
					// A contact with no name at all is shown by its first number.
					first = phones[0];
				}
				found.addElement(new ContactInfo(first, last, phones, flags));
			}
			ContactInfo[] result = new ContactInfo[found.size()];
			found.copyInto(result);
			return result;
		} catch (PIMException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		} catch (RuntimeException e) {
			// Runtime failures of the PIM calls also give null.
			return null;
		} finally {
			if (list != null) {
				try {
					list.close();
				} catch (PIMException e) {
				}
			}
		}
	}

	/** The phonebook's contacts with numbers, read now; null without a phonebook. */
	public static ContactInfo[] loadPhoneContacts() {
		return readPhonebook();
	}

	/**
	 * True when the phonebook can be opened: the JSR-75 PIM API is there and answers (on the
	 * emulator: the stand-in with its file set). Checked once.
	 */
	public static synchronized boolean hasPhonebook() {
		if (phonebookState == 0) {
			// The state becomes 2 before the test, so any failure, an Error included, leaves it
			// unavailable and the check is not run again.
			phonebookState = 2;
			try {
				PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY).close();
				phonebookState = 1;
			} catch (PIMException e) {
			} catch (SecurityException e) {
			} catch (Throwable e) {
			}
		}
		return phonebookState == 1;
	}

	/**
	 * Reads the phonebook again on a thread, puts it into the phonebook group, and hands the
	 * contacts to the listener as entries (jid = the first number, text = the name); none found
	 * gives an empty array.
	 */
	public void sync() {
		new Thread() {
			public void run() {
				ContactInfo[] contacts = readPhonebook();
				// The phonebook group is refreshed before the listener hears; a failed read (null)
				// leaves the group as it was, and the listener then gets an empty array.
				storePhoneContacts(contacts);
				Vector entries = new Vector();
				if (contacts != null) {
					for (int i = 0; i < contacts.length; ++i) {
						// Each entry uses the contact's first number as its jid.
						entries.addElement(new XmppConnection(contacts[i].getPhones()[0], contacts[i].getFullName()));
					}
				}
				XmppConnection[] result = new XmppConnection[entries.size()];
				entries.copyInto(result);
				deviceListener.onPhonebookRead(result);
			}
		}.start();
	}

	/** The background task: reloads the phonebook group on a thread. */
	public void execute() {
		new Thread() {
			public void run() {
				storePhoneContacts(readPhonebook());
			}
		}.start();
	}

	private static void storePhoneContacts(ContactInfo[] contacts) {
		MainController app = MainController.getInstance();
		// A failed read (null) or no running app leaves the phonebook group untouched.
		if (contacts == null || app == null) {
			return;
		}
		PhoneGroup group = app.getPhoneGroup();
		if (group != null) {
			group.setContacts(contacts);
			app.repaint();
		}
	}

	/** Lists the file system roots on a thread (onList with mode 3). */
	public void listRoots() {
		// A null target means the list of roots.
		this.browseTarget = null;
		refresh();
	}

	/** Points the browser at a folder or file URL, or at ".." (the parent of the shown folder). */
	public void navigateTo(String path) {
		if ("..".equals(path)) {
			// From a root, or from the roots view, ".." goes to the roots list.
			if (browseFolder == null || isAtRoot()) {
				browseTarget = null;
			} else {
				String folder = browseFolder.substring(0, browseFolder.length() - 1);
				browseTarget = folder.substring(0, folder.lastIndexOf('/') + 1);
			}
		} else {
			browseTarget = path;
		}
	}

	/** True while the shown folder is a file system root (or the roots are shown). */
	public boolean isAtRoot() {
		if (browseFolder == null) {
			return true;
		}
		// "file:///" is 8 characters; a root is "file:///<root>/" with no further '/'.
		int slash = browseFolder.indexOf('/', 8);
		return slash == -1 || slash == browseFolder.length() - 1;
	}

	/** Going up from a root shows the list of roots. */
	public void goUp() {
		browseTarget = null;
		refresh();
	}

	/**
	 * Lists browseTarget on a thread: the roots, a folder (onList) or, for a file, reports it as
	 * picked (onFilePicked). Failures go to onError.
	 */
	public void refresh() {
		// The target is copied before the thread starts, so a later navigateTo does not change
		// this listing.
		final String target = browseTarget;
		// browseShown is set again so the listing this call starts is delivered.
		browseShown = true;
		new Thread() {
			public void run() {
				listTarget(target);
			}
		}.start();
	}

	private void listTarget(String target) {
		FileConnection connection = null;
		try {
			Vector entries = new Vector();
			if (target == null) {
				Enumeration roots = FileSystemRegistry.listRoots();
				while (roots.hasMoreElements()) {
					String root = (String) roots.nextElement();
					entries.addElement(new BoshSession(root, true, "file:///" + root, 0L, null));
				}
				// browseFolder is null while the roots are shown, which isAtRoot and navigateTo
				// rely on.
				browseFolder = null;
				if (browseShown) {
					deviceListener.onList(3, entries);
				}
				return;
			}
			connection = (FileConnection) Connector.open(target, Connector.READ);
			// A target that is a file is not listed: its URL is kept for open and it is reported
			// as picked with its size.
			if (!connection.isDirectory()) {
				long size = connection.fileSize();
				browseFile = target;
				String name = target.substring(target.lastIndexOf('/') + 1);
				if (browseShown) {
					deviceListener.onFilePicked(1, new BoshSession(name, false, target, size, null));
				}
				return;
			}
			// A trailing '/' is added so an entry's URL can be formed as folder plus name.
			String folder = target.endsWith("/") ? target : target + "/";
			Enumeration names = connection.list();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				// Names ending in '/' are folders, as FileConnection.list reports them.
				entries.addElement(new BoshSession(name, name.endsWith("/"), folder, 0L, null));
			}
			browseFolder = folder;
			if (browseShown) {
				deviceListener.onList(1, entries);
			}
		} catch (IOException e) {
			// Errors are reported even when browseShown is false.
			deviceListener.onError(e);
		} catch (SecurityException e) {
			deviceListener.onError(e);
		} catch (IllegalArgumentException e) {
			deviceListener.onError(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Re-arms the browser after Back or a failed upload, so its next listing is shown. */
	public void show() {
		browseShown = true;
	}

	/** setShown(false) stops a running upload at its next block and drops listings still due. */
	public void setShown(boolean shown) {
		browseShown = shown;
	}

	/** The app whose upload queue the bytes go to. */
	public void attach(MainController app) {
		this.deviceApp = app;
	}

	/** Queues the picked file's bytes for the upload, on a thread. */
	public void open() {
		// The picked file's URL is copied before the thread starts; a file must have been picked,
		// since browseFile is null otherwise.
		final String url = browseFile;
		browseShown = true;
		new Thread() {
			public void run() {
				InputStream in = null;
				FileConnection connection = null;
				try {
					connection = (FileConnection) Connector.open(url, Connector.READ);
					in = connection.openInputStream();
					queueUpload(in);
				} catch (IOException e) {
					deviceListener.onError(e);
				} catch (SecurityException e) {
					deviceListener.onError(e);
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (connection != null) {
							connection.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}.start();
	}

	/** Queues bytes already held (a photo or a voice recording) for the upload, on a thread. */
	public void uploadBytes(final byte[] data) {
		browseShown = true;
		new Thread() {
			public void run() {
				try {
					queueUpload(new ByteArrayInputStream(data));
				} catch (IOException e) {
					deviceListener.onError(e);
				}
			}
		}.start();
	}

	/**
	 * Takes a camera snapshot on a thread, with the size chosen in the settings (platform) or the
	 * default encoding, and hands the bytes to onSnapshot; failures go to onError.
	 */
	public void takeSnapshot(final VideoControl control) {
		new Thread() {
			public void run() {
				try {
					if (control == null) {
						throw new MediaException("No video control");
					}
					String encoding = null;
					// A non-empty platform setting is passed to getSnapshot as the whole encoding
					// string; otherwise "encoding=" plus ChatView's choice is used.
					if (deviceApp != null && deviceApp.getSettings() != null) {
						encoding = deviceApp.getSettings().platform;
					}
					if (encoding == null || encoding.length() == 0) {
						encoding = "encoding=" + ChatView.getSnapshotEncoding();
					}
					deviceListener.onSnapshot(control.getSnapshot(encoding));
				} catch (MediaException e) {
					deviceListener.onError(e);
				} catch (SecurityException e) {
					deviceListener.onError(e);
				} catch (RuntimeException e) {
					deviceListener.onError(e);
				} catch (OutOfMemoryError e) {
					// Running out of memory is reported to MainController instead of the listener.
					MainController.onOutOfMemory();
				}
			}
		}.start();
	}

	/**
	 * Puts the stream into the app's upload queue as base64 blocks (Strings) and sets the "all
	 * queued" flag (hidePhonebook, read by MessageSender through isUploadComplete). Stops early
	 * after setShown(false) or once the queue is dropped (stopUpload).
	 */
	private void queueUpload(InputStream in) throws IOException {
		// Without an attached app, the running MainController's queue is used.
		MainController app = deviceApp != null ? deviceApp : MainController.getInstance();
		byte[] block = new byte[FILE_BLOCK_SIZE];
		while (browseShown) {
			int length = 0;
			int read;
			// The inner loop fills a whole block before queueing, because read may return fewer
			// bytes than asked.
			while (length < block.length && (read = in.read(block, length, block.length - length)) != -1) {
				length += read;
			}
			if (length > 0) {
				Vector queue = MainController.getUploadQueue(app);
				// A missing queue means the upload was dropped; the method returns without setting
				// the done flag.
				if (queue == null) {
					return;
				}
				synchronized (queue) {
					// Each block is queued as base64 under the queue's lock and waiting senders
					// are woken.
					queue.addElement(encodeChunk(block, 0, length));
					queue.notifyAll();
				}
			}
			// Example: 10000 bytes queue 4096, 4096 and 1808 and stop on the short block; exactly
			// 8192 bytes queue two blocks, then a read of nothing queues nothing and stops.
			if (length < block.length) {
				break;
			}
		}
		// The done flag is set under the queue's lock after the last block and the sender woken,
		// so it never sees the flag before the last block; after setShown(false) it is not set.
		if (browseShown) {
			Vector queue = MainController.getUploadQueue(app);
			if (queue != null) {
				synchronized (queue) {
					app.hidePhonebook = true;
					queue.notifyAll();
				}
			}
		}
	}

	/**
	 * Records audio from capture://audio on a thread for at most limit ms, then hands the bytes and
	 * the length in ms to the app's onRecorded. Failures go to onFailure(e, true); a phone or emulator
	 * without audio capture ends there.
	 */
	public void startRecording(final int limit) {
		// Both flags are reset before the thread starts, so a stop left from an earlier recording
		// does not end this one.
		recordStop = false;
		recordCancel = false;
		recordThread = new Thread() {
			public void run() {
				record(limit);
			}
		};
		recordThread.start();
	}

	/** Ends the recording now and delivers what was recorded. */
	public void finishRecording() {
		stopRecorder(false);
	}

	/** Ends the recording now and drops it. */
	public void cancelRecording() {
		stopRecorder(true);
	}

	private void stopRecorder(boolean cancel) {
		synchronized (this) {
			// The flags are set under the same lock record waits on, and notifyAll ends that wait
			// at once.
			recordCancel = cancel;
			recordStop = true;
			notifyAll();
		}
	}

	private void record(int limit) {
		Player player = null;
		try {
			player = Manager.createPlayer("capture://audio");
			player.realize();
			// A player without a RecordControl is reported as a MediaException through onFailure.
			RecordControl control = (RecordControl) player.getControl("RecordControl");
			if (control == null) {
				throw new MediaException("No RecordControl");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			control.setRecordStream(out);
			control.startRecord();
			player.start();
			long start = System.currentTimeMillis();
			synchronized (this) {
				// wait gets the time left, recomputed after each wake-up, so a spurious wake-up
				// does not end the recording early: with limit 30000 and a wake-up at 10000 ms, it
				// waits 20000 more.
				long left = limit;
				while (!recordStop && left > 0) {
					try {
						wait(left);
					} catch (InterruptedException e) {
						break;
					}
					left = limit - (System.currentTimeMillis() - start);
				}
			}
			// The duration is measured, so a recording stopped early reports its real length.
			long duration = System.currentTimeMillis() - start;
			control.stopRecord();
			if (recordCancel) {
				// A cancelled recording is reset and nothing is delivered.
				control.reset();
				return;
			}
			// commit finishes writing into the stream before its bytes are read.
			control.commit();
			deviceListener.onRecorded(out.toByteArray(), duration);
		} catch (IOException e) {
			deviceListener.onFailure(e, true);
		} catch (MediaException e) {
			deviceListener.onFailure(e, true);
		} catch (SecurityException e) {
			deviceListener.onFailure(e, true);
		} catch (RuntimeException e) {
			// Other runtime failures are wrapped in a MediaException, so the listener gets a
			// single failure type.
			deviceListener.onFailure(new MediaException(e.toString()), true);
		} finally {
			if (player != null) {
				// The player is closed on every path, which releases the capture device.
				player.close();
			}
		}
	}


	/**
	 * Used for search hits and the colour-scheme role.
	 */
	public Account() {
	}

	// ---- login-path requests: server services, version, the account's service; offline notices ----

	/**
	 * The account's service (MainController.serviceInfo): active once the account-settings reply
	 * names a mobile number (detail keeps it, kind the service type from requestServiceType).
	 * An active service adds extraFeature to the own presence tokens.
	 */
	public boolean active;

	/**
	 * Asked once after authenticating an account that is not the stored one: the server's
	 * disco#items (stock mod_disco), whose reply (id kind "account", isServerItemsResult) tells
	 * parseRoomsEnabled whether the server runs a conference component.
	 */
	public void requestServerItems() {
		// Kind account tells this reply apart from the requestServices reply, which also asks the
		// domain for disco#items.
		sendStanza(newRequest("get", getDomain(), "account", "query", "http://jabber.org/protocol/disco#items"));
	}

	/**
	 * True when the server's disco#items lists its conference component.
	 */
	public static boolean parseRoomsEnabled(IqPacket iq) {
		Vector services = parseServices(iq);
		// contains uses equals, so an item jid must equal conference. plus the domain exactly,
		// case included.
		return services.contains(getConferenceHost());
	}

	/**
	 * Asked once a login has reached the contact list: the server's jabber:iq:version
	 * (mod_quabedor_version). The reply is matched by isVersionResult; a url child in it offers a
	 * newer client (onVersionInfo).
	 */
	public void requestServerVersion() {
		sendStanza(newRequest("get", getDomain(), "version", "query", "jabber:iq:version"));
	}

	/**
	 * Asked once the own tokens carry extraFeature: the type of the account's service, answered
	 * by mod_quabedor_account (isServiceTypeResult / parseServiceType).
	 */
	public void requestServiceType() {
		sendStanza(newRequest("get", null, "service", "query", NS_SERVICE));
	}

	/**
	 * On low memory: gives back the spare room of the session's queues (the roster pushes still
	 * to be acknowledged and the BOSH requests not yet sent), then runs the collector.
	 */
	public void releaseMemory() {
		synchronized (this.pendingPushes) {
			// trimToSize frees only spare capacity; queued pushes and requests are kept.
			this.pendingPushes.trimToSize();
		}
		// The transport is read without the lock; when there is none, the outbox is skipped.
		BoshSession bosh = this.boshTransport;
		Vector outbox = bosh == null ? null : BoshSession.outboxOf(bosh);
		if (outbox != null) {
			synchronized (outbox) {
				outbox.trimToSize();
			}
		}
		System.gc();
	}

	/**
	 * The fields of a headline notice from the files service (an x child in FILES_NS with from,
	 * sender, name, id, size, comment, duration, time and stamp; see mod_quabedor_files), as the
	 * inbox records keep them for BoshSession.toFileEntry: 0 the file name (the records' country,
	 * which the file screens download, decline, delete and forward by), or the body when the
	 * notice has none; 1 the file size in bytes (a file record's timestamp); 2 the comment (a file
	 * record's text); 3 the sender's bare JID (the message's from when the notice names none); 4
	 * the voice message's duration in seconds (a voicemail record's timestamp); 5 the date text;
	 * 6 the file id (the records' messageId, which setMessageState matches). Files (voice false)
	 * and voicemail (voice true) notices have the same layout; each caller reads its own slots.
	 */
	public static String[] parseFileNotice(Message message, boolean voice) {
		String body = message.getBody();
		if (body == null) {
			body = "";
		}
		// The notice's x is the one with a type (a stored offline copy also carries a delay x).
		XmlElement x = null;
		Vector xs = message.findChildren("x");
		// The loop stops at the first x with a type attribute; if none has one, x stays null and
		// the body fills name and comment.
		for (int i = 0; xs != null && x == null && i < xs.size(); i++) {
			XmlElement child = (XmlElement) xs.elementAt(i);
			x = child.getAttribute("type") != null ? child : null;
		}
		String[] fields = new String[7];
		// Without the notice x, the body serves as both name and comment, and the sender is the
		// message's from.
		fields[2] = x == null ? body : (x.getAttribute("comment") == null ? "" : x.getAttribute("comment"));
		fields[0] = x == null || x.getAttribute("name") == null ? body : x.getAttribute("name");
		fields[3] = x == null || x.getAttribute("from") == null ? message.getFrom() : x.getAttribute("from");
		if (x != null) {
			fields[1] = x.getAttribute("size");
			try {
				// The duration arrives in ms: "65400" gives "65"; a missing or bad value leaves
				// slot 4 null.
				fields[4] = String.valueOf(Long.parseLong(x.getAttribute("duration")) / 1000L);
			} catch (RuntimeException e) {
				fields[4] = null;
			}
			fields[5] = x.getAttribute("stamp");
			fields[6] = x.getAttribute("id");
		}
		return fields;
	}

	// ---- text prompts ----

	/**
	 * Whether a message prompt offers the Insert command (TextInputBox showInsert), which lists
	 * the emoticon table: true while the table has codes.
	 */
	public static boolean isInputModeEnabled() {
		return getEmoticonCodes(false).size() > 0;
	}
}
