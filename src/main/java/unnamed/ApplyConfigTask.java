package unnamed;

import java.util.TimerTask;

public class ApplyConfigTask extends TimerTask
{

    private final MainController form;


    public ApplyConfigTask(MainController mainController)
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
