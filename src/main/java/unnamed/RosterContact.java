/*
 * Models one roster contact. The constructor parses its JID, name, subscription and pending
 * strings and works out a transport code from the JID's domain. Presence for each resource lives
 * in a Vector of BoshSession objects. setPresence and removeResource update one resource, and then
 * choosePresence folds all resources into the contact-wide presenceType and presenceMode, which
 * getDisplayState and the is... predicates read. Capability tokens go to the matching session or,
 * if there is none, to the contact itself. Several checks compare against
 * MainController.getDomain, including those in the constructor.
 */
package unnamed;

import java.util.Vector;

/**
 * Roster entry for one bare JID, holding one BoshSession per known resource. Subscription codes
 * are 0 none, 1 to, 2 from, 3 both and 4 remove. Pending codes are 0 none, 1 subscribe and 2
 * unsubscribe. presenceType holds a Presence type code (2 available, 3 unavailable).
 */
public class RosterContact {
    /**
     * Created only by initChatView, so getChatView returns null until that runs.
     */
    private ChatView chatView;
    /**
     * One BoshSession per resource: birthYear holds the resource name, kind the presence type
     * code, stage the parseShow code and pollingInterval the priority.
     */
    private Vector resources;
    public String jid;
    /**
     * Tokens stored when no matching session exists; hasCapability reads them only while the
     * contact has no sessions.
     */
    private String capabilities;
    public int presenceType;
    public int subscription;
    public int pendingSubscription;
    public boolean hidden;
    public String[] groups;
    public String displayName;
    public String rosterName;
    /**
     * A parseShow code: 0 no show, 1 available or chat, 2 away, 3 xa, 4 dnd.
     */
    public int presenceMode;
    /**
     * Set once by the constructor from the JID, and every transport predicate and getNetworkLabel
     * key on it. The default "xmpp" stays when no rule matches.
     */
    public String transport;
    public String networkName;
    /**
     * The user@host form decoded from a transport JID; stays "" for every other contact.
     */
    public String realJid;
    /**
     * Changed only by the constructor and setAlias; the constructor leaves "" rather than null
     * when no alias is given.
     */
    private String alias;
    /**
     * getFullJid appends it after "/" when it is non-empty; it is independent of the sessions in
     * resources.
     */
    public String resourceName;
    private String nickname;

    public void initChatView() {
        // Each call replaces the view with a new one bound to this contact.
        this.chatView = new ChatView(this);
    }

