/*
 * Reads an iq stanza's id, from and type attributes and its query child from an XML element.
 */
package unnamed;

import java.util.Hashtable;

public class IqPacket extends XmlElement {
	public IqPacket() {
	}

	public IqPacket(XmlElement parent, Hashtable attributes) {
		super(parent, attributes);
	}

	public String getId() {
		return getAttribute("id");
	}

	public String getFrom() {
		return getAttribute("from");
	}

	public XmlElement getQuery() {
		return findChild("query");
	}

	/**
	 * Maps the type attribute to a code: get gives 1, set 2, result 3 and error 4; a missing or
	 * any other value gives -1.
	 */
	public int getType() {
		String s = getAttribute("type");
		if (s != null) {
			if (s.equals("get")) {
				return 1;
			}
			if (s.equals("set")) {
				return 2;
			}
			if (s.equals("result")) {
				return 3;
			}
			if (s.equals("error")) {
				return 4;
			}
		}
		return -1;
	}

	public String getTagName() {
		return "iq";
	}
}
