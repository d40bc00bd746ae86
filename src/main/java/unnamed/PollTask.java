package unnamed;

import java.util.TimerTask;

public class PollTask extends TimerTask {
    
    private final BlinkingCursor task;
    
    public PollTask(BlinkingCursor task) {
        this.task = task;
    }
    
    /**
     * Toggles the enabled flag only while visible and resets the total time to 500 on every run.
     * stopTimer runs at the end of every run, whatever the earlier checks found.
     */
    public void run() {
        if(BlinkingCursor.isVisible(this.task)) {
            BlinkingCursor.setEnabled(this.task, !BlinkingCursor.isEnabled(this.task));
        }
        BlinkingCursor.setTotalTime(this.task, (long) 500);
        if(BlinkingCursor.isFinished(this.task)) {
            BlinkingCursor.updateProgress(this.task);
        }
        if(BlinkingCursor.isLocked(this.task) && !BlinkingCursor.isCancelled(this.task)) {
            MainController.getInstance().updateTimer(BlinkingCursor.getElapsedTime(this.task));
        }
        BlinkingCursor.stopTimer(this.task);
    }
}
