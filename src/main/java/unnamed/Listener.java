package unnamed;

/**
 * Callbacks for item selection, commands and actions.
 */
public interface Listener {
	void onSelect(int i);
	void onCommand(MenuCommand command);
	void onAction(int i);
}
