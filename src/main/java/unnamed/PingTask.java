/*
 * Timer task whose every run applies the configuration to its controller through
 * MainController.applyConfig.
 */
package unnamed;

import java.util.TimerTask;

public class PingTask extends TimerTask
{

    private final MainController controller;


    public PingTask(MainController mainController)
    {
        controller = mainController;
    }

	public void run() {
		MainController.applyConfig(controller);
	}
}
