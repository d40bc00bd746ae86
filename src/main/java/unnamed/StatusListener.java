package unnamed;

/**
 * The screen behind a type-ahead bar (MenuCommand's bar role): onStart when the first typed
 * character opens the bar, onTypedText with the whole typed text after each change, onStop when
 * the bar closes.
 */
public interface StatusListener {

	public void onStart();
	
	public void onTypedText(String text);
	
	public void onStop();
}
