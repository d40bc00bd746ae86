/*
 * Wraps a parsed presence element and reads its attributes and child texts as typed values.
 * getType turns the type attribute into numeric codes. The show, status and priority getters read
 * direct children through findChild, and getPhotoHash and getClientTokens pick out extension
 * children. Nothing is cached, so each call reads the element again.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Presence stanza, read by MainController.onPresence and built by the session. Type codes: 1
 * error, 2 available, 3 unavailable, 5 subscribe, 6 unsubscribe, 7 subscribed, 8 unsubscribed.
 */
public class Presence extends XmlElement {

	public Presence(XmlElement parent, Hashtable attributes) {
		super(parent, attributes);
	}

	/**
	 * Builds a presence with no parent and no attributes.
	 */
	public Presence() {
		super(null, null);
	}

	public String getTagName() {
		return "presence";
	}

	public String getFrom() {
		return getAttribute("from");
	}

	public String getTo() {
		return getAttribute("to");
	}

	/**
	 * A missing type is an available presence. Unknown types give -1.
	 */
	public int getType() {
		String type = getAttribute("type");
		// Comparison is case-sensitive, so "Unavailable" falls through to -1; code 4 is never
		// produced.
		if (type == null || type.equals("available")) {
			return 2;
		}
		if (type.equals("error")) {
			return 1;
		}
		if (type.equals("unavailable")) {
			return 3;
		}
		if (type.equals("subscribe")) {
			return 5;
		}
		if (type.equals("unsubscribe")) {
			return 6;
		}
		if (type.equals("subscribed")) {
			return 7;
		}
		if (type.equals("unsubscribed")) {
			return 8;
		}
		return -1;
	}

	/**
	 * The raw show text (away, chat, dnd, xa or a one-letter form), or null without a show child.
	 */
	public String getShow() {
		return getChildText("show");
	}

	public String getStatus() {
		return getChildText("status");
	}

	/**
	 * 0 when the priority is missing or not a number.
	 */
	public int getPriority() {
		String priority = getChildText("priority");
		if (priority != null) {
			try {
				// trim lets " 5 " parse as 5. A value like "high", or one outside int range,
				// throws NumberFormatException and gives 0.
				return Integer.parseInt(priority.trim());
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	/**
	 * The XEP-0153 avatar hash (x xmlns vcard-temp:x:update / photo), or null.
	 */
	public String getPhotoHash() {
		if (this.children != null) {
			for (int i = 0; i < this.children.size(); i++) {
				XmlElement child = (XmlElement) this.children.elementAt(i);
				// The first x child of this namespace that has a photo wins; an x without photo
				// does not stop the search.
				if (child.getTagName().equals("x") && "vcard-temp:x:update".equals(child.getAttribute("xmlns"))) {
					XmlElement photo = child.findChild("photo");
					if (photo != null) {
						String hash = photo.getText();
						// An empty photo element gives "", so "" marks a present but empty photo
						// and null marks no update element.
						return hash != null ? hash.trim() : "";
					}
				}
			}
		}
		return null;
	}

	/**
	 * The client and feature tokens the sender announces (Account.CLIENT_NS child), or null.
	 */
	public String getClientTokens() {
		XmlElement client = findChild("client");
		if (client != null) {
			String tokens = client.getText();
			return tokens != null ? tokens.trim() : "";
		}
		return null;
	}

	public XmlElement getChild(String tag) {
		return findChild(tag);
	}

	private String getChildText(String tag) {
		XmlElement child = findChild(tag);
		if (child == null) {
			return null;
		}
		String text = child.getText();
		// A child that is present but has no text reads as "", unlike a missing child, which gives
		// null.
		return text != null ? text : "";
	}
}
