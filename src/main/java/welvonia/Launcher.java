/*
 * Declares the operations the test harness uses to run and police a test process.
 */
package welvonia;

import java.io.IOException;

interface Launcher {
	public Process start() throws IOException;
	public void resetWatchdog();
	public boolean getAborted();
	public void abort();
}
