package welvonia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A test VM that stops resetting its watchdog is killed after its time, with either launcher.
 * Runs in target/, where the assessment writes its policy and builds timeout2.
 */
public class LauncherTest {
	private void assertKilled(WelvoNia ca) {
		// The stand-in server waits for players forever.
		TestVM vm = new TestVM(ca, "stuck", "hangman.HangmanServer", ".", false, false, false, 1000, new String[] { "word", "3" });
		vm.waitFor();
		assertTrue(vm.getAborted());
	}

	@Test(timeout = 20000)
	public void nativeLauncherKillsStuckVM() {
		WelvoNia ca = new WelvoNia("launcher-test.txt");
		assertTrue(ca.launcherFactory instanceof NativeLauncherFactory);
		assertKilled(ca);
	}

	@Test(timeout = 20000)
	public void basicLauncherKillsStuckVM() {
		WelvoNia ca = new WelvoNia("launcher-test.txt");
		ca.launcherFactory = new BasicLauncherFactory();
		assertKilled(ca);
	}

	@Test
	public void watchdogResetKeepsVMRunning() throws InterruptedException {
		WelvoNia ca = new WelvoNia("launcher-test.txt");
		TestVM vm = new TestVM(ca, "reset", "hangman.HangmanServer", ".", false, false, false, 1000, new String[] { "word", "3" });
		for (int i = 0; i < 6; i++) {
			Thread.sleep(400);
			vm.resetWatchdog();
		}
		assertFalse(vm.getAborted());
		vm.abort();
		vm.waitFor();
	}
}
