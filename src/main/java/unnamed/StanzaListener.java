package unnamed;

public interface StanzaListener
{
    /**
     * Receives a parsed element together with an integer error code.
     */
    public void handleStanza(XmlElement element, int errorCode);
}
