package unnamed;

/**
 * Callbacks for item selection, commands and actions.
 */
public interface Listener {
	void onSelect(int i);
	void onCommand(Command2 command);
	void onAction(int i);
}
