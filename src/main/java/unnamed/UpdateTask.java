package unnamed;

import java.util.TimerTask;

/** 
 * Timer task that rings an incoming call (MainController.playNotification, kind 4).
 * 
 */
public class UpdateTask extends TimerTask
{

	/**The main controller*/
	private final MainController app;

	/**
	 * public constructor
	 * @param app - reference to the mainController
	 */
	public UpdateTask(MainController app)
	{
		this.app = app;
	}

	/**
	 * implements TimerTask method run() that is called any time the object is scheduled
	 */
	public void run()
	{
		// While decrementCallAlerts(app) is above zero, each tick plays the call sound and vibrates.
		// Once it is zero or less, a caller still awaited is recorded as a missed call (with the call
		// alert on), the timer stops and the awaited caller is cleared.
		if (MainController.decrementCallAlerts(app) > 0)
		{
			if (MainController.getSettings().callVolume > 0)
			{
				MainController.getUi().playPrepared(MainController.getSettings().callVolume);
			}

			if (MainController.getSettings().callVibration > 0)
			{
				app.vibrate(MainController.getSettings().callVibration);
			}
		}
		if (MainController.decrementCallAlerts(app) <= 0)
		{
			if (MainController.getSettings().getMissedCaller() != null)
			{
				app.recordMissedCall(MainController.getSettings().getMissedCaller(), MainController.getSettings().isCallAlertOn());
			}

			app.stopCallAlert();
			MainController.getSettings().setCallerAwaited(false);
		}

		// The refresh runs on every tick, whichever branch was taken.
		app.repaint();
	}
}
