package unnamed;

import java.util.TimerTask;

public class PollTask extends TimerTask {
    
    private final ScrollMenu task;
    
    public PollTask(ScrollMenu task) {
        this.task = task;
    }
    
    /**
     * Toggles the text on and off only while blinking and resets the total time to 500 on every run.
     * stopTimer runs at the end of every run, whatever the earlier checks found.
     */
    public void run() {
        if(ScrollMenu.isBlinking(this.task)) {
            ScrollMenu.setTextShown(this.task, !ScrollMenu.isTextShown(this.task));
        }
        this.task.setTotalTime((long) 500);
        if(ScrollMenu.isTimed(this.task)) {
            ScrollMenu.updateProgress(this.task);
        }
        if(ScrollMenu.isLocked(this.task) && !ScrollMenu.isCancelled(this.task)) {
            MainController.getInstance().updateTimer(ScrollMenu.getElapsedTime(this.task));
        }
        this.task.stopTimer();
    }
}
