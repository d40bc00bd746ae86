/*
 * Holds one node of an XML tree: a tag name, an attribute table, accumulated text and child nodes,
 * each of the last three created only when first needed. Lookups return the first child or all
 * children with a given tag and read attribute and text values. toString rebuilds the markup
 * recursively: the open tag with its attributes, then the text, then each child in insertion
 * order, then the close tag.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlElement {
	public Hashtable attributes;
	public StringBuffer text;
	public Vector children;
	private String tagName;
	public XmlElement parent;
	public static int level=0;
	
	/**
	 * The given attribute table is stored directly; the other constructors default the tag to
	 * "unknown".
	 */
	public XmlElement(String tagName, XmlElement parent, Hashtable attributes) {
		this.parent = parent;
		this.attributes = attributes;
		this.tagName = tagName;
	}
	
	public XmlElement(XmlElement parent, Hashtable attributes) {
		this("unknown", parent, attributes);
	}
	
	public XmlElement() {
		this("unknown", null, null);
	}
	
	public byte[] toBytes()
	{
		// Encodes with the platform default charset.
		return this.toString().getBytes();
	}
	
	public static void setLevel(int lvl){
		level=lvl; 
	}

	public String getTagName() {
		return tagName;
	}
	
	public Vector getChildren( )
	{
		return this.children;
	}
	
	public XmlElement getParent( )
	{
		return this.parent;
	}
	
	public void appendText(String str) {
		if(text==null) text = new StringBuffer();
		text.append(str);
	}
	
	public void addChild(XmlElement ele) {
		if(children==null) children = new Vector();
		children.addElement(ele);
	}
	
	public void setAttribute(String key, String value) {
		// Null keys or values are ignored, since Hashtable rejects null in either position.
		if(key==null || value==null) return;
		if(attributes==null) attributes = new Hashtable();
		attributes.put(key, value);
	}
	
	public String getText() {
		if(text==null) return null;
		else
		{
			final String textStr = this.text.toString();
			// When UTF-8 is supported, the text is turned back into bytes with the default charset
			// and decoded as UTF-8. If that encoding is unavailable, the stored string is returned
			// as is.
			if(!MainController.isUtf8Supported()) return textStr;
			try{
				return new String(textStr.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				return textStr;
			}
		}
	}
	
	public String getAttribute(String key) {
		if(attributes==null || attributes.isEmpty()) return null;
		Object obj = attributes.get(key);
		if(obj==null) return null;
		else
		{
			final String value = (String)obj;
			if(!MainController.isUtf8Supported()) return value;
			try{
				return new String(value.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				return value;
			}
		}
	}
		
	/**
	 * Returns the first child whose tag matches, or null when there is none.
	 */
	public XmlElement findChild(String tag) {
		if(children==null || children.size()==0) return null;
		int i=0;
		XmlElement child = null;
		for(; i<children.size(); i++)
		{
			child = (XmlElement)children.elementAt(i);
			if(child.getTagName().equals(tag)) return child;
		}
		return null;
	}
	
	public Vector findChildren(String tag) {
		// No children or no match yields null rather than an empty Vector, so callers must check
		// for null.
		if(children==null || children.size()==0) return null;
		Vector results = null;
		int i=0;
		XmlElement child = null;
		for(; i<children.size(); i++)
		{
			child = (XmlElement)children.elementAt(i);
			if(child.getTagName().equals(tag)) {
				if(results==null) results = new Vector();
				results.addElement(child);
			}
		}
		return results;
	}
	
	public String toString(){
		StringBuffer buf = new StringBuffer("<");
		buf.append(this.getTagName());
		if(this.attributes!=null) {
			// Attributes come out in Hashtable enumeration order, not in the order they were
			// added.
			Enumeration keys = this.attributes.keys();
			while(keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				String value = (String)this.attributes.get(key);
				buf.append(' ');
				buf.append(key);
				buf.append("=\"");
				buf.append(value);
				buf.append('"');
			}
		}
		buf.append('>');
		StringBuffer res = new StringBuffer(buf.toString());
		// All text is written before the first child, whatever order it arrived in.
		if(this.text!=null) res.append((Object)text);
		if(this.children!=null) {
			Enumeration e = this.children.elements();
			while(e.hasMoreElements()) 
		    	 res.append(((XmlElement)e.nextElement()).toString());	
		}
	    buf = new StringBuffer("</");
		buf.append(this.getTagName());
		buf.append('>');
		res.append(buf.toString());
		return res.toString();
	}
}
