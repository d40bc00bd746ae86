package unnamed;

import java.util.Hashtable;

/* A nice Interface from which every one who want to parse xml file should implement. */

public interface XmlListener {
	/* called when an xml tag have been found and finished */
	public void onStartElement(String tagName, Hashtable attributes);
	/* called when an xml element have a text */
	public void onText(String text);
	/* called when an xml tag close */
	public void onEndElement(String tagName);
}
