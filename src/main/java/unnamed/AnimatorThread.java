/*
 * Runs a background loop that advances the owner splash screen's frame index every 250 ms and asks
 * the app to repaint. The loop ends once the app has no session or the session state is 3.
 * stopAnimation can also end it from another thread, because the running flag is volatile.
 */
package unnamed;

public class AnimatorThread extends Thread {
    private final SplashScreen owner;
    private int maxFrame;
    private volatile boolean running;

    public AnimatorThread(SplashScreen owner) {
        this.owner = owner;
        this.running = true;
        this.maxFrame = 5;
    }

    public void run() {
        while (this.running) {
            try {
                sleep(250);
                int frame;
                // With maxFrame 5 the index goes 0, 1, …, 5 and then wraps to 0, so six frames
                // cycle.
                if (SplashScreen.getFrameIndex(this.owner) < this.maxFrame) {
                    frame = SplashScreen.getFrameIndex(this.owner) + 1;
                } else {
                    frame = 0;
                }

                SplashScreen.setFrameIndex(this.owner, frame);
                // Checked again after the sleep, so a stopAnimation call made during the wait
                // skips the session check and the repaint.
                if (this.running) {
                    if (SplashScreen.getApp(this.owner).getSession() == null || SplashScreen.getApp(this.owner).getSession().getState() == 3) {
                        this.running = false;
                        return;
                    }

                    SplashScreen.getApp(this.owner).repaint();
                }
            } catch (Exception e) { }
        }

    }

    public void stopAnimation() {
        this.running = false;
    }
}
