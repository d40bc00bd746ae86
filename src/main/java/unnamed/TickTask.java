package unnamed;

import java.util.TimerTask;

/**
 * Keeps the timer alive while a chat screen has a positive total or blinking is enabled; otherwise
 * it cancels all timers.
 */
public class TickTask extends TimerTask {
	
	private final MainController app;
	private int tickCount;

	public TickTask(MainController app) {
		this.app = app;
		this.tickCount = 0;
	}
	
	public void run() {
		try {
			boolean restartTimer = false;
			if(MainController.getCurrentScreen() instanceof ChatScreen && MainController.getTotal() > 0) {
				// tickCount alternates between 0 and 1, so selection advances and onTimerTick
				// fires only on every second tick.
				if(this.tickCount == 0) {
					if(MainController.selectedIndex == -1) {//nothing selected
						this.advanceSelection(0, 0);
					} else {
						this.advanceSelection(0, MainController.selectedIndex);
					}
					if(MainController.getCurrentScreen() != null) {
						MainController.getCurrentScreen().onTimerTick();
					}
					this.tickCount++;
				} else {
					this.tickCount = 0;
				}
				restartTimer = true;
			}
			if(MainController.blinkEnabled) {
				MainController.blinkState = !MainController.blinkState;
				restartTimer = true;
			}
			if(restartTimer) {
				this.app.refresh();
			} else {
				this.app.cancelAllTimers();
			}
		} catch(OutOfMemoryError e) {
			MainController.runGarbageCollection();
		}
	}

	/**
	 * Picks the next chat index with a positive count, scanning from offset and wrapping to 0 at
	 * the end.
	 */
	private void advanceSelection(int matchIndex, int offset) {
		int total = 0;
		for(int i = 0; i < MainController.chatCounts.length; i++) {
			if(MainController.chatCounts[i] > 0) {
				//Count
				total++;
			}
		}
		// With exactly one chat counted, any selection other than 0 or -1 is reset to 0.
		if(total == 1 && (MainController.selectedIndex != 0 && MainController.selectedIndex != -1)) {
			MainController.selectedIndex = 0;
			return;
		}
		if(offset == MainController.chatCounts.length) {
			offset = 0;
		}
		while(matchIndex == 0 && offset < MainController.chatCounts.length && offset != -1) {//Check from current position
			matchIndex = MainController.chatCounts[offset];
			if(matchIndex == 0) {
				if(offset == MainController.chatCounts.length-1 && matchIndex == 0) {
					offset = 0;
				} else {
					offset++;
				}
				continue;
			}
			// selectedIndex is stored one past the matching array position.
			MainController.selectedIndex = offset +1;
			return;
		}
	}
}
