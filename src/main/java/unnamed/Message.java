/*
 * Builds and reads "message" stanzas on top of XmlElement. The constructors set the to attribute,
 * an optional body child and, in the multi-address form, an addresses child; the setters add a
 * chat-state child or a type attribute. The getters scan the children to map chat states and the
 * type attribute to integer codes and to read the body, the delay stamp, the error code and the
 * attributes of the first x child. Chat-state codes 11 to 15 and type codes 1 to 5 mean the same
 * in setters and getters; getMessageType can also return 6, which setMessageType does not write.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class Message extends XmlElement
{
    public String getTagName()
    {
        return "message";
    }
    
    /**
     * Checks in the order active, composing, paused, inactive, gone and returns the first found
     * (11 to 15), or -1 when none is present. Example: a message with both composing and paused
     * gives 12.
     */
    public int getChatStateCode()
    {
        if(findChild("active") != null)
        {
            return 11;
        }
        else if(findChild("composing") != null)
        {
            return 12;
        }
        else if(findChild("paused") != null)
        {
            return 13;
        }
        else if(findChild("inactive") != null)
        {
            return 14;
        }
        else
        {
            return findChild("gone") != null? 15:-1;
        }
    }
    
    /**
     * Maps the type attribute: chat 2, groupchat 3, headline 4, error 5. Without a type it is 6
     * when the first x child carries the buzz namespace string, else 1; "normal" and any unknown
     * value also give 1.
     */
    public int getMessageType()
    {
        String type = getAttribute("type");

        if(type == null)
        {
            XmlElement x = findChild("x");
            String xmlns;
            boolean isBuzz;
            if(x != null && (xmlns = x.getAttribute("xmlns")) != null && xmlns.equals("http://quabedor.com/protocol/buzz"))
            {
                isBuzz = true;
            }
            else
            {
                isBuzz = false;
            }

            if(isBuzz)
            {
                return 6;
            }
        }
        else if(!type.equals("normal"))
        {
            if(type.equals("chat"))
            {
                return 2;
            }

            if(type.equals("groupchat"))
            {
                return 3;
            }

            if(type.equals("headline"))
            {
                return 4;
            }

            if(type.equals("error"))
            {
                return 5;
            }
        }

        return 1;
    }
    
    /**
     * Reads the code attribute of the first error child, parsed as a decimal integer, only when
     * the message type is error (5); otherwise, or with no error child, it returns 0.
     */
    public int getErrorCode()
    {
        XmlElement error = null;
        if(getMessageType() == 5)
        {
            Vector children = getChildren();
            
            if(children != null)
            {
                int size = children.size();
                for(int i = 0; i < size; ++i)
                {
                    XmlElement child = (XmlElement)children.elementAt(i);
                    if(child.getTagName().equals("error"))
                    {
                        error = child;
                        break;
                    }
                }
            }
        }

        if(error != null)
        {
            String code = error.getAttribute("code");
            return Integer.parseInt(code);
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * Returns the stamp attribute, unchanged, of the first x child in the jabber:x:delay
     * namespace, or null when there is none.
     */
    public String getDelayStamp()
    {
        Vector children = getChildren();
        if(children != null)
        {
            int size = children.size();
            for(int i = 0; i < size; ++i)
            {
                XmlElement child = (XmlElement)children.elementAt(i);
                if(child.getTagName().equals("x"))
                {
                    String xmlns = child.getAttribute("xmlns");
                    if(xmlns != null && xmlns.equals("jabber:x:delay"))
                    {
                        return child.getAttribute("stamp");
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Text of the first body child, or "" when there is none, so a missing body never gives null.
     */
    public String getBody()
    {
        if(children != null)
        {
            for(int i = 0; i < children.size(); ++i)
            {
                XmlElement child = (XmlElement)children.elementAt(i);
                if(child.getTagName().equals("body"))
                {
                    return child.getText();
                }
            }
        }
        
        return "";
    }
    
    /**
     * First direct child with that tag name, or null; later children with the same name are never
     * seen.
     */
    public XmlElement findChild(String tag)
    {
        if(children != null)
        {
            for(int i = 0; i < children.size(); ++i)
            {
                XmlElement child = (XmlElement)children.elementAt(i);
                if(child.getTagName().equals(tag))
                {
                    return child;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Puts every address into one addresses element: the first as type to, the rest as bcc.
     * Example: three JIDs give one to and two bcc entries; an empty array leaves the addresses
     * element empty.
     */
    public Message(String[] addresses, String body, String to)
    {
        setAttribute("to", to);
        XmlElement addressesElement = new XmlElement("addresses", null, null);
        addressesElement.setAttribute("xmlns", "http://jabber.org/protocol/address");
        
        for(int i = 0; i < addresses.length; ++i)
        {
            XmlElement address = new XmlElement("address", null, null);
            if(i == 0)
            {
                address.setAttribute("type", "to");
            }
            else
            {
                address.setAttribute("type", "bcc");
            }

            address.setAttribute("jid", addresses[i]);
            addressesElement.addChild(address);
        }
        
        addChild(addressesElement);
        if(body != null)
        {
            setBody(body);
        }
        
    }
    
    /**
     * Codes 11 to 15 add the matching chat-state child in the chatstates namespace; any other code
     * adds nothing. Each call adds another child, so getChatStateCode reads only the first of them
     * in its fixed order.
     */
    public void setChatState(int type)
    {
        String element = null;
        
        switch(type)
        {
            case 11:
            {
                element = "active";
                break;
            }
            case 12:
            {
                element = "composing";
                break;
            }
            case 13:
            {
                element = "paused";
                break;
            }
            case 14:
            {
                element = "inactive";
                break;
            }
            case 15:
            {
                element = "gone";
            }
        }
        
        if(element != null)
        {
            XmlElement child = new XmlElement(element, null, null);
            child.setAttribute("xmlns", "http://jabber.org/protocol/chatstates");
            addChild(child);
        }
    }
    
    /**
     * Codes 1 to 5 set the type attribute; 6 and any other code leave it untouched.
     */
    public void setMessageType(int type)
    {
        String typeStr = null;
        
        switch(type)
        {
            case 1:
            {
                typeStr = "normal";
                break;
            }
            case 2:
            {
                typeStr = "chat";
                break;
            }
            case 3:
            {
                typeStr = "groupchat";
                break;
            }
            case 4:
            {
                typeStr = "headline";
                break;
            }
            case 5:
            {
                typeStr = "error";
            }
        }
        
        if(typeStr != null)
        {
            setAttribute("type", typeStr);
        }
    }
    
    /**
     * Either argument may be null, which leaves out the to attribute or the body.
     */
    public Message(String to, String body)
    {
        if(to != null)
        {
            setAttribute("to", to);
        }
        
        if(body != null)
        {
            setBody(body);
        }
        
    }
    
    /**
     * Used when a parsed element becomes a Message; no body or address is added.
     */
    public Message(XmlElement parent, Hashtable attributes)
    {
        super(parent, attributes);
    }
    
    public Message(String to)
    {
        this(to, null);
    }
    
    /**
     * Adds a new body child on every call; getBody returns only the first one.
     */
    public void setBody(String body)
    {
        XmlElement child = new XmlElement("body", null, null);
        child.appendText(body);
        addChild(child);
    }
    
    /**
     * The id and the type of a headline notice's x child (the type tells a voicemail notice from
     * a file notice). Reads only the first x child, whatever its namespace; not the message's own
     * id and type.
     */
    public String getNoticeId()
    {
        XmlElement child = findChild("x");
        return child != null?child.getAttribute("id"):null;
    }

    public String getNoticeType()
    {
        XmlElement child = findChild("x");
        return child != null?child.getAttribute("type"):null;
    }

    public String getFrom()
    {
        return getAttribute("from");
    }
    
    /**
     * A message with neither to attribute nor body.
     */
    public Message()
    {
        this(null);
    }
}
