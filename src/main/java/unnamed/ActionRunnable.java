package unnamed;

/**
 * Runs the action given by actionId against an ItemSelectScreen. Only action 1 does anything.
 */
public class ActionRunnable implements Runnable {
    public int actionId;

    public ActionRunnable(ItemSelectScreen owner, int actionId) {
        this.owner = owner;
        this.actionId = actionId;
    }

    private final ItemSelectScreen owner;

    public void run() {
        switch (actionId) {
            case 1:
                // The save result is stored as the changed flag, and that flag then picks the
                // failure or success dialog.
                ItemSelectScreen.setChanged(owner, ItemSelectScreen.saveSelected(owner));
                if (!ItemSelectScreen.isChanged(owner)) {
                    ItemSelectScreen.getOwner(owner).showDialog(3, null, null,
                            MainController.getText(RosterScreen.SAVE_FAILED),
                            MainController.getInstance(), null);
                } else {
                    ItemSelectScreen.getHost(owner).showDialog(3, null, null,
                            MainController.getText(RosterScreen.SAVE_SUCCEEDED),
                            owner, null);
                }
                break;
        }
    }
}
