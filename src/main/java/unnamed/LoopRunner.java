package unnamed;

public class LoopRunner implements Runnable {
	private final AnimatedLabel label;
	
	public LoopRunner(AnimatedLabel animatedLabel) {
		label = animatedLabel;
	}
	
	/**
	 * Runs frames until isPendingStart turns true, sleeping the rest of each delay. With a delay
	 * of 100 ms and 30 ms of work it sleeps 70 ms. Running out of memory ends the loop after a
	 * collection.
	 */
	public void run() {
		try {
			while(!AnimatedLabel.isPendingStart(label)) {
				long mm = System.currentTimeMillis();
				AnimatedLabel.increaseFrame(label);
				AnimatedLabel.moveFrame(label, AnimatedLabel.getFrames(label).length);
				AnimatedLabel.init(label);
				long m2 = System.currentTimeMillis() - mm;
				if (m2 < AnimatedLabel.getDelay(label)){
					try {
						Thread.sleep(AnimatedLabel.getDelay(label) - m2);
					} catch (InterruptedException e) {}
				}
				Thread.yield();
			}
		} catch (OutOfMemoryError e){
			MainController.onOutOfMemory();
		}

	}
}
