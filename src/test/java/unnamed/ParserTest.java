/*
 * Round-trips stanzas through the BOSH response parser. Stanzas made with the program's builders
 * are written with toString, wrapped in an httpbind body and parsed back, and server-written
 * stanzas with single-quoted values and entities are parsed as received. parse installs a
 * collecting dispatch thread as the session's response handler, so the parsed stanzas land in a
 * list in the order they arrived. The emulator is started once before any test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 2: stanzas built with the program's builders, written out with toString and read back the
 * way a BOSH response is read (new BoshSession(session).parseStream), and Prosody's own forms.
 */
public class ParserTest {

	@BeforeClass
	public static void startTheMidlet() throws Exception {
		Emulator.start(); // MainController's settings (UTF-8 mode) are read by the element getters
	}

	/** Parses one response body as BoshSession.postRequest does; returns the delivered stanzas. */
	private static List<XmlElement> parse(String response) throws Exception {
		// Stanzas are collected in arrival order by overriding enqueue; the thread is shut down
		// before use, since only its enqueue is needed here.
		final List<XmlElement> delivered = new ArrayList<XmlElement>();
		BoshSession session = new BoshSession();
		DispatchThread collector = new DispatchThread() {
			public void enqueue(XmlElement element) {
				delivered.add(element);
			}
		};
		collector.shutdown();
		// responseHandler is private, so it is set by reflection on the first session; parseStream
		// runs on a session built from that one, and that is how the parsed stanzas reach the
		// list.
		Field handler = BoshSession.class.getDeclaredField("responseHandler");
		handler.setAccessible(true);
		handler.set(session, collector);
		new BoshSession(session).parseStream(new StringReader(response));
		return delivered;
	}

	/**
	 * Wraps stanzas in an httpbind body element with a fixed sid, as a BOSH response arrives.
	 */
	private static String body(String stanzas) {
		return "<body xmlns='http://jabber.org/protocol/httpbind' sid='s1'>" + stanzas + "</body>";
	}

	@Test
	public void builtIqAndMessageReadBackWithEscapedTextAndAttributes() throws Exception {
		// The id is made with a kind, which hasIdKind checks after the round trip.
		IqPacket iq = Account.createIq("set", "bob@localhost", Account.newId("rosterset"));
		XmlElement item = Account.addChild(Account.addChild(iq, "query", "jabber:iq:roster"), "item", null);
		// The name mixes &, double quotes and <, so the writer must escape them inside an
		// attribute and the parser must unescape them.
		Account.setAttr(item, "name", "Tom & \"Jerry\" <3");
		Account.setAttr(item, "jid", "tom@localhost");
		Account.addTextChild(item, "group", "Friends & Co");
		// The caller escapes the text before it goes into the Message, and the test expects the
		// parsed body to equal the unescaped text.
		Message message = new Message(Account.escapeXml("ann@localhost"), Account.escapeXml("a < b & c > 'd'"));
		message.setMessageType(2);

		List<XmlElement> got = parse(body(iq.toString() + message.toString()));
		assertEquals(2, got.size());
		IqPacket iqBack = (IqPacket) got.get(0);
		// getType maps the type word to a number: a built set reads back as 2 here, and a result
		// reads as 3 in the next test.
		assertEquals(2, iqBack.getType());
		assertEquals(iq.getId(), iqBack.getId());
		assertTrue(Account.hasIdKind(iqBack, "rosterset"));
		XmlElement query = iqBack.getQuery();
		assertEquals("jabber:iq:roster", query.getAttribute("xmlns"));
		XmlElement itemBack = query.findChild("item");
		assertEquals("Tom & \"Jerry\" <3", itemBack.getAttribute("name"));
		assertEquals("tom@localhost", itemBack.getAttribute("jid"));
		assertEquals("Friends & Co", itemBack.findChild("group").getText());
		Message messageBack = (Message) got.get(1);
		assertEquals(2, messageBack.getMessageType());
		assertEquals("ann@localhost", messageBack.getAttribute("to"));
		assertEquals("a < b & c > 'd'", messageBack.getBody());
	}

