package unnamed;

import java.util.TimerTask;

public class PollTask extends TimerTask {
    
    private final ScrollMenu panel;
    
    public PollTask(ScrollMenu panel) {
        this.panel = panel;
    }
    
    /**
     * Toggles the text on and off only while blinking and resets the total time to 500 on every run.
     * stopTimer runs at the end of every run, whatever the earlier checks found.
     */
    public void run() {
        if(ScrollMenu.isBlinking(this.panel)) {
            ScrollMenu.setTextShown(this.panel, !ScrollMenu.isTextShown(this.panel));
        }
        this.panel.setTotalTime(500);
        if(ScrollMenu.isTimed(this.panel)) {
            ScrollMenu.updateProgress(this.panel);
        }
        if(ScrollMenu.isLocked(this.panel) && !ScrollMenu.isCancelled(this.panel)) {
            MainController.getInstance().updateTimer(ScrollMenu.getElapsedTime(this.panel));
        }
        this.panel.stopTimer();
    }
}
