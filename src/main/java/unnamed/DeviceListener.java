package unnamed;

import java.util.Vector;

/**
 * The listener of Account's device helper (phonebook, file browser, camera snapshot, recorder),
 * with one method per kind of result.
 */
public interface DeviceListener {
	public void onConnected();
	public void onDisconnected();
	public void onError(Exception e);
	public void onData(byte[] data);
	public void onEntries(XmppConnection[] entries);	
	public void onList(int mode, Vector entries);
	public void onFailure(Exception e, boolean mustClose);
	public void onChunk(byte[] data, long duration);
	public void onMessage(int mode, BoshSession entry);
}
