package unnamed;

import java.util.TimerTask;

/**
 * Ticks while the contact list (ChatScreen) is shown with unread items, or while reconnecting
 * (the blink); otherwise it asks the controller to stop the blink timer once nothing is unread
 * and no reconnect runs (stopBlinkTimerIfIdle).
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
			boolean keepTicking = false;
			if(MainController.getVisibleScreen() instanceof ChatScreen && MainController.getUnreadTotal() > 0) {
				// tickCount alternates between 0 and 1, so selection advances and onTimerTick
				// fires only on every second tick.
				if(this.tickCount == 0) {
					if(MainController.notificationSlot == -1) {//nothing selected
						this.advanceSelection(0, 0);
					} else {
						this.advanceSelection(0, MainController.notificationSlot);
					}
					if(MainController.getVisibleScreen() != null) {
						MainController.getVisibleScreen().onTimerTick();
					}
					this.tickCount++;
				} else {
					this.tickCount = 0;
				}
				keepTicking = true;
			}
			if(MainController.reconnecting) {
				MainController.blinkOn = !MainController.blinkOn;
				keepTicking = true;
			}
			if(keepTicking) {
				this.app.repaint();
			} else {
				this.app.stopBlinkTimerIfIdle();
			}
		} catch(OutOfMemoryError e) {
			MainController.onOutOfMemory();
		}
	}

	/**
	 * Picks the next unread kind (an index of MainController.counters) with a positive count,
	 * scanning from offset and wrapping to 0 at the end; its icon is the one the contact list shows.
	 */
	private void advanceSelection(int count, int offset) {
		int total = 0;
		for(int i = 0; i < MainController.counters.length; i++) {
			if(MainController.counters[i] > 0) {
				total++;
			}
		}
		// With exactly one kind counted, any selection other than 0 or -1 is reset to 0.
		if(total == 1 && (MainController.notificationSlot != 0 && MainController.notificationSlot != -1)) {
			MainController.notificationSlot = 0;
			return;
		}
		if(offset == MainController.counters.length) {
			offset = 0;
		}
		while(count == 0 && offset < MainController.counters.length && offset != -1) {//Check from current position
			count = MainController.counters[offset];
			if(count == 0) {
				if(offset == MainController.counters.length-1 && count == 0) {
					offset = 0;
				} else {
					offset++;
				}
				continue;
			}
			// notificationSlot is stored one past the matching array position.
			MainController.notificationSlot = offset +1;
			return;
		}
	}
}
