package unnamed;

/**
 * Runs the action given by actionId against an SaveScreen. Only action 1 does anything.
 */
public class ActionRunnable implements Runnable {
    public int actionId;

    public ActionRunnable(SaveScreen owner, int actionId) {
        this.owner = owner;
        this.actionId = actionId;
    }

    private final SaveScreen owner;

    public void run() {
        switch (actionId) {
            case 1:
                // The save result is stored as the changed flag, and that flag then picks the
                // failure or success dialog.
                SaveScreen.setChanged(owner, SaveScreen.saveSelected(owner));
                if (!SaveScreen.isChanged(owner)) {
                    SaveScreen.getOwner(owner).showDialog(3, null, null,
                            MainController.getText(RosterScreen.SAVE_FAILED),
                            MainController.getInstance(), null);
                } else {
                    SaveScreen.getHost(owner).showDialog(3, null, null,
                            MainController.getText(RosterScreen.SAVE_SUCCEEDED),
                            owner, null);
                }
                break;
        }
    }
}
