/*
 * Plays a second XMPP user for the tests over a plain socket to the local server. The constructor
 * starts a daemon reader thread, and only then opens the stream, registers and logs in. The reader
 * parses the stream with StAX into Node trees and queues each finished stanza, meaning each direct
 * child of the stream root. request tags an iq with a fresh id and await takes stanzas off the
 * queue until one matches. Stanzas await skips go back on the queue for later calls.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * A second user for the tests: a plain XMPP client over the local server's socket, which
 * registers, logs in with jabber:iq:auth, sends raw stanzas and queues what it receives.
 */
final class XmppPeer {

	/** One received element: name, attributes, text and children. */
	static final class Node {
		final String name;
		final Map<String, String> attributes = new HashMap<String, String>();
		final List<Node> children = new ArrayList<Node>();
		final StringBuilder text = new StringBuilder();

		Node(String name) {
			this.name = name;
		}

		String attr(String key) {
			return attributes.get(key);
		}

		/**
		 * Returns the first child with this local name, or null when there is none.
		 */
		Node child(String childName) {
			for (Node n : children) {
				if (n.name.equals(childName)) {
					return n;
				}
			}
			return null;
		}

		String childText(String childName) {
			Node n = child(childName);
			return n == null ? null : n.text.toString();
		}
	}

	interface Match {
		boolean matches(Node stanza);
	}

	final String user;
	final String jid;
	private final Socket socket;
	private final OutputStream out;
	/**
	 * Filled by the reader thread and drained by await on the test's thread.
	 */
	private final LinkedBlockingQueue<Node> received = new LinkedBlockingQueue<Node>();
	private int ids;

	/** Connects, registers the user (a taken name is fine) and logs in with a fixed resource. */
	XmppPeer(String user, String password) throws Exception {
		this.user = user;
		this.jid = user + "@localhost";
		socket = new Socket("127.0.0.1", 5222);
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		// The reader starts before anything is sent, so no reply can arrive unread.
		Thread reader = new Thread(new Runnable() {
			public void run() {
				read(in);
			}
		});
		// As a daemon, an unclosed peer's reader does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		send("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
		// The registration reply is awaited but not checked.
		request("<iq type='set' id='%s'><query xmlns='jabber:iq:register'><username>" + user + "</username><password>"
				+ password + "</password></query></iq>");
		Node auth = request("<iq type='set' id='%s'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>"
				+ password + "</password><resource>peer</resource></query></iq>");
		// Login must answer type='result'; any other reply ends the constructor with an exception.
		if (!"result".equals(auth.attr("type"))) {
			throw new IllegalStateException("login failed for " + user);
		}
	}

	void send(String xml) throws Exception {
		// Locking on the stream keeps two sends from interleaving their bytes.
		synchronized (out) {
			out.write(xml.getBytes("UTF-8"));
			out.flush();
		}
	}

	/** Sends an iq whose id goes where the text has %s, and waits for its reply. */
	Node request(String iq) throws Exception {
		// The ids run peer1, peer2, and so on, per peer.
		final String id = "peer" + (++ids);
		send(iq.replace("%s", id));
		return await(new Match() {
			public boolean matches(Node stanza) {
				return id.equals(stanza.attr("id"));
			}
		}, 10000);
	}

	/** The first received stanza that matches, waiting up to the time; fails when none comes. */
	Node await(Match match, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		List<Node> skipped = new ArrayList<Node>();
		try {
			while (true) {
				long left = end - System.currentTimeMillis();
				// Once the deadline has passed, no poll is made and the AssertionError below
				// follows.
				Node n = left > 0 ? received.poll(left, TimeUnit.MILLISECONDS) : null;
				if (n == null) {
					throw new AssertionError(user + " received no matching stanza in " + millis + " ms; skipped " + skipped.size());
				}
				if (match.matches(n)) {
					return n;
				}
				skipped.add(n);
			}
		} finally {
			// Skipped stanzas go back at the end of the queue, behind any that arrived meanwhile,
			// so later awaits can still find them.
			received.addAll(skipped);
		}
	}

	void close() {
		try {
			send("</stream:stream>");
			socket.close();
		} catch (Exception e) {
		}
	}

	private void read(InputStream in) {
		try {
			XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
			// The stack of open elements; index 0 is the stream root.
			List<Node> open = new ArrayList<Node>();
			while (r.hasNext()) {
				int event = r.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					Node n = new Node(r.getLocalName());
					for (int i = 0; i < r.getAttributeCount(); i++) {
						n.attributes.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
					}
					// A non-empty namespace is kept as an xmlns attribute.
					if (!r.getNamespaceURI().isEmpty()) {
						n.attributes.put("xmlns", r.getNamespaceURI());
					}
					// Elements below the stream root's children are attached to their parent; the
					// root itself gathers no children.
					if (open.size() > 1) {
						open.get(open.size() - 1).children.add(n);
					}
					open.add(n);
				} else if (event == XMLStreamConstants.CHARACTERS && !open.isEmpty()) {
					open.get(open.size() - 1).text.append(r.getText());
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					Node n = open.remove(open.size() - 1);
					// Only when the stack is back to the root is the closed element a whole
					// stanza, so it is queued.
					if (open.size() == 1) {
						received.add(n);
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
