/*
 * Timer task that keeps the account's connection alive. In mode 1 it sends a ping and otherwise a
 * keep-alive, then records the current time as the last activity.
 */
package unnamed;

import java.util.TimerTask;

public class KeepAliveTask extends TimerTask {
    private final Account session;

    public KeepAliveTask(Account account, RosterContact contact) {
        this(account);
    }

    private KeepAliveTask(Account session) {
        this.session = session;
    }

    public void run() {
        try {
            if (Account.getMode(this.session) == 1) {
                this.session.sendPing();
            } else {
                this.session.sendKeepAlive();
            }

            // Reached only when the send returns normally.
            Account.setLastActivity(System.currentTimeMillis());
        } catch (OutOfMemoryError e) {
            MainController.onOutOfMemory();
        }
    }
}
