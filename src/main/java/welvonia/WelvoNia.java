/*
 * Holds the assessment's shared state: the log and the launcher factory that every `TestVM` reads.
 * The constructor writes the security policy file and then picks a launcher factory by compiling a
 * bundled C source with gcc, falling back to the pure-Java launcher if that fails. Static helpers
 * locate this code's own JAR or directory and files beside it. It also draws a text progress bar
 * on standard error, and `abort` and `end` close the log and exit the JVM.
 */
package welvonia;

import welvonia.instrumenter.Instrumenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Set;

/**
 * Assessment class.  Bridges assessment-related classes.
 */
public class WelvoNia {
	public Log log;
	/**
	 * Set once by `setupLauncher` during construction.
	 */
	LauncherFactory launcherFactory;
	
	public static String getMyPath() {
		// The URL's path is percent-encoded; the URI gives the file's own name.
		return new File(URI.create(WelvoNia.getMyURL().toString())).getPath();
	}
	
	public static URL getMyURL() {
		return WelvoNia.class.getProtectionDomain().getCodeSource().getLocation();
	}
	
	/**
	 * With a directory code source the file is looked up inside it; with a JAR, next to it, so
	 * /a/b/x.jar and "y.jar" give /a/b/y.jar.
	 */
	public static String getSupplementaryJar(String name) {
		File myFile = new File(getMyPath());
		File parent = myFile.isDirectory() ? myFile : myFile.getParentFile();
		File supplementary = new File(parent,name);
		return supplementary.getPath();
	}
	
	public void unpackFile(String in, String out) throws IOException {
		// The leading slash makes the name absolute from the classpath root, such as
		// "/posix/timeout.c".
		InputStream stream = getClass().getResourceAsStream(in);
		if(stream == null) {
			throw new IOException(in + " not found in JAR.");
		}
		try {
			OutputStream outStream = new FileOutputStream(out);
			try {
				byte[] buffer = new byte[100];
				int len;
				// `read` returns -1 at end of stream; a zero-length read simply writes nothing.
				while((len = stream.read(buffer))>=0) {
					outStream.write(buffer,0,len);
				}
			} finally {
				outStream.close();
			}
		} finally {
			stream.close();
		}
	}
	
	/**
	 * Writes TestVM.securityPolicy, the policy file passed to test VMs, into the working
	 * directory. Extension dirs, this assessor's own code source and passive-run get every
	 * permission. Other code gets only the permissions in the last grant.
	 */
	private void writeSecurityPolicy() throws IOException {
		// The policy file is written under a relative name in the working directory, the same name
		// the launchers pass in -Djava.security.policy, so test VMs must start from this
		// directory.
		FileWriter sp = new FileWriter(TestVM.securityPolicy);
		
		sp.write("grant codeBase \"file:${{java.ext.dirs}}/*\" {\n");
		sp.write("permission java.security.AllPermission;\n");
		sp.write("};\n");
		sp.write("grant codeBase \"" + getMyURL() + "\" {\n");
		sp.write("permission java.security.AllPermission;");
		sp.write("};");
		sp.write("grant codeBase \"" + new File(System.getProperty("user.dir")).toURI().toURL() + "/passive-run/*\" {\n");
		sp.write("permission java.security.AllPermission;");
		sp.write("};");
		sp.write("grant {");
		sp.write("permission java.lang.RuntimePermission \"shutdownHooks\";\n");
		sp.write("permission java.util.PropertyPermission \"*\", \"read\";");
		sp.write("permission java.lang.RuntimePermission \"exitVM\";");
		sp.write("permission java.lang.RuntimePermission \"modifyThread\";");
		sp.write("permission java.lang.RuntimePermission \"stopThread\";");
		sp.write("permission java.lang.RuntimePermission \"modifyThreadGroup\";");
		sp.write("permission java.lang.RuntimePermission \"getStackTrace\";");
		// Matches the `logs` directory that `TestVM` creates in the working directory.
		sp.write("permission java.io.FilePermission \"logs/*\", \"read,write\";");
		sp.write("permission java.util.logging.LoggingPermission \"control\";");
		// Lets a test VM connect back to the diag channel socket, which `TestVM` binds to
		// 127.0.0.1.
		sp.write("permission java.net.SocketPermission \"127.0.0.1:*\", \"connect,accept\";");
		sp.write("};");
		sp.close();
	}
	
