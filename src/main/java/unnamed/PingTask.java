package unnamed;

import java.util.TimerTask;

public class PingTask extends TimerTask
{

    private final MainController form;


    public PingTask(MainController mainController)
    {
        form = mainController;
    }

	/**
	 * Forwards each timer tick to the controller.
	 */
	public void run() {
		MainController.applyConfig(form);
	}
}
