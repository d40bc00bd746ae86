package unnamed;

/**
 * The listener of a menu or dialog list (MenuCommand): the chosen entry comes to onCommand.
 */
public interface Listener {
	void onSelect(int i);
	void onCommand(MenuCommand command);
	void onAction(int i);
}
