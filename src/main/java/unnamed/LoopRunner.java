package unnamed;

public class LoopRunner implements Runnable {
	private final AnimatedLabel label;
	
	public LoopRunner(AnimatedLabel animatedLabel) {
		label = animatedLabel;
	}
	
	/**
	 * Runs frames until isStopped turns true, sleeping the rest of each delay. With a delay
	 * of 100 ms and 30 ms of work it sleeps 70 ms. Running out of memory ends the loop after a
	 * collection.
	 */
	public void run() {
		try {
			while(!AnimatedLabel.isStopped(label)) {
				long start = System.currentTimeMillis();
				AnimatedLabel.increaseFrame(label);
				AnimatedLabel.wrapFrame(label, AnimatedLabel.getFrames(label).length);
				AnimatedLabel.repaintLabel(label);
				long elapsed = System.currentTimeMillis() - start;
				if (elapsed < AnimatedLabel.getDelay(label)){
					try {
						Thread.sleep(AnimatedLabel.getDelay(label) - elapsed);
					} catch (InterruptedException e) {}
				}
				Thread.yield();
			}
		} catch (OutOfMemoryError e){
			MainController.onOutOfMemory();
		}

	}
}
