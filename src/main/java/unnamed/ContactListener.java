package unnamed;

/**
 * Receives roster, presence and connection changes; each array holds the affected contacts.
 */
public interface ContactListener {
    public void onPresence(Presence presence);

    public void onContactsChanged(Contact[] contacts);

    public void onContactsRemoved(Contact[] contacts);

    public void onStatusChanged(int presenceMode);

    public void onModeChanged(int mode);

    public void onConnectionChanged(boolean connected);

    public void onShowRoster();

    public void onHideRoster();
}