	/**
	 * Try to set up the native launcher for processes.
	 */
	private void setupLauncher() {
		try {
			log.output("SYSTEM", "Setting up native launcher.");
			unpackFile("/posix/timeout.c", "timeout.c");
			// The output name and location match the "./timeout2" command that
			// `NativeLauncherFactory` runs.
			Process p = Runtime.getRuntime().exec(new String[] { "gcc", "-std=gnu99", "-o", "timeout2", "timeout.c" });
			// Both gcc output streams are drained on their own threads so that a full pipe cannot
			// stall gcc before `waitFor` returns.
			new InputStreamEchoer(p.getInputStream(), "gcc out:", log).start();
			new InputStreamEchoer(p.getErrorStream(), "gcc err:", log).start();
			// A nonzero gcc exit, or an IOException from a missing resource or missing gcc, falls
			// back to the Java launcher; only an interrupt is fatal.
			if(p.waitFor() != 0) {
				log.output("SYSTEM", "Native launcher compile failed.");
				log.output("SYSTEM", "Using basic Java launcher.");
				launcherFactory = new BasicLauncherFactory();
			} else {
				log.output("SYSTEM", "Native launcher OK.");
				launcherFactory = new NativeLauncherFactory();
			}
		} catch(IOException ioe) {
			log.output("SYSTEM", "Failed to set up native launcher: "
				+ ioe.getMessage());
			log.output("SYSTEM", "Using basic Java launcher.");
			launcherFactory = new BasicLauncherFactory();			
		} catch(InterruptedException ie) {				
			throw new FatalAssessException(this, "Launcher setup interrupted.", ie);
		}
	}
	
	/**
	 * Create the assessment object.
	 * @param logFile filename to write logs
	 */
	public WelvoNia(String logFile) {
		this(logFile, false);
	}
	
	private boolean debug;
	/**
	 * 
	 * @param logfile filename to write logs
	 * @param debug true to tell coursework instrumenter to print extra debug stuff
	 */
	public WelvoNia(String logfile, boolean debug) {
		this.debug = debug;
		// The log must exist first, because a policy write failure and the launcher setup both
		// report through it.
		log = new Log(this, logfile);
		
		try {
			writeSecurityPolicy();
		} catch(IOException ioe) {
			log.output("SYSTEM", "Failed to write security policy to: " + TestVM.securityPolicy + " due to:" + ioe.getMessage());
			System.exit(1);
		}
		
		setupLauncher();
	}
	
	public void abort() {
		log.output("SYSTEM", "Assessment aborted!");	
		Thread.dumpStack();
		if(log != null) log.close();
		System.exit(1);
	}
	
	public void end() {
		log.output("SYSTEM", "Assessment ended normally.");
		log.waitFinished();
		log.close();
		System.exit(0);
	}

	public void instrumentUserCode(String classPath, String outputDir, Set<Instrumentation> instrumentations) {
		Instrumenter instrumenter = new Instrumenter(classPath, outputDir, debug);
		try {
			instrumenter.instrumentPackages(instrumentations);
		} catch(Exception e) {
			throw new FatalAssessException(this, "Failed to instrument class.", e);
		}
	}
	
	/**
	 * The percentage last drawn on the bar.
	 */
	private int progress;
	public void startProgressIndicator() {
		// The scale has one column per 2 percent, so a full run prints 50 dots under it.
		System.err.println("0         20        40        60        80        100");
		System.err.flush();
		// Resetting to zero lets each new test draw its bar from the start.
		progress = 0;
	}

	public void indicateProgress(int percent) {
		// A lower value throws, and an equal one returns without printing.
		if(percent < progress) {
			throw new IllegalArgumentException("Tests may not go backwards.");
		}
		if(percent == progress) {
			return;
		}
		// Dots come from halving both totals, so no rounding builds up; for example, going from 37
		// to 50 prints 25 - 18 = 7 dots.
		int moreDots = (percent/2) - (progress/2);
		for(int i=0; i<moreDots; i++) {
			System.err.print(".");
		}
		System.err.flush();
		progress = percent;
	}

	public void endProgressIndicator() {
		System.err.println("\n"); //2 for alignment.
		System.err.flush();
	}
}
