package welvonia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * A test VM that stops resetting its watchdog is killed after its time, with either launcher.
 * Runs in target/, where the assessment writes its policy and builds timeout2. The assessor
 * also finds its own code source when a folder name holds a space.
 */
public class LauncherTest {
	private void assertKilled(WelvoNia ca) {
		// The stand-in server waits for players forever.
		TestVM vm = new TestVM(ca, "stuck", "hangman.HangmanServer", ".", false, false, false, 1000, new String[] { "word", "3" });
		vm.waitFor();
		assertTrue(vm.getAborted());
	}

	/**
	 * The timeout fails the test if the launcher never kills the VM.
	 */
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
		// Six resets 400 ms apart span 2.4 s, longer than the 1000 passed to TestVM.
		for (int i = 0; i < 6; i++) {
			Thread.sleep(400);
			vm.resetWatchdog();
		}
		assertFalse(vm.getAborted());
		// No player joins, so the server would keep running; it is aborted before the test
		// returns.
		vm.abort();
		vm.waitFor();
	}

	@Test
	public void ownPathWithSpaceIsFound() throws Exception {
		File dir = new File("with space/welvonia");
		dir.mkdirs();
		File classes = new File(WelvoNia.getMyPath());
		Files.copy(new File(classes, "welvonia/WelvoNia.class").toPath(), new File(dir, "WelvoNia.class").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The copy is found first; the classes it uses come from the build.
		URLClassLoader loader = new URLClassLoader(new URL[] { dir.getParentFile().toURI().toURL(), classes.toURI().toURL() }, null);
		String path = (String) loader.loadClass("welvonia.WelvoNia").getMethod("getMyPath").invoke(null);
		// The message names the path that was found, should the check fail.
		assertTrue(path, new File(path, "welvonia/WelvoNia.class").isFile());
	}
}
