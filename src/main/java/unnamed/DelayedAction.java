package unnamed;

/**
 * Runs one AlertPanel action after delay ms. Interruptions cut sleeps short, and other action
 * values only sleep.
 */
public class DelayedAction implements Runnable {
    private final AlertPanel target;
    private int action;
    private int delay;

    private void sleepFor(long duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) { }
    }


    public DelayedAction(AlertPanel target, int action, int delay) {
        this.target = target;
        this.action = action;
        this.delay = delay;
    }

    public synchronized void run() {
        this.sleepFor((long) this.delay);

        try {
            switch (this.action) {
                case 1:
                    // Scrolls up by 1 every 80 ms for as long as the panel reports loading.
                    while (AlertPanel.isLoading(this.target)) {
                        this.sleepFor(80L);
                        AlertPanel.subtractAutoScrollOffset(this.target, 1);
                        AlertPanel.repaintPanel(this.target);
                    }

                    return;
                case 2:
                    if (AlertPanel.isRepaintNeeded(this.target)) {
                        AlertPanel.selectNext(this.target);
                        AlertPanel.updateSelectionAt(this.target, true, AlertPanel.getSelectedIndex(this.target));
                        AlertPanel.setScrollOffset(this.target, 0);
                        AlertPanel.setAutoScrollOffset(this.target, 0);
                        AlertPanel.setSelectedY(this.target, -1);
                        AlertPanel.setScrolling(this.target, false);
                    }

                    return;
            }
        } catch (OutOfMemoryError e) {
            MainController.onOutOfMemory();
        }
    }
}
