package unnamed;

import java.util.Vector;

/**
 * The listener of Account's device helper (phonebook, file browser, camera snapshot, recorder),
 * with one method per kind of result.
 */
public interface NetworkListener {
	public void onConnected();
	public void onDisconnected();
	public void onError(Exception e);
	public void onSnapshot(byte[] data);
	public void onPhonebookRead(XmppConnection[] entries);	
	public void onList(int mode, Vector entries);
	public void onFailure(Exception e, boolean mustClose);
	public void onRecorded(byte[] data, long duration);
	public void onFilePicked(int mode, BoshSession entry);
}