    /**
     * Splits an optional "/resource" off jid, keeps it as the first session and lowercases the
     * bare part. A null jid leaves jid as "". Unrecognised subscription or pending strings leave
     * those fields at 0.
     */
    public RosterContact(String jid, String alias, String subscription, String pending, int presenceType, String[] groups) {
        this.jid = "";
        this.alias = "";
        this.transport = "xmpp";
        this.networkName = "Jabber";
        this.realJid = "";
        // Stays 3 unless a nonzero presenceType is passed below or a presence arrives later.
        this.presenceType = 3;
        this.nickname = "";
        // Starts with room for 2 sessions and grows by one at a time.
        this.resources = new Vector(2, 1);
        if (jid != null) {
            int i = jid.indexOf("/");
            if (i != -1) {
                // "Bob@Host/Phone" gives a session for "Phone" and jid "bob@host".
                String resource = jid.substring(i + 1);
                this.resources.addElement(new BoshSession(this, resource));
                // Only the bare part is lowercased; the resource keeps its case.
                this.jid = jid.substring(0, i).toLowerCase();
            } else {
                this.jid = jid.toLowerCase();
            }
        }
        if (alias != null && alias.length() > 0) {
            this.alias = alias;
            // rosterName is still null at this point, so without an alias the name comes straight
            // from the JID.
            this.displayName = alias;
        } else {
            // deriveDisplayName reads this.jid, so it has to run after jid is assigned above.
            this.deriveDisplayName();
        }
        // This test needs "@" directly before the server domain, so a JID like "x@widget.<domain>"
        // falls through to the next test.
        if (this.jid.endsWith(new StringBuffer().append("@").append(MainController.getDomain()).toString())) {
            this.transport = "quabedor";
        } else if (this.jid.toLowerCase().indexOf("@widget") != -1 && this.jid.endsWith(MainController.getDomain())) {
            this.transport = "widget";
        } else if (this.jid.endsWith("@gmail.com") || this.jid.endsWith("@gtalk.com") || this.jid.endsWith("@googlemail.com")) {
            this.transport = "gtalk";
        } else {
            // Derive real JID for non-Quabedor contacts and non-standard transport
            String parsedRealJid = null;
            // Transport jids look like user%host@transport.<server domain>
            if (this.jid.indexOf("@") > -1 && this.jid.endsWith(
                    new StringBuffer().append(".").append(MainController.getDomain()).toString())) {
                int domainStart = this.jid.indexOf("@") + 1;
                if (domainStart > -1) {
                    // Only the first label after "@" is taken, so "a.b.<domain>" gives transport
                    // "a".
                    int domainEnd = this.jid.indexOf(".", domainStart);
                    // Rejects an empty label such as "x@.<domain>", which leaves transport as
                    // "xmpp".
                    if (domainEnd > domainStart) {
                        this.transport = this.jid.substring(domainStart, domainEnd);
                        parsedRealJid = this.jid.substring(0, this.jid.indexOf("@"));
                    }
                }
            }
            if (parsedRealJid != null) {
                // Every '%' becomes '@', not just the first.
                realJid = parsedRealJid.replace('%', '@');
            }
        }
        // Transports without a known label keep their raw name as networkName.
        this.networkName = getNetworkLabel(this.transport);
        // Both the long and the one-letter spellings are accepted, matching the two forms produced
        // by subscriptionCode. Note that "to" maps to 1 and "from" maps to 2.
        if (subscription != null) {
            // Matching is case-sensitive, so "Both" leaves subscription at 0.
            if (!subscription.equals("none") && !subscription.equals("n")) {
                if (!subscription.equals("from") && !subscription.equals("f")) {
                    if (!subscription.equals("to") && !subscription.equals("t")) {
                        if (!subscription.equals("both") && !subscription.equals("b")) {
                            if (subscription.equals("remove") || subscription.equals("r")) {
                                this.subscription = 4;
                            }
                        } else {
                            this.subscription = 3;
                        }
                    } else {
                        this.subscription = 1;
                    }
                } else {
                    this.subscription = 2;
                }
            } else {
                this.subscription = 0;
            }
        }
        if (pending != null) {
            // Pending strings use the same case-sensitive long-or-short matching.
            if (!pending.equals("subscribe") && !pending.equals("s")) {
                if (pending.equals("unsubscribe") || pending.equals("u")) {
                    this.pendingSubscription = 2;
                }
            } else {
                this.pendingSubscription = 1;
            }
        }
        // A presenceType of 0 keeps the default of 3.
        if (presenceType != 0) {
            this.presenceType = presenceType;
        }
        // A null groups argument leaves the field null rather than an empty array.
        if (groups != null) {
            this.groups = groups;
        }

    }

    /**
     * Updates one resource's presence and then recomputes the contact-wide presenceType and
     * presenceMode. A JID without "/" sets those directly and touches no session. A null jid
     * changes nothing.
     */
    public void setPresence(String jid, int kind, String show, int priority) {
        if (jid != null) {
            int slash = jid.indexOf("/");
            if (slash != -1) {
                BoshSession session = null;
                String resource = jid.substring(slash + 1);
                // session is reset on each miss, so it is non-null after the loop only if some
                // resource matched.
                for (int i = 0, size = this.resources.size(); i < size; ++i) {
                    session = (BoshSession) this.resources.elementAt(i);
                    if (session.isResource(resource)) {
                        break;
                    } else {
                        session = null;
                    }
                }
                // An unknown resource becomes a new session, so the first presence from a resource
                // registers it.
                if (session == null) {
                    session = new BoshSession(this, resource);
                    this.resources.addElement(session);
                }
                
                session.kind = kind;
                // stage takes the parseShow code: "dnd" stores 4 and a missing show stores 0.
                session.stage = parseShow(show);
                // The presence priority is stored in pollingInterval.
                session.pollingInterval = priority;
                
                // Runs after the session is updated so the new values take part in choosing the
                // contact's presence.
                this.choosePresence();
            } else {
                // A bare-JID presence sets the contact state directly; the next resource presence
                // recomputes it from the sessions and overwrites it.
                this.presenceType = kind;
                this.presenceMode = this.parseShow(show);
            }
        }
    }

