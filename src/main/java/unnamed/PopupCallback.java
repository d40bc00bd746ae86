/*
 * Callback with a single hook, run when editing of an input begins.
 */
package unnamed;

/**
 * Told by an InputField (its inputHandler) when the user starts editing it.
 */
public interface PopupCallback {
	public void onEditStarted();
}
