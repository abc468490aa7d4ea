/*
 * Launches one test in a separate JVM through the launcher factory held by the given `WelvoNia`,
 * and keeps the process and launcher for later calls. With the diag channel on, a loopback server
 * socket is opened first, its port is prepended to the test's arguments, and the constructor
 * blocks until the test connects back. `resetWatchdog` forwards to the launcher and, when resets
 * were expected, advances `WelvoNia`'s progress bar, which `endTest` closes. `cleanUp` waits for
 * the process to exit, then either zips the `logs` directory or deletes it.
 */
package welvonia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test VM class for JUnit tests.
 */
public class TestVM {
	private Process testVM;
	private Socket diag;
	private String description;
	private WelvoNia ca;
	private Launcher launcher;
	/**
	 * `maxProgress` is the expected number of watchdog resets; `progress` counts the resets made
	 * so far.
	 */
	private int maxProgress, progress;
	
	public static final String fileSep = System.getProperty("file.separator");
	public static final String pathSep = System.getProperty("path.separator");
	
	/**
	 * Shared by all instances and incremented once per constructed test VM.
	 */
	public static int testCount; 
	public static final String TEST_JAR = WelvoNia.getMyPath();
	public static final String JUNIT_PATH = TEST_JAR;
	public static final String securityPolicy = "studentpolicy";
	
	boolean debug = false;
	
	public void outStreamEcho() { new InputStreamEchoer(testVM.getInputStream(), description + " out", ca.log).start(); }
	public void errStreamEcho() { new InputStreamEchoer(testVM.getErrorStream(), description + " err", ca.log).start(); }


	public boolean getAborted() {
		return launcher.getAborted();
	}
	
	public void abort() {
		launcher.abort();
	}
	
	public Socket getDiagChannel() { return diag; }
	public Process getProcess() { return testVM; }

	public TestVM(WelvoNia ca, String desc, String testClassName, String classPath, boolean debugOut, boolean debugError, boolean useDiagChannel, long timeout) {
		this(ca, desc, testClassName, classPath, debugOut, debugError, useDiagChannel, timeout, new String[] { } );
	}
	
	public TestVM(WelvoNia ca, String desc, String testClassName, String classPath, boolean debugOut, boolean debugError, boolean useDiagChannel, long timeout, String[] args) {
		this(ca, desc, testClassName, classPath, debugOut, debugError, useDiagChannel, timeout, args, 0, false);
	}

	public TestVM(WelvoNia ca, String desc, String testClassName, String classPath, boolean debugOut, boolean debugError, boolean useDiagChannel, long timeout, String[] args, int expectedResets, boolean debug) {
		this.debug = debug;
		new File("logs").mkdir();
		testCount++;
		description = desc;
		ServerSocket ss = null;
		this.ca = ca;
		maxProgress = expectedResets;
		if(useDiagChannel) {
			try {
				ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
				ss.setSoTimeout(60000);
			} catch(Exception e) {
				throw new FatalAssessException(ca, "Diag channel socket fail.", e);
			}
		}
		
		try {
			if(useDiagChannel) {
				// The diag channel port is passed to the test VM as its first argument.
				String[] newargs = new String[1 + args.length];
				for(int i=0; i<args.length; i++) {
					newargs[i + 1] = args[i];
				}
				// For example, args {"a"} with port 5000 become {"5000", "a"}, so the test's own
				// arguments shift up by one.
				newargs[0] = "" + ss.getLocalPort();
				args = newargs;
			}
			launcher = ca.launcherFactory.getLauncher(timeout, classPath, testClassName, args);
			testVM = launcher.start();
		} catch(IOException ie) { throw new FatalAssessException(ca, "Could not start test VM.", ie); }
		
		if(debugOut) outStreamEcho();
		
		if(debugError) errStreamEcho();

		if(useDiagChannel) try {
			// If the test never connects within the timeout, the failure is only logged and `diag`
			// stays null.
			diag = ss.accept();
		} catch(Exception e) {
			ca.log.output("SYSTEM", "Failed to contact test VM: " + e);
		}
		
		try { ss.close(); } catch(Exception e) {}
		if(maxProgress > 0) ca.startProgressIndicator();
	}

	public void resetWatchdog() {
		launcher.resetWatchdog();
		progress++;
		if(maxProgress > 0) {
			// The long product keeps large counts from overflowing; for example, 3 resets of 8
			// expected give 300/8 = 37 percent.
			ca.indicateProgress((int)(progress*100L/maxProgress));
		}
	}

	public void endTest() {
		if(maxProgress > 0) {
			ca.endProgressIndicator();
		}
	}

	/**
	 * An interrupt ends the wait early without any error.
	 */
	public void waitFor() {
		try {
			testVM.waitFor();
		} catch(InterruptedException ie) { }
	}
	public void cleanUp() {
		try {
			testVM.waitFor();
		} catch(InterruptedException ie) { }
		if(debug) {
			try {
				//Create ZIP of all of our log data
				System.err.println("Compressing log data.");
				// The archive is written to the working directory, named after the description,
				// for example "logrun1.dmp" for "run1".
				File zip = new File("log" + description + ".dmp");
				File dir = new File("logs");
				File[] files = dir.listFiles();
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
				try {
					for(File f:files) {
						FileInputStream fis = new FileInputStream(f);
						try {
							ZipEntry ze = new ZipEntry(f.getName());
							int bytesRead;
							byte[] readBuffer = new byte[1024];
							zos.putNextEntry(ze);
							while((bytesRead = fis.read(readBuffer)) != -1) {
								zos.write(readBuffer, 0, bytesRead);
							}
						} finally {
							fis.close();
						}
						// Each file is deleted once it has been archived, so the directory is
						// empty and can be removed afterwards.
						f.delete();
					}
				} finally {
					zos.close();
				}
				dir.delete();
			} catch(IOException ioe) { System.err.println("Failing to create log ZIP:"+ioe); }
		} else {
			// The known file goes first, because a directory is removed only when it is empty.
			new File("logs/strings").delete();
			new File("logs").delete();
		}
	}
}