	@Test
	public void prosodysSingleQuotedValuesWithSpacesStayWhole() throws Exception {
		// Single quotes, spaces inside values and the &apos; and &quot; entities appear here as
		// the server writes them.
		String roster = "<iq type='result' id='roster_4' to='me@localhost/Quabedor'>"
				+ "<query xmlns='jabber:iq:roster' ver='3'>"
				+ "<item subscription='both' name='Ann Marie Example' jid='ann@localhost'><group>Work Mates</group></item>"
				+ "<item jid='bo@localhost' name='it&apos;s &quot;Bo&quot;' subscription='to'/>"
				+ "</query></iq>";
		String presence = "<presence from='ann@localhost/Home Office' to='me@localhost'>"
				+ "<show>away</show><status>Out to lunch, back at 2</status><priority>5</priority></presence>";
		List<XmlElement> got = parse(body(roster + presence));
		assertEquals(2, got.size());
		IqPacket iq = (IqPacket) got.get(0);
		assertEquals(3, iq.getType());
		assertEquals("roster_4", iq.getId());
		List<XmlElement> items = new ArrayList<XmlElement>();
		// findChildren yields plain objects, which are cast into a typed list so they can be
		// indexed.
		for (Object o : iq.getQuery().findChildren("item")) {
			items.add((XmlElement) o);
		}
		assertEquals(2, items.size());
		assertEquals("Ann Marie Example", items.get(0).getAttribute("name"));
		assertEquals("ann@localhost", items.get(0).getAttribute("jid"));
		assertEquals("both", items.get(0).getAttribute("subscription"));
		assertEquals("Work Mates", items.get(0).findChild("group").getText());
		assertEquals("it's \"Bo\"", items.get(1).getAttribute("name"));
		assertEquals("to", items.get(1).getAttribute("subscription"));
		Presence p = (Presence) got.get(1);
		assertEquals("ann@localhost/Home Office", p.getFrom());
		// A presence with no type attribute reads back as type 2; an unavailable one reads as 3 in
		// builtPresenceReadsBack.
		assertEquals(2, p.getType());
		assertEquals("away", p.getShow());
		assertEquals("Out to lunch, back at 2", p.getStatus());
		assertEquals(5, p.getPriority());
	}

	@Test
	public void offlineMessageCarriesItsDelayStampAndAChatState() throws Exception {
		// The delay stamp sits in an x element with the jabber:x:delay namespace, next to an
		// active chat-state element.
		String offline = "<message from='ann@localhost/pc' to='me@localhost' type='chat'>"
				+ "<body>sent while you were away</body>"
				+ "<active xmlns='http://jabber.org/protocol/chatstates'/>"
				+ "<x xmlns='jabber:x:delay' from='localhost' stamp='20261214T20:11:19'>Offline Storage</x></message>";
		Message m = (Message) parse(body(offline)).get(0);
		assertEquals("20261214T20:11:19", m.getDelayStamp());
		assertEquals("sent while you were away", m.getBody());
		// The active element yields chat-state code 11; a message without such a child reads -1
		// and has no delay stamp.
		assertEquals(11, m.getChatStateCode());
		Message live = (Message) parse(body("<message from='ann@localhost' type='chat'><body>now</body></message>")).get(0);
		assertNull(live.getDelayStamp());
		assertEquals(-1, live.getChatStateCode());
	}

	@Test
	public void builtPresenceReadsBack() throws Exception {
		// Attributes are set directly, and the to address carries a resource with a space, which
		// must survive the round trip.
		Presence p = new Presence();
		p.setAttribute("type", "unavailable");
		p.setAttribute("to", "room@conference.localhost/My Nick");
		Account.addTextChild(p, "status", "gone & back");
		Presence back = (Presence) parse(body(p.toString())).get(0);
		assertEquals(3, back.getType());
		assertEquals("room@conference.localhost/My Nick", back.getTo());
		assertEquals("gone & back", back.getStatus());
	}
}
