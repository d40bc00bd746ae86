package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {

	@Test
	public void theMidletStartsOnTheRegistrationScreen() throws Exception {
		final MainController app = Emulator.start();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() instanceof RegisterForm;
			}
		}, 20000);
		assertEquals(2, ((RegisterForm) app.getCurrentScreen()).getMode());
	}
}
