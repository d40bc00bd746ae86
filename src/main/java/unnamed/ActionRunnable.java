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
                // The save result is stored as the saved flag, and that flag then picks the
                // failure or success dialog.
                SaveScreen.setSaved(owner, SaveScreen.saveSelected(owner));
                if (!SaveScreen.isSaved(owner)) {
                    SaveScreen.getApp(owner).showDialog(3, null, null,
                            MainController.getText(RosterScreen.SAVE_FAILED),
                            MainController.getInstance(), null);
                } else {
                    SaveScreen.getApp(owner).showDialog(3, null, null,
                            MainController.getText(RosterScreen.SAVE_SUCCEEDED),
                            owner, null);
                }
                break;
        }
    }
}
