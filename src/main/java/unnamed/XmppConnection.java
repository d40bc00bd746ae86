package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class XmppConnection implements Runnable, XmlListener {
    public volatile boolean closed;
    public int pageCount;
    public String text;
    public javax.microedition.lcdui.Image icon;
    public String[] names;
    public String userName;
    public int sizeBytes;
    public int receivedPages;
    public String jid;
    public String initialPassword;
    public String server;
    /**
     * The login account's fields, as MainController and the account store read them: the login
     * constructor fills them from its arguments (the password, the e-mail and "remember"), and
     * status is the initial presence (0 online, 2 away, 4 busy, 5 invisible).
     */
    public String password;
    public String email;
    public boolean savedLogin;
    public int status;
    /** The login account's status text and avatar hash, sent with its presence (not stored). */
    private String statusMessage;
    private String photoHash;

    private static XmppConnection instance;
    private OutputStreamWriter writer;
    private OutputStream outputStream;
    private BoshSession parser;
    private StreamConnection streamConnection;
    private int[] values;
    private RegisterForm loginForm;
    private InputStream inputStream;
    private XmlElement stanza;
    private BoundedHashtable transfers;
    private StringBuffer imageData;
    private DispatchThread dispatcher;
    private Account byteCounter;
    private XmppConnection ownAvatar;
    private BoundedHashtable streamIds;
    private int pageSize;

    public String getText() {
        return this.text;
    }

    public String getLabel() {
        return this.text;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getJid() {
        return this.jid;
    }

    public String getServer() {
        return this.server;
    }

    public String[] getNames() {
        return this.names;
    }

    public int[] getValues() {
        return this.values;
    }

    public javax.microedition.lcdui.Image getIcon() {
        return this.icon;
    }

    public static RegisterForm getLoginForm(XmppConnection other) {
        return other.loginForm;
    }

    public void buildIcon() {
        if (this.imageData == null) {
            return;
        }
        // On success the buffered data is dropped. On failure it is kept, so a later call can
        // retry.
        if (this.imageData.length() > 0) {
            try {
                byte[] raw = this.imageData.toString().getBytes("ISO-8859-1");
                this.icon = javax.microedition.lcdui.Image.createImage(raw, 0, raw.length);
                // An avatar is drawn as large as a presence icon in the contact list's rows: a
                // larger image is scaled down, keeping its aspect, into ChatView.rowHeight less
                // the rows' gap of 4.
                int side = ChatView.rowHeight - 4;
                int width = this.icon.getWidth();
                int height = this.icon.getHeight();
                if (width > side || height > side) {
                    this.icon = ChatView.createThumbnail(this.icon, width >= height ? side : Math.max(1, side * width / height));
                }
                this.imageData = null;
            } catch (Exception e) {
                // Silently ignore
            } catch (OutOfMemoryError ex) {
                MainController.onOutOfMemory();
            }
        }
    }

    public void appendData(String chunk) {
        if (this.imageData == null) {
            this.imageData = new StringBuffer();
        }
        if (this.imageData != null) {
            try {
                // Each appended chunk counts as one received page, and isComplete compares that
                // count with pageCount.
                this.imageData.append(new String(Account.decodeBytes(chunk)));
                this.receivedPages++;
            } catch (OutOfMemoryError ex) {
                MainController.onOutOfMemory();
            }
        }
    }

    public void send(String data) throws IOException {
        if (this.writer != null) {
            this.writer.write(data);
            this.writer.flush();
        } else {
            this.outputStream.write(data.getBytes());
            this.outputStream.flush();
        }
        if (this.byteCounter != null) {
            this.byteCounter.addByteCount(data.getBytes().length);
        }
    }

    public void send(XmlElement element) throws IOException {
        if (this.writer == null) {
            byte[] raw = element.toBytes();
            this.outputStream.write(raw);
            this.outputStream.flush();
            if (this.byteCounter != null) {
                this.byteCounter.addByteCount(raw.length);
            }
        } else {
            send(element.toString());
        }
    }

    public void buildIconFor(String key) {
        XmppConnection transfer;
        // The own avatar is matched by stream id before the bounded transfers table is checked.
        if (this.ownAvatar != null && this.ownAvatar.jid.equals(key)) {
            this.ownAvatar.buildIcon();
            return;
        }
        transfer = (XmppConnection) this.transfers.get(key);
        if (transfer != null) {
            transfer.buildIcon();
        }
    }

    public boolean isTransferComplete(String key) {
        XmppConnection transfer;
        if (this.ownAvatar != null && this.ownAvatar.jid.equals(key)) {
            return this.ownAvatar.isComplete();
        }
        transfer = (XmppConnection) this.transfers.get(key);
        if (transfer != null) {
            return transfer.isComplete();
        }
        return false;
    }

    public String getTextFor(String key) {
        XmppConnection transfer;
        if (this.ownAvatar != null && this.ownAvatar.jid.equals(key)) {
            return this.ownAvatar.text;
        }
        transfer = (XmppConnection) this.transfers.get(key);
        if (transfer != null) {
            return transfer.text;
        }
        return null;
    }

    public javax.microedition.lcdui.Image getIconFor(String key) {
        XmppConnection transfer;
        if (this.ownAvatar != null && this.ownAvatar.jid.equals(key)) {
            return this.ownAvatar.icon;
        }
        transfer = (XmppConnection) this.transfers.get(key);
        if (transfer == null) {
            return null;
        }
        return transfer.icon;
    }

    public javax.microedition.lcdui.Image findIcon(String query) {
        String streamId;
        XmppConnection transfer;
        if (query != null) {
            // The own avatar is matched on its owner text, ignoring case. The streamIds lookup
            // below uses the exact query.
            if (this.ownAvatar != null && this.ownAvatar.text.toLowerCase().equals(query.toLowerCase())) {
                return this.ownAvatar.icon;
            }
            streamId = (String) this.streamIds.get(query);
            if (streamId != null) {
                transfer = (XmppConnection) this.transfers.get(streamId);
                if (transfer != null) {
                    return transfer.icon;
                }
            }
        }
        return null;
    }

    public String getServerFor(String query) {
        String streamId;
        XmppConnection transfer;
        if (this.ownAvatar != null && this.ownAvatar.text.toLowerCase().equals(query.toLowerCase())) {
            return this.ownAvatar.server;
        }
        streamId = (String) this.streamIds.get(query);
        if (streamId != null) {
            transfer = (XmppConnection) this.transfers.get(streamId);
            if (transfer != null) {
                return transfer.server;
            }
        }
        return null;
    }

    public void appendDataTo(String key, String data) {
        XmppConnection transfer;
        if (key == null || data == null) {
            return;
        }
        if (this.ownAvatar != null && this.ownAvatar.jid.equals(key)) {
            this.ownAvatar.appendData(data);
            return;
        }
        transfer = (XmppConnection) this.transfers.get(key);
        if (transfer != null) {
            transfer.appendData(data);
        }
    }

    public void setPageSizeFor(String key, int size) {
        XmppConnection transfer;
        // Non-positive sizes are ignored, so a stored page count is never reset by a zero size.
        if (key == null || size <= 0) {
            return;
        }
        if (this.ownAvatar != null && this.ownAvatar.jid.equals(key)) {
            this.ownAvatar.setPageSize(size);
            return;
        }
        transfer = (XmppConnection) this.transfers.get(key);
        if (transfer != null) {
            transfer.setPageSize(size);
        }
    }

    /**
     * names and values are parallel arrays that grow by one slot per call and always keep equal
     * length.
     */
    public void addSegment(String label, int value) {
        String[] newNames;
        int[] newValues;
        if (this.names != null) {
            newNames = new String[this.names.length + 1];
            newValues = new int[this.names.length + 1];
            System.arraycopy(this.names, 0, newNames, 0, this.names.length);
            System.arraycopy(this.values, 0, newValues, 0, this.values.length);
            newNames[this.names.length] = label;
            newValues[this.values.length] = value;
            this.names = newNames;
            this.values = newValues;
        } else {
            this.names = new String[] { label };
            this.values = new int[] { value };
        }
    }

    public void addAvatarTransfer(String streamId, String ownJid, int size) {
        XmppConnection transfer;
        // this.server holds the pending owner (setServer) of the avatar being sent. It is consumed,
        // reset to null, at the end of the call, so each pending owner is used for one stream only.
        if (this.server == null || ownJid == null || ownJid.equals("") || streamId.equals("") || this.server.equals("")) {
            return;
        }
        // The new entry takes streamId as its jid and the pending owner as its text. Its server is
        // set to this object's jid.
        transfer = new XmppConnection(streamId, this.server);
        transfer.sizeBytes = size;
        transfer.server = this.jid;
        // A stream whose owner is the own jid becomes ownAvatar instead of being stored in the
        // bounded tables.
        if (!this.server.equals(ownJid)) {
            // The old entry is removed first so that putBounded stores the replacement as a fresh
            // insertion.
            if (this.transfers.containsKey(streamId)) {
                this.transfers.remove(streamId);
            }
            this.transfers.putBounded(streamId, transfer);
            // streamIds maps an owner to its stream id. findIcon and getServerFor resolve owners
            // through it before reading transfers.
            this.streamIds.putBounded(this.server, streamId);
        } else {
            this.ownAvatar = transfer;
        }
        this.server = null;
    }

    public void onStartElement(String tag, Hashtable attrs) {
        // Elements nest through their parent links, and stanza is the innermost open one.
        if (tag.equals("iq")) {
            this.stanza = new IqPacket(this.stanza, attrs);
        } else if ((tag.equals("p") && this.stanza == null) || tag.equals("presence")) {
            this.stanza = new Presence(this.stanza, attrs);
        } else if (!tag.equals("message")) {
            if (!tag.equals("stream:stream")) {
                this.stanza = new XmlElement(tag, this.stanza, attrs);
            } else {
                // The stream root is not pushed as an element. Its attributes go straight to the
                // listener, so the stack stays empty at stanza level.
                this.dispatcher.deliverResult(attrs);
            }
        } else {
            this.stanza = new Message(this.stanza, attrs);
        }
    }

    /**
     * The streams are opened on the template's connection. The template's jid, which is the host
     * it was opened to, becomes the stream's "to" server.
     */
    public XmppConnection(XmppConnection template, Account byteCounter) {
        try {
            this.dispatcher = new DispatchThread();
            if (byteCounter != null) {
                this.byteCounter = byteCounter;
                this.dispatcher.setListener(byteCounter);
            }
            this.outputStream = template.streamConnection.openOutputStream();
            this.inputStream = template.streamConnection.openInputStream();

            // Without a UTF-8 writer, every send path writes raw bytes from String.getBytes().
            if (MainController.isUtf8Supported()) {
                this.writer = new OutputStreamWriter(this.outputStream, "UTF-8");
            }

            this.server = template.jid;
            // The header goes out before the reader thread starts, so the first incoming data
            // answers this stream.
            sendStreamHeader();
            new Thread(this).start();
            return;
        } catch (Throwable t) {
            // The returned exception is never used. Throwing it only lets the block end without a
            // return path, while the throwable itself goes out unchanged.
            throw rethrowUnchecked(t);
        }
    }

    public XmppConnection(String userName, String password, String email, boolean savedLogin) {
        // Every string field starts as "" so that null arguments leave empty values rather than
        // null.
        this.userName = "";
        this.initialPassword = "";
        this.server = "";
        this.jid = "";
        this.text = "";
        if (userName != null) {
            this.userName = userName;
        }
        if (password != null) {
            this.initialPassword = password;
        }
        if (email != null) {
            this.server = email;
        }
        this.closed = savedLogin;
        this.password = this.initialPassword;
        this.email = this.server;
        this.savedLogin = savedLogin;
    }

    public void run() {
        try {
            InputStreamReader streamReader = new InputStreamReader(this.inputStream);
            this.parser = new BoshSession(this);
            this.parser.parseStream(streamReader);
            // A normal end of parsing counts as an error, with a null cause, unless close() marked
            // the connection as closed first.
            if (!this.closed) {
                this.dispatcher.reportError(null);
            }
        } catch (OutOfMemoryError ex) {
            MainController.onOutOfMemory();
        } catch (Exception ex) {
            this.dispatcher.reportError(ex);
        }
    }

    public void disconnect() {
        try {
            // The closing tag is sent before the streams are closed. A broken connection fails
            // to send it and still has its streams closed; any other IOException ends quietly.
            try {
                send("</stream:stream>");
            } catch (IOException e) {
            }
            this.inputStream.close();
            if (this.writer != null) {
                this.writer.close();
            }
            this.outputStream.close();
        } catch (IOException e) {
        }
    }

    public void close() {
        this.closed = true;
        if (this.parser != null) {
            this.parser.stopReading();
        }
    }

    public String getDisplayName() {
        // An empty jid falls back to the user name.
        if (this.jid.equals("")) {
            return this.userName;
        }
        return this.jid;
    }

    public String getFullName() {
        // The space separator is only added when both parts are non-empty.
        if (this.server == null || this.server.length() == 0) {
            return this.userName;
        }
        if (this.userName == null || this.userName.length() == 0) {
            return this.server;
        }
        return new StringBuffer().append(this.userName).append(" ").append(this.server).toString();
    }

    public boolean isComplete() {
        // A count of zero received pages is never complete, even when pageCount is also 0.
        if (this.receivedPages > 0 && this.receivedPages == this.pageCount) {
            return true;
        }
        return false;
    }

    public boolean compareProgress(XmppConnection other) {
        // Ties count as true, so this returns false only when the other entry has strictly more
        // pages.
        if (other.receivedPages > this.receivedPages) {
            return false;
        }
        return true;
    }

    public void onText(String content) {
        if (this.stanza != null) {
            this.stanza.appendText(content);
        }
    }

    public void setJid(String jid) {
        if (jid != null) {
            this.jid = jid;
        }
    }

    public void setText(String displayName) {
        if (displayName != null) {
            this.text = displayName;
        }
    }

    /**
     * Page count is the ceiling of sizeBytes / pageSize, and stays 1 when either value is
     * non-positive or the size fits in one page. For example, 2500 bytes at 1000 per page gives 2
     * with a remainder of 500, so 3 pages.
     */
    public void setPageSize(int bytesPerPage) {
        this.pageSize = bytesPerPage;
        this.pageCount = 1;
        if (this.pageSize > 0 && this.sizeBytes > 0) {
            if (this.sizeBytes > this.pageSize) {
                this.pageCount = this.sizeBytes / this.pageSize;
                if (this.sizeBytes % this.pageSize > 0) {
                    this.pageCount++;
                }
            }
        }
    }

    public static XmppConnection getInstance() {
        if (instance == null) {
            instance = new XmppConnection();
        }
        return instance;
    }

    public void requestPasswordSms(String phoneNumber) {
        String encodedNumber = ChatView.encodePlus(phoneNumber);
        String smsUrl = new StringBuffer().append("http://services.messenger.example/dbrequests/retrievePasswordSMS.php?phonenumber=").append(encodedNumber).toString();
        BoshSession httpClient = new BoshSession(this, null);
        httpClient.fetchUrl(smsUrl);
    }

    public void sendStreamHeader() {
        try {
            StringBuffer header = new StringBuffer();
            header.append("<stream:stream to=\"");
            header.append(this.server);
            header.append(
"\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">"
            );
            this.outputStream.write(header.toString().getBytes());
            this.outputStream.flush();
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public XmppConnection(String target, int port, String parameters) {
        // target is stored as jid, which a connection built from this one later uses as its
        // server.
        this(target);

        try {
            StringBuffer urlBuilder = new StringBuffer();
            urlBuilder.append("socket://");
            urlBuilder.append(target);
            urlBuilder.append(":");
            urlBuilder.append(port);
            // parameters are appended with no separator, so they must carry their own leading
            // delimiter.
            urlBuilder.append(parameters);
            String endpoint = HandlerUI.resolveUrl(urlBuilder.toString());

            this.streamConnection = (StreamConnection) Connector.open(endpoint);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public XmppConnection(String userId, String displayName) {
        this.imageData = new StringBuffer();
        this.icon = null;
        this.text = null;
        this.jid = null;
        this.server = null;
        this.jid = userId;
        this.text = displayName;
    }

    public XmppConnection(int pageCount, String text, int sizeBytes, int receivedPages) {
        this.pageCount = pageCount;
        this.text = text;
        this.sizeBytes = sizeBytes;
        this.receivedPages = receivedPages;
    }

    public XmppConnection(ScrollMenu panel, String item, String[] lines, javax.microedition.lcdui.Image icon) {
        this.names = lines;
        this.icon = icon;
    }

    public XmppConnection(Account parentAccount, String contactJid, String userId) {
        this.userName = contactJid;
        this.server = userId;
    }

    public XmppConnection(RegisterForm form) {
        this.loginForm = form;
    }

    public XmppConnection(String jid) {
        this.jid = jid;
    }

    public void setJidAlias(String to) {
        this.jid = to;
    }

    public void setServer(String owner) {
        this.server = owner;
    }

    /**
     * Hashes of the avatars asked for, by jid, so an unchanged avatar is not fetched again.
     */
    private Hashtable avatarHashes;

    /**
     * An avatar notice for the jid given to setServer. An empty hash means the avatar was removed:
     * its cached image is dropped and the screen shows none. A new hash asks the server for the
     * image; it arrives as a stream offer whose id names the jid (Account.acceptFileOffer sets it
     * as the pending name again).
     */
    public void checkAvatarHash(String hash) {
        String owner = this.server;
        if (owner == null || hash == null) {
            return;
        }
        if (this.avatarHashes == null) {
            this.avatarHashes = new Hashtable();
        }
        if (hash.length() == 0) {
            this.avatarHashes.remove(owner);
            String key = (String) this.streamIds.get(owner);
            if (key != null) {
                this.transfers.remove(key);
                this.streamIds.remove(owner);
            }
            if (this.ownAvatar != null && owner.equals(this.ownAvatar.text)) {
                this.ownAvatar = null;
            }
            MainController.getInstance().showAvatar(owner, null);
            return;
        }
        // While avatars are off nothing is asked for, so no hash is kept for a later check.
        if (!MainController.getInstance().isAvatarsActive() || (hash.equals(this.avatarHashes.get(owner)) && findIcon(owner) != null)) {
            return;
        }
        this.avatarHashes.put(owner, hash);
        MainController.getInstance().requestAvatarByHash(owner, hash);
    }

    public void setIcon(javax.microedition.lcdui.Image profileImage) {
        this.icon = profileImage;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setPhotoHash(String photoHash) {
        this.photoHash = photoHash;
    }

    /**
     * What the own presence carries besides the status: the avatar hash (a String, as
     * Account.sendPresence expects), or null without one.
     */
    public Object getPresenceData() {
        return this.photoHash;
    }

    /**
     * Ends the dispatcher of a stream the session drops, so its thread does not wait forever.
     * Elements still queued are not delivered.
     */
    public void stopDispatch() {
        if (this.dispatcher != null) {
            this.dispatcher.shutdown();
        }
    }

    /**
     * Closes the socket a template opened; disconnect closes only the streams built on it.
     */
    public void closeConnection() {
        try {
            if (this.streamConnection != null) {
                this.streamConnection.close();
            }
        } catch (IOException e) {
        }
    }

    public void stopParser() {
        this.parser.stopReading();
    }

    private XmppConnection() {
        // Both tables share one initial capacity: 15 by default, 20 when rowHeight is 20 and 25
        // when it is 32. Their bound is BoundedHashtable's maxSize, 25 whatever the capacity.
        int cacheSize = 15;
        if (ChatView.rowHeight != 20) {
            if (ChatView.rowHeight == 32) {
                cacheSize = 25;
            }
        } else {
            cacheSize = 20;
        }
        this.transfers = new BoundedHashtable(cacheSize);
        this.streamIds = new BoundedHashtable(cacheSize);
    }

    public void onEndElement(String tagName) {
        // This pops the innermost element. A finished top-level stanza is queued for dispatch, and
        // a nested one is attached to its parent.
        if (this.stanza != null) {
            XmlElement parent = this.stanza.getParent();
            if (parent == null) {
                this.dispatcher.enqueue(this.stanza);
            } else {
                parent.addChild(this.stanza);
            }
            this.stanza = parent;
        }
    }

    public XmppConnection(String userName, String password, boolean savedLogin) {
        this(userName, password, null, savedLogin);
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
