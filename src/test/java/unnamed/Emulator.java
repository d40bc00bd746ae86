package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet, com.quabedor.Quabedor, once per test JVM in MicroEmulator's headless
 * host, with an in-memory record store and the settings of quabedor.jad (the local server).
 */
final class Emulator {

	private static MainController controller;

	private Emulator() {
	}

	static synchronized MainController start() throws InterruptedException {
		if (controller == null) {
			System.setProperty("java.awt.headless", "true");
			Thread host = new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
							"com.quabedor.Quabedor", "--propertiesjad", "quabedor.jad" });
				}
			});
			host.setDaemon(true);
			host.start();
			waitFor(new Condition() {
				public boolean holds() {
					return MainController.getInstance() != null && MainController.getInstance().getCurrentScreen() != null;
				}
			}, 20000);
			controller = MainController.getInstance();
		}
		return controller;
	}

	interface Condition {
		boolean holds();
	}

	/** Waits until the condition holds; fails the test when it does not within the time. */
	static void waitFor(Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms");
			}
			Thread.sleep(50);
		}
	}
}
