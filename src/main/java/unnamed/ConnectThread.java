/*
 * Shows dialog type 1 with the notice title and text, waits up to one second on this thread's own
 * monitor, then calls Quabedor.refreshController.
 */
package unnamed;

import com.quabedor.Quabedor;

public class ConnectThread
        extends Thread
{

    private final MainController controller;


    public ConnectThread(MainController mainController)
    {
        controller = mainController;
    }
    
    public synchronized void run() 
	 {
		 try 
		 {
			controller.showDialog(1, null, MainController.getText(Strings.NOTICE_TITLE), MainController.getText(Strings.NOTICE_TEXT), null, null);
			wait(1000);
		 } catch (InterruptedException e) {}
		 Quabedor.refreshController();
	 }
}
