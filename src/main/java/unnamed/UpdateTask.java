package unnamed;

import java.util.TimerTask;

/** 
 * Timer task that updates the state of the main controller.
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
	public UpdateTask(MainController app, ConnectThread connectThread)
	{
		// Only the controller is kept; the connect thread argument is not stored.
		this(app);
	}

	/**
	 * implements TimerTask method run() that is called any time the object is scheduled
	 */
	public void run()
	{
		// While display(app) is above zero, each tick may reconnect and restart polling. Once it
		// is zero or less, any pending target is applied, the timer stops and the busy flag is
		// cleared.
		if (MainController.display(app) > 0)
		{
			if (MainController.pollState().pollCount > 0)
			{
				MainController.serverNames().reconnect();
			}

			if (MainController.pollState().retryDelay > 0)
			{
				app.startPolling(MainController.pollState().retryDelay);
			}
		}
		if (MainController.display(app) <= 0)
		{
			if (MainController.settings().getPendingTarget() != null)
			{
				app.setLoading(MainController.settings().getPendingTarget(), MainController.settings().isEnabled());
			}

			app.stopTimer();
			MainController.settings().setBusy(false);
		}

		// The refresh runs on every tick, whichever branch was taken.
		MainController.refreshAll(app);
	}

	private UpdateTask(MainController app)
	{
		this.app = app;
	}
}
