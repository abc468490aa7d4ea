package welvonia;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class BasicLauncherFactory implements LauncherFactory {
	public Launcher getLauncher(final long timeout,
			final String classPath,
			final String testClassName,
			final String[] args) {
		
		return new Launcher() {
			private Thread reaper;
			// Written by the reaper thread and read by getAborted from other threads, hence
			// volatile.
			private volatile boolean reaped;

			public void abort() {
				p.destroy();
			}
			
			public boolean getAborted() {
				return reaped;
			}
			
			public void resetWatchdog() {
				// Interrupting the reaper's wait makes it start a fresh full timeout.
				reaper.interrupt();
			}

			private Process p;
			public Process start() throws IOException {
				String[] standardargs =
					new String[] { "java", "-Xmx512M",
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
				
				if(timeout > 0) {
					// Kills the process once the timeout passes without a watchdog reset.
					reaper = new Thread() {
						public void run() {
							boolean reset;
							// Each interrupt restarts the whole wait, so the process is killed
							// only after one uninterrupted timeout period. The reaper ends once
							// the process does.
							do {				
								try {
									reset = false;
									if(p.waitFor(timeout, TimeUnit.MILLISECONDS)) return;
								} catch(InterruptedException ie) {
									reset = true;
								}
							} while(reset);
							try {
								// Set before destroy so that getAborted already reports true once
								// the kill starts.
								reaped = true;
								p.destroy();
							} catch(Exception e) {								
								e.printStackTrace();
							}
						}
					};
					reaper.start();
				}
				return p;
			}
		};
	}
}
