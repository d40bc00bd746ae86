/*
 * Waits delay milliseconds, then performs one action on a ScrollMenu through its static accessors.
 * Action 1 keeps scrolling while the menu reports auto-scrolling. Action 2 advances the selection
 * if an advance is still pending and resets the scroll state. Any other action value does nothing
 * after the wait. An out-of-memory error is passed to MainController.
 */
package unnamed;

public class DelayedAction implements Runnable {
    private final ScrollMenu target;
    private int action;
    private int delay;

    /**
     * An interrupt is swallowed, so an interrupted wait just ends early and the action still runs.
     */
    private void sleepFor(long duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) { }
    }


    public DelayedAction(ScrollMenu target, int action, int delay) {
        this.target = target;
        this.action = action;
        this.delay = delay;
    }

    public synchronized void run() {
        this.sleepFor(this.delay);

        try {
            switch (this.action) {
                case 1:
                    // Scrolls up by 1 every 80 ms for as long as the panel reports autoScrolling.
                    while (ScrollMenu.isAutoScrolling(this.target)) {
                        this.sleepFor(80L);
                        ScrollMenu.subtractAutoScrollOffset(this.target, 1);
                        ScrollMenu.repaintPanel(this.target);
                    }

                    return;
                case 2:
                    // The flag is read only after the delay, so if it was cleared during the wait,
                    // the selection stays put.
                    if (ScrollMenu.isAdvancePending(this.target)) {
                        ScrollMenu.selectNext(this.target);
                        ScrollMenu.updateSelectionAt(this.target, true, ScrollMenu.getSelectedIndex(this.target));
                        ScrollMenu.setScrollY(this.target, 0);
                        ScrollMenu.setAutoScrollOffset(this.target, 0);
                        ScrollMenu.setSelectedY(this.target, -1);
                        ScrollMenu.setAdvanceScheduled(this.target, false);
                    }

                    return;
            }
        } catch (OutOfMemoryError e) {
            MainController.onOutOfMemory();
        }
    }
}
