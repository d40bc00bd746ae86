/*
 * Timer task that ends an alert screen's wait. It cancels the screen's timeout timer first, then
 * acts by the screen's mode and, except in mode 18, reports the timeout to the screen's listener.
 */
package unnamed;

import java.util.TimerTask;

public class RetryTask extends TimerTask {
	private final AlertScreen screen;
	
	public void run() {
		screen.timeoutTimer.cancel();
		// Mode 1 finishes the header, replaces the body with the timeout text, lays it out again
		// and clears the pending status message. It then holds for three seconds on the timer
		// thread before notifying.
		if (AlertScreen.getMode(screen) == 1) {
			if (AlertScreen.getBody(screen) != null && AlertScreen.getBody(screen).getHeader() != null) {
				AlertScreen.getBody(screen).getHeader().finish();
			}
			if (AlertScreen.getBody(screen) != null) {
				AlertScreen.getBody(screen).setItems(new String [] {MainController.getText(CustomizableText.TIMEOUT_MESSAGE)});
				AlertScreen.forRelayout(screen).onStart();
			}
			AlertScreen.getApp(screen).pendingStatusMessage = null;
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e){}
		} else if(AlertScreen.getMode(screen) == 18) {
			AlertScreen.forRebuild(screen).resetMenus();
			return;
		}
		if (AlertScreen.getListener(screen) != null){
			AlertScreen.getListener(screen).onDialogTimeout(AlertScreen.getMode(screen));
		}		
	}
	
	private RetryTask(AlertScreen screen){
		this.screen = screen;
	}

	public RetryTask(AlertScreen alertScreen, Account account) {
		this(alertScreen);
	}

}
