package unnamed;

public interface StanzaListener
{
    /**
     * Receives a parsed element together with its IQ type code (IqPacket.getType: 1 get, 2 set,
     * 3 result, 4 error).
     */
    public void handleStanza(XmlElement element, int type);
}
