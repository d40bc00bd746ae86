/*
 * Five callbacks with no arguments and no result; a sink learns only which transition happened,
 * not the screen's state.
 */
package unnamed;

/**
 * Life-cycle notices of a screen: shown, hidden, opened, closed and reset. ChatScreen implements
 * it.
 */
public interface EventSink {
	public void onShow();

	public void onHide();

	public void onOpen();

	public void onClose();

	public void onReset();
}
