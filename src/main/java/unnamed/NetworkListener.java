package unnamed;

import java.util.Vector;

/**
 * Callback interface with one method per kind of network event.
 */
public interface NetworkListener {
	public void onConnected();
	public void onDisconnected();
	public void onError(Exception e);
	public void onData(byte[] data);
	public void onEntries(XmppConnection[] connections);	
	public void onList(int command, Vector bobs);
	public void onFailure(Exception e, boolean mustClose);
	public void onChunk(byte[] data, long offset);
	public void onMessage(int command, BoshSession session);
}