    /**
     * When sessions exist, only those whose kind is not 3 are checked. With no sessions, the
     * contact-level capabilities are searched as a substring instead.
     */
    public boolean hasCapability(String capability) {
        if (this.resources != null && this.resources.size() > 0) {
            int size = this.resources.size();
            if (size > 0) {
                for (int index = 0; index < size; ++index) {
                    BoshSession session = (BoshSession) this.resources.elementAt(index);
                    // A session of kind 3 (unavailable) is skipped even if it still holds tokens.
                    if (session.kind != 3 && session.regionContains(capability)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } else {
            // A plain substring search over the whole token string, so a capability also matches
            // inside a longer token.
            if (this.capabilities != null && this.capabilities.indexOf(capability) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "/" plus the birthYear of the first chat-capable session whose kind is not 3, or ""
     * if none qualifies. The result is ready to append to the bare JID.
     */
    public String getActiveResource() {
        if (this.resources != null && this.resources.size() > 0) {
            int size = this.resources.size();
            if (size > 0) {
                for (int index = 0; index < size; ++index) {
                    BoshSession session = (BoshSession) this.resources.elementAt(index);
                    if (session.kind != 3 && session.regionContains(Account.chatCapability)) {
                        // A session whose birthYear is "mobile" gives "/mobile". The first
                        // qualifying session in list order wins, whatever its priority.
                        return new StringBuffer().append("/").append(session.birthYear).toString();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Matches birthYear exactly, so case matters; a null resource matches nothing.
     */
    public BoshSession getResource(String resource) {
        if (this.resources != null) {
            for (int i = 0, size = this.resources.size(); i < size; ++i) {
                BoshSession session = (BoshSession) this.resources.elementAt(i);
                if (session.birthYear.equals(resource)) {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * Only these transports count as known. "widget" and the extra labels in getNetworkLabel are
     * not among them.
     */
    public boolean isKnownProtocol() {
        if (!this.transport.equals("aim") && !this.transport.equals("icq") && !this.transport.equals("live") && !this.transport.equals("yahoo") && !this.transport.equals("xmpp") && !this.transport.equals("gtalk") && !this.transport.equals("google") && !this.transport.equals("quabedor") && !this.transport.equals("buzzaa") && !this.transport.equals("buzznim") && !this.transport.equals("skype")) {
            return false;
        }
        return true;
    }

    /**
     * transport must be non-null. "google" and "gtalk" share one label, and unknown names are
     * returned unchanged.
     */
    public static String getNetworkLabel(String transport) {
        if (transport.equals("aim")) {
            return "AIM/MobileMe";
        }
        if (transport.equals("buzzaa")) {
            return "Buzzaa";
        }
        if (transport.equals("buzznim")) {
            return "Buzznim";
        }
        if (transport.equals("google") || transport.equals("gtalk")) {
            return "Google Talk / Orkut";
        }
        if (transport.equals("icq")) {
            return "ICQ";
        }
        if (transport.equals("xmpp")) {
            return "Jabber";
        }
        if (transport.equals("live")) {
            return "Windows Live Messenger";
        }
        if (transport.equals("quabedor")) {
            return "Quabedor";
        }
        if (transport.equals("yahoo")) {
            return "Yahoo!";
        }
        if (transport.equals("skype")) {
            return "Skype";
        }
        if (transport.equals("hyves")) {
            return "Hyves";
        }
        if (transport.equals("studivz")) {
            return "studiVZ/meinVZ";
        }
        if (transport.equals("gadugadu")) {
            return "Gadu-Gadu";
        }
        if (transport.equals("schuelervz")) {
            return "schuelerVZ";
        }
        if (transport.equals("myspace")) {
            return "MySpace";
        }
        if (transport.equals("facebook")) {
            return "Facebook";
        }
        if (transport.equals("twitter")) {
            return "Twitter";
        }
        if (transport.equals("giovani")) {
            return "Giovani";
        }
        if (transport.equals("sonico")) {
            return "Sonico";
        }
        if (transport.equals("mailru")) {
            return "Mail.ru";
        }
        return transport;
    }

    /**
     * This is the inverse of the constructor's parsing. Codes outside 0..4 return null.
     */
    public static String subscriptionCode(int code, boolean shortCodes) {
        // shortCodes selects the one-letter forms, so (3, true) gives "b" and (3, false) gives
        // "both".
        if (!shortCodes) {
            switch (code) {
                case 0:
                    return "none";
                case 1:
                    return "to";
                case 2:
                    return "from";
                case 3:
                    return "both";
                case 4:
                    return "remove";
            }
        } else {
            switch (code) {
                case 0:
                    return "n";
                case 1:
                    return "t";
                case 2:
                    return "f";
                case 3:
                    return "b";
                case 4:
                    return "r";
            }
        }
        return null;
    }

    /**
     * Code 0 gives "" and codes outside 0..2 return null.
     */
    public static String pendingCode(int code, boolean shortCodes) {
        // (2, true) gives "u" and (2, false) gives "unsubscribe".
        if (!shortCodes) {
            switch (code) {
                case 0:
                    return "";
                case 1:
                    return "subscribe";
                case 2:
                    return "unsubscribe";
            }
        } else {
            switch (code) {
                case 0:
                    return "";
                case 1:
                    return "s";
                case 2:
                    return "u";
            }
        }
        return null;
    }

    /**
     * Case-insensitive. null gives 0; "away" or "a" gives 2; "xa" gives 3; "dnd" or "d" gives 4.
     * Anything else, including "" and "chat", gives 1.
     */
    private int parseShow(String show) {
        if (show != null) {
            // The show is lowercased before each comparison, so "DND" gives 4 and "Away" gives 2.
            if (!show.toLowerCase().equals("away") && !show.toLowerCase().equals("a")) {
                if (!show.toLowerCase().equals("xa")) {
                    if (!show.toLowerCase().equals("dnd") && !show.toLowerCase().equals("d")) {
                        return 1;
                    } else {
                        return 4;
                    }
                } else {
                    return 3;
                }
            } else {
                return 2;
            }
        }
        return 0;
    }

    /**
     * True when the transport is not a server-side one and the bare JID does not end with the
     * server domain.
     */
    public boolean isExternal() {
        String userJid = RosterContact.stripResource(this.jid);
        // A bare JID on another domain is external; a transport JID such as "x%y@icq.<domain>" is
        // not, because it ends with the server domain.
        if (userJid != null && !this.isQuabedorTransport() && !userJid.endsWith(MainController.getDomain())) {
            return true;
        }
        return false;
    }

    public boolean isPlainContact() {
        // True only for a transport outside the home set whose bare JID ends with the server
        // domain, for example user%host@transport.<domain>.
        if (this.transport != null && !this.isQuabedorTransport() && !this.isExternal()) {
            return true;
        }
        return false;
    }

    /**
     * Every non-server transport counts here; server transports count only while getDisplayState
     * is 0.
     */
    public boolean isAvailable() {
        if (this.transport != null && (!this.isQuabedorTransport() || this.getDisplayState() == 0)) {
            return true;
        }
        return false;
    }

    public boolean needsAttention() {
        // Needs attention if one of the following apply:
        // -- it's a Quabedor contact and isn't offline OR
        // -- it's a non-Quabedor, non-widget contact, who is online and is not an external contact
        if ((this.transport.equals("quabedor") && this.getDisplayState() != 0) ||
                (!this.transport.equals("quabedor") && !this.transport.equals("widget")
                && this.presenceType == 2 && !this.isExternal())) {
            return true;
        }
        return false;
    }

    /**
     * Requires a "to" or "both" subscription and a display state of 5 or 2.
     */
    public boolean isQuabedorPending() {
        if (this.transport.equals("quabedor") && (this.subscription == 1 || this.subscription == 3) &&
                (this.getDisplayState() == 5 || this.getDisplayState() == 2)) {
            return true;
        }
        return false;
    }

    public boolean isQuabedorOnline() {
        if (this.transport.equals("quabedor") && this.getDisplayState() != 0) {
            return true;
        }
        return false;
    }

    public boolean isQuabedorActive() {
        if (this.transport.equals("quabedor") && this.getDisplayState() != 0) {
            return true;
        }
        return false;
    }

    public boolean isChatReady() {
        if (this.presenceType == 2 && this.hasCapability(Account.chatCapability)) {
            return true;
        }
        return false;
    }

    public boolean isCallable() {
        // A "skype" contact counts as callable whatever its presence or capabilities.
        if ((this.presenceType == 2 && (this.hasCapability(Account.callCapability) || this.hasCapability(Account.voiceCapability))) || this.transport.equals("skype")) {
            return true;
        }
        return false;
    }

    public boolean isQuabedorTransport() {
        // The home transport and the two bridged ones count as server-side for isExternal,
        // isAvailable and isRestricted.
        if (this.transport.equals("quabedor") || this.transport.equals("buzzaa") || this.transport.equals("buzznim")) {
            return true;
        }
        return false;
    }

    /**
     * Presence is shown only with a "both" or "to" subscription. Under presenceType 2 or 7,
     * away/xa map to 2, dnd maps to 4 and anything else maps to 1; under presenceType 3 the
     * result is 5. Every other case gives 0, and 3 is never returned.
     */
    public int getDisplayState() {
        if (this.subscription == 3 || this.subscription == 1) {
            // Type 7 (subscribed) is shown like available: subscription 3 with presenceType 7 and
            // presenceMode 4 gives 4.
            if (this.presenceType == 2 || this.presenceType == 7) {
                if (this.presenceMode == 2 || this.presenceMode == 3) {
                    return 2;
                } else if (this.presenceMode == 4) {
                    return 4;
                } else {
                    return 1;
                }
            } else if (this.presenceType == 3) {
                return 5;
            }
        }
        return 0;
    }

    /**
     * containsFilter alone is enough to show the contact. A "widget" contact is shown unless its
     * display state is 1.
     */
    public boolean shouldShow(boolean containsFilter) {
        // Every known transport passes whatever its presence, so offline contacts on those
        // transports are shown too.
        if (this.presenceType == 2 || containsFilter || this.isKnownProtocol() ||
                (this.transport.equals("widget") && this.getDisplayState() != 1)) {
            return true;
        }
        return false;
    }

    /**
     * Strips the argument's resource and compares case-insensitively; jid must be non-null.
     */
    public boolean matchesJid(String jid) {
        int slash = jid.indexOf("/");
        if (slash != -1) {
            jid = jid.substring(0, slash);
        }
        // "Bob@Host/Home" matches a contact whose jid is "bob@host".
        return this.jid.toLowerCase().equals(jid.toLowerCase());
    }

    public boolean sameJidAs(RosterContact contact) {
        String otherJid = contact.jid;
        int slash = otherJid.indexOf("/");
        if (slash != -1) {
            otherJid = otherJid.substring(0, slash);
        }
        return this.jid.toLowerCase().equals(otherJid.toLowerCase());
    }

    private void deriveDisplayName() {
        int percent = this.jid.indexOf("%");
        // Transport JIDs show the escaped user part before "%", so "bob%host@icq.<domain>" gives
        // "bob". Other JIDs show the part before "@", and a JID without "@" is used whole.
        if (percent != -1 && this.jid.endsWith(
                new StringBuffer().append(".").append(MainController.getDomain()).toString())) {
            this.displayName = this.jid.substring(0, percent);
        } else {
            int at = this.jid.indexOf("@");
            if (at != -1) {
                this.displayName = this.jid.substring(0, at);
            } else {
                this.displayName = this.jid;
            }
        }
    }

    public String getFullJid() {
        // Uses resourceName, not any session, so the result differs from the bare jid only after
        // setResourceName is called with a non-empty name.
        if (resourceName != null && resourceName.length() > 0) {
            return new StringBuffer().append(jid).append("/").append(resourceName).toString();
        }
        return jid;
    }

    /**
     * Overwrites alias even with null or "". The display name then falls back to rosterName and
     * finally to one derived from the JID.
     */
    public void setAlias(String alias) {
        this.alias = alias;
        if (alias != null && alias.length() > 0) {
            displayName = alias;
        } else {
            if (rosterName != null && rosterName.length() > 0) {
                displayName = rosterName;
            } else {
                deriveDisplayName();
            }
        }
    }

    /**
     * null is ignored and the previous nickname is kept.
     */
    public void setNickname(String nickname) {
        if (nickname != null) {
            this.nickname = nickname;
        }
    }

    /**
     * Clears only the matching session's tokens. With no resource part, nothing changes, and the
     * contact-level capabilities are never touched here.
     */
    public void clearCapabilities(String jid) {
        BoshSession session = this.getResource(RosterContact.getResourcePart(jid));
        if (session != null) {
            session.region = "";
        }
    }

    /**
     * A bare JID, or a resource with no session, stores the tokens on the contact instead of a
     * session.
     */
    public void setCapabilities(String jid, String capabilities) {
        BoshSession session = this.getResource(RosterContact.getResourcePart(jid));
        if (session != null) {
            session.region = capabilities;
        } else {
            this.capabilities = capabilities;
        }
    }

    /**
     * Precedence is alias, then rosterName, then the stored displayName, then one freshly derived
     * from the JID.
     */
    public String getDisplayName() {
        String displayName = this.alias;

        if (ChatView.isBlank(displayName)) {
            displayName = this.rosterName;
        }

        if (ChatView.isBlank(displayName)) {
            displayName = this.displayName;
        }

        if (ChatView.isBlank(displayName)) {
            // Deriving also stores the result in displayName, so later calls stop at the third
            // step.
            deriveDisplayName();
            displayName = this.displayName;
        }

        return displayName;
    }

    public static String stripResource(String fullJid) {
        String jid = fullJid;
        // fullJid must be non-null. Everything before the first "/" is returned, or the whole
        // string when there is none.
        int slash = jid.indexOf("/");
        if (slash != -1) {
            jid = jid.substring(0, slash);
        }
        return jid;
    }

    /**
     * Returns null when there is no "/" and "" for a trailing "/".
     */
    public static String getResourcePart(String fullJid) {
        int slash = fullJid.indexOf("/");
        if (slash != -1) {
            return fullJid.substring(slash + 1);
        }
        return null;
    }

    /**
     * Several contacts collapse into a new placeholder with jid "group" and presence type 8. One contact is
     * returned as is, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static RosterContact mergeContacts(RosterContact[] contacts) {
        if (contacts.length > 1) {
            // The placeholder has no subscription, no pending request and null groups. Its jid
            // "group" has no "@", so its transport stays "xmpp" and realJid stays "".
            return new RosterContact("group", MainController.getText(Strings.GROUP_NAME), null, null, 8, null);
        } else {
            return contacts[0];
        }
    }

    /**
     * The label of a getDisplayState value. State 3 and any unlisted state give "".
     */
    public String getPresenceLabel(int displayState) {
        switch (displayState) {
            case 0:
                return MainController.getText(Strings.PRESENCE_UNKNOWN);
            case 1:
                return MainController.getText(Strings.PRESENCE_ONLINE);
            case 2:
                return MainController.getText(Strings.PRESENCE_AWAY);
            case 4:
                return MainController.getText(Strings.PRESENCE_BUSY);
            case 5:
                return MainController.getText(Strings.PRESENCE_OFFLINE);
        }

        return "";
    }

    public ChatView getChatView() {
        return this.chatView;
    }

    /**
     * This is the live Vector, so changes made through it affect this contact.
     */
    public Vector getResources() {
        return this.resources;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getJid() {
        return this.jid;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setRosterName(String name) {
        this.rosterName = name;
    }

    public void setResourceName(String resource) {
        this.resourceName = resource;
    }

    /**
     * The status text of the latest presence (its status child), shown beside the name in the
     * contact list; null when none was sent.
     */
    private String statusText;

    /**
     * The avatar hash of the latest presence (vcard-temp:x:update photo); null when none was sent.
     */
    public String photoHash;

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public void setPhotoHash(String photoHash) {
        this.photoHash = photoHash;
    }

    /**
     * Stores a resource's client and feature tokens, which hasCapability searches. It is the same
     * store as setCapabilities(jid, capabilities).
     */
    public void setResourceTokens(String jid, String tokens) {
        this.setCapabilities(jid, tokens);
    }

    /**
     * Drops the session of the resource in jid after it went unavailable, then takes the contact's
     * presence from the best remaining resource as setPresence does. With no resource left the
     * contact is unavailable (3). A bare jid or an unknown resource changes nothing.
     */
    public void removeResource(String jid) {
        if (jid == null) {
            return;
        }
        BoshSession session = this.getResource(RosterContact.getResourcePart(jid));
        if (session == null) {
            return;
        }
        // Removes the very session getResource returned, so other resources are untouched.
        this.resources.removeElement(session);
        // choosePresence needs at least one session to pick from, so the empty case is settled
        // here first.
        if (this.resources.size() == 0) {
            this.presenceType = 3;
            this.presenceMode = 0;
            return;
        }
        this.choosePresence();
    }

    /** Recomputes the contact-wide presenceType and presenceMode from its resources. */
    private void choosePresence() {
        // Because the search starts at 0, a resource with a negative priority can never
        // become best. With ">=", a tie goes to the later resource in the list.
        int bestPriority = 0;
        BoshSession best = null;
        BoshSession session;
        boolean available = false;
        boolean busy = false;
        for (int i = 0, size = this.resources.size(); i < size; ++i) {
            session = (BoshSession) this.resources.elementAt(i);
            // Priorities 5 then 5 pick the second session, and priorities 0 then 3 also pick the
            // second.
            if (session.pollingInterval >= bestPriority) {
                bestPriority = session.pollingInterval;
                best = session;
            }
            // An available resource of kind 2 (show missing or unrecognised) wins over a
            // busy one, and either wins over the highest-priority resource.
            if (session.kind == 2 && (session.stage == 1 || session.stage == 0)) {
                available = true;
            }
            if (session.kind == 2 && session.stage == 4) {
                busy = true;
            }
        }
        // One session available with show "away" (stage 2) and another available with "dnd" (stage
        // 4) set busy but not available, so the contact becomes type 2, mode 4 whatever the
        // priorities. Only without either flag does the best-priority session decide.
        if (!available) {
            if (!busy) {
                this.presenceType = best.kind;
                this.presenceMode = best.stage;
            } else {
                this.presenceType = 2;
                this.presenceMode = 4;
            }
        } else {
            this.presenceType = 2;
            this.presenceMode = 1;
        }
    }

    /**
     * True when the user gave the contact a name (an alias or a roster name), as opposed to one
     * derived from the JID.
     */
    public boolean hasDisplayName() {
        return !ChatView.isBlank(this.alias) || !ChatView.isBlank(this.rosterName);
    }

    /**
     * A contact whose removal or unsubscription is already under way cannot be deleted again.
     */
    public boolean isLocked() {
        return this.subscription == 4 || this.pendingSubscription == 2;
    }

    /**
     * Only contacts of the home network (and its bridged Buzz networks) can be sent contacts.
     */
    public boolean isRestricted() {
        return !this.isQuabedorTransport();
    }
}
