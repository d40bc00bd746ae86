/*
 * Checks that stored data outlives a restart of the MIDlet. The JUnit test runs this class's main
 * twice as separate JVMs that share a fresh temporary user.home. The first run, in the "save"
 * phase, writes a login, a template, settings and an inbox record. The second run, in the "check"
 * phase, starts the app and asserts that all of them come back. Each child reports only through
 * the last line it prints.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Issue 7: what the MIDlet saved is there after a restart, with MicroEmulator's file record store.
 * Each run of the MIDlet is a JVM of its own (this class's main) sharing one user.home.
 */
public class RestartTest {

	@Test
	public void savedLoginSettingsTemplatesAndInboxSurviveARestart() throws Exception {
		File home = java.nio.file.Files.createTempDirectory("rms").toFile();
		// The clock modulo 100000 keeps the name short but different between runs; a millisecond
		// count ending in 12345 gives "trs12345".
		String user = "trs" + System.currentTimeMillis() % 100000;
		assertEquals("saved", run(home, "save", user));
		assertEquals("restored", run(home, "check", user));
	}

	/** The last line the MIDlet's JVM printed. */
	private static String run(File home, String phase, String user) throws Exception {
		String resources = new File("src/main/resources").getAbsolutePath();
		// The child gets headless AWT, the shared home, the "file" record store property and the
		// resources on the boot path and in java.base. It also gets this test's class path so it
		// can run main. Stderr is merged into stdout, so a stack line can end up as the last line.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-Dquabedor.rms=file", "-Xbootclasspath/a:" + resources, "--patch-module",
				"java.base=" + resources, "-cp", System.getProperty("java.class.path"), RestartTest.class.getName(), phase, user)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
		String last = null;
		// Output is drained fully before waitFor, so the child never blocks on a full pipe.
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			last = line;
		}
		child.waitFor();
		return last;
	}

	public static void main(String[] args) {
		try {
			String user = args[1];
			if (args[0].equals("save")) {
				Emulator.signIn(user, "secret1");
				BoshSession.saveTemplate(new Account("", "kept template"));
				MainController settings = BoshSession.loadSettings();
				settings.maxRecipients = 23;
				BoshSession.saveSettings(settings);
				BoshSession.storeRecord(1, new BoshSession(0, "zed@localhost", "Zed", null, false), "kept message");
				System.out.println("saved");
			} else {
				final MainController app = Emulator.start();
				Emulator.waitFor(new Emulator.Condition() {
					public boolean holds() {
						return MainController.isLoggedIn(); // the saved login logs in by itself
					}
				}, 30000);
				assertEquals(user, app.getAccount().userName);
				assertEquals("kept template", ((Account) BoshSession.loadTemplates().elementAt(0)).label);
				assertEquals(23, BoshSession.loadSettings().maxRecipients);
				BoshSession record = (BoshSession) BoshSession.loadRecords(1, false).elementAt(0);
				assertEquals("Zed", record.gender);
				assertEquals("kept message", BoshSession.getRecordText(1, record.kind));
				assertEquals(1, BoshSession.getUnreadCount(1));
				System.out.println("restored");
			}
		} catch (Throwable e) {
			// Printing the Throwable rather than rethrowing makes it the last line, so the
			// parent's assertEquals shows the failure text.
			System.out.println(e);
		}
		System.exit(0);
	}
}
