package unnamed;

import java.util.TimerTask;

/** 
 * Timer task that updates the state of the main controller.
 * 
 */
public class CallAlertTask extends TimerTask
{

	/**The main controller*/
	private final MainController app;

	/**
	 * public constructor
	 * @param app - reference to the mainController
	 */
	public CallAlertTask(MainController app, ReturnNoticeThread connectThread)
	{
		// Only the controller is kept; the connect thread argument is not stored.
		this(app);
	}

	/**
	 * implements TimerTask method run() that is called any time the object is scheduled
	 */
	public void run()
	{
		// While decrementCallAlerts(app) is above zero, each tick may reconnect and vibrate. Once it
		// is zero or less, any pending target is applied, the timer stops and the busy flag is
		// cleared.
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
			if (MainController.getSettings().getPendingTarget() != null)
			{
				app.setLoading(MainController.getSettings().getPendingTarget(), MainController.getSettings().isEnabled());
			}

			app.stopCallAlert();
			MainController.getSettings().setBusy(false);
		}

		// The refresh runs on every tick, whichever branch was taken.
		app.repaint();
	}

	private CallAlertTask(MainController app)
	{
		this.app = app;
	}
}
