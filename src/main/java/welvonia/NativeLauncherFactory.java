/*
 * Starts a test JVM behind a native helper program, `timeout2` in the working directory, which is
 * given the timeout in seconds and then the full java command line. The helper's standard input is
 * then the control channel: a watchdog reset writes '.', and an abort writes 'q'. `start` must run
 * before the other three methods, because it sets the process and stream they use.
 */
package welvonia;

import java.io.IOException;
import java.io.OutputStream;

public class NativeLauncherFactory implements LauncherFactory {
	public Launcher getLauncher(final long timeout,
							final String classPath,
							final String testClassName,
							final String[] args) {
		return new Launcher() {
			public void abort() {
				try {
					stdin.write('q');
					stdin.flush();
				} catch(IOException ioe) {}
			}
			
			public boolean getAborted() {
				try {
					// `exitValue` throws while the process still runs, giving false; once it ends,
					// any nonzero exit status counts as aborted.
					return p.exitValue() != 0;
				} catch(IllegalThreadStateException ie) {
					return false;
				}
			}
			
			public void resetWatchdog() {
				try {					
					stdin.write('.');
					stdin.flush();
				} catch(IOException ioe) {}
			}
			
			private OutputStream stdin;
			private Process p;
			public Process start() throws IOException {
				// The millisecond timeout is cut to whole seconds, so 2500 becomes "2" and
				// anything under 1000 becomes "0".
				String[] standardargs =
					new String[] { "." + TestVM.fileSep + "timeout2",
								   "" + (timeout/1000),
								   "java", "-Xmx512M",
								   "-Djava.security.manager",
								   "-Djava.security.policy="
									   + TestVM.securityPolicy,
								   "-cp",
								   classPath + TestVM.pathSep
									   + TestVM.JUNIT_PATH,
								   testClassName };
				String[] argstosend = new String[standardargs.length + args.length];
				for(int i=0; i<standardargs.length; i++) {
					argstosend[i] = standardargs[i];
				}
				for(int i=0; i<args.length; i++) {
					argstosend[i+standardargs.length] = args[i];
				}
				p = Runtime.getRuntime().exec(argstosend);
				// The stream is kept so that `abort` and `resetWatchdog` can write to the running
				// process; write failures there are silently dropped.
				stdin = p.getOutputStream();
				return p;
			}
		};
	}
}
