/*
 * Lets a subclass save on a separate thread, and static helpers give that worker the screen's app
 * and its saved flag; the right soft key leaves without saving.
 */
package unnamed;

/**
 * Base of the screens that save the values picked on them off the UI thread: onLeftSoftKey (the
 * left soft key) runs ActionRunnable action 1, which calls saveSelected and shows SAVE_SUCCEEDED
 * (its OK leaves the screen) or SAVE_FAILED. A subclass says what saving means in saveSelection.
 */
public class ItemSelectScreen extends ChatView {

	/** The outcome of the last save (true = saved), kept by ActionRunnable. */
	private boolean saved;

	public static MainController getApp(ItemSelectScreen screen) {
		return screen.app;
	}

	public static boolean isSaved(ItemSelectScreen screen) {
		return screen.saved;
	}

	public static void setSaved(ItemSelectScreen screen, boolean saved) {
		screen.saved = saved;
	}

	/**
	 * Runs the subclass's save; an exception counts as a failed save.
	 */
	public static boolean saveSelected(ItemSelectScreen screen) {
		try {
			return screen.saveSelection();
		} catch (RuntimeException e) {
			// Only RuntimeException is caught, so the worker gets false instead of an exception;
			// an Error still escapes.
			return false;
		}
	}

	/**
	 * Stores what the screen shows; true when it was saved.
	 */
	public boolean saveSelection() {
		// The default stores nothing and reports success, so a subclass that does not override it
		// always counts as saved.
		return true;
	}

	/** Saves on a worker thread (ActionRunnable action 1). */
	public void onLeftSoftKey() {
		// The key handler returns at once, and saveSelection runs on the new thread, not on the UI
		// thread.
		new Thread(new ActionRunnable(this, 1)).start();
	}

	public void onRightSoftKey() {
		app.closeScreen();
	}

	/** OK on "Your changes have been saved." closes the dialog and this screen. */
	public void onDialogOk(int type) {
		app.closeScreen();
	}
}
