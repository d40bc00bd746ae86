package unnamed;

/**
 * Told by a TextField2 (its inputHandler) when the user starts editing it.
 */
public interface PopupCallback {
	public void onEditStarted();
}
