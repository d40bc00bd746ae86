/*
 * Callbacks for roster and presence events: incoming presence, contacts changed or removed, status
 * and mode changes, connection state, and showing or hiding the roster.
 */
package unnamed;

public interface ContactListener {
    public void onPresence(Presence presence);

    public void onContactsChanged(RosterContact[] contacts);

    public void onContactsRemoved(RosterContact[] contacts);

    public void onStatusChanged(int presenceMode);

    public void onModeChanged(int mode);

    public void onConnectionChanged(boolean connected);

    public void onShowRoster();

    public void onHideRoster();
}
