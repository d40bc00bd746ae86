package unnamed;

/**
 * Callbacks for a start, status text updates and a stop.
 */
public interface StatusListener {

	public void onStart();
	
	public void onStatusText(String text);
	
	public void onStop();
}
