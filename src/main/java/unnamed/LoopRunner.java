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
				long mm = System.currentTimeMillis();
				AnimatedLabel.increaseFrame(label);
				AnimatedLabel.wrapFrame(label, AnimatedLabel.getFrames(label).length);
				AnimatedLabel.repaintLabel(label);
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
