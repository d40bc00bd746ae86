/*
 * Starts the shared emulated MIDlet and checks its first screen and mode, then signs in, runs
 * startUp again and waits until the stored account has logged in without any input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: start the MIDlet; with no account it registers, with a saved login it logs in by itself. */
public class StartupTest {

	@Test
	public void theMidletStartsOnTheRegistrationScreen() throws Exception {
		Emulator.start();
		assertTrue(Emulator.firstScreen instanceof RegisterForm);
		assertEquals(2, Emulator.firstMode);
	}

	/** MainController.startUp (what startApp runs) with the stored account logs in again. */
	@Test
	public void aSavedLoginLogsInAtStartUp() throws Exception {
		final String user = "tst" + System.currentTimeMillis() % 100000;
		final MainController app = Emulator.signIn(user, "secret1");
		app.startUp();
		// Right after startUp no login is active; the wait gives the automatic login up to 20 s
		// and needs a current screen as well.
		assertFalse(MainController.isLoggedIn());
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return MainController.isLoggedIn() && app.getCurrentScreen() != null;
			}
		}, 20000);
		assertEquals(user, app.getAccount().userName);
		assertFalse(app.getCurrentScreen() instanceof RegisterForm);
	}
}
