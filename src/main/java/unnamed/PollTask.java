package unnamed;

import java.util.TimerTask;

public class PollTask extends TimerTask {
    
    private final AlertPanel task;
    
    public PollTask(AlertPanel task) {
        this.task = task;
    }
    
    /**
     * Toggles the text on and off only while blinking and resets the total time to 500 on every run.
     * stopTimer runs at the end of every run, whatever the earlier checks found.
     */
    public void run() {
        if(AlertPanel.isBlinking(this.task)) {
            AlertPanel.setTextShown(this.task, !AlertPanel.isTextShown(this.task));
        }
        this.task.setTotalTime((long) 500);
        if(AlertPanel.isTimed(this.task)) {
            AlertPanel.updateProgress(this.task);
        }
        if(AlertPanel.isLocked(this.task) && !AlertPanel.isCancelled(this.task)) {
            MainController.getInstance().updateTimer(AlertPanel.getElapsedTime(this.task));
        }
        this.task.stopTimer();
    }
}
