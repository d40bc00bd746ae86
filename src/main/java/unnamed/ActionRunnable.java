/*
 * Runs a deferred action on an ItemSelectScreen, chosen by actionId. Only action 1 is handled: it
 * saves the current selection, then shows a dialog that reports the result.
 */
package unnamed;

public class ActionRunnable implements Runnable {
    /**
     * Public and read only when run executes, so a change made after construction still takes
     * effect.
     */
    public int actionId;

    public ActionRunnable(ItemSelectScreen owner, int actionId) {
        this.owner = owner;
        this.actionId = actionId;
    }

    private final ItemSelectScreen owner;

    public void run() {
        // Any actionId other than 1 matches no case, and run then does nothing.
        switch (actionId) {
            case 1:
                // The save result is stored as the saved flag, and that flag then picks the
                // failure or success dialog.
                ItemSelectScreen.setSaved(owner, ItemSelectScreen.saveSelected(owner));
                if (!ItemSelectScreen.isSaved(owner)) {
                    ItemSelectScreen.getApp(owner).showDialog(3, null, null,
                            MainController.getText(ChatScreen.SAVE_FAILED),
                            MainController.getInstance(), null);
                } else {
                    ItemSelectScreen.getApp(owner).showDialog(3, null, null,
                            MainController.getText(ChatScreen.SAVE_SUCCEEDED),
                            owner, null);
                }
                break;
        }
    }
}
