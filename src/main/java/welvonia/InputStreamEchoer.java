package welvonia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Copies each line of a stream into the log under one source name until the stream ends.
 */
public class InputStreamEchoer extends Thread {
	private final BufferedReader in;
	private final String source;
	private final Log log;

	public InputStreamEchoer(InputStream in, String source, Log log) {
		this.in = new BufferedReader(new InputStreamReader(in));
		this.source = source;
		this.log = log;
		// Counted here, before the thread starts, so waitFinished cannot miss a thread not yet
		// running.
		log.echoStarted();
	}

	public void run() {
		try {
			String line;
			while((line = in.readLine()) != null) {
				log.output(source, line);
			}
		} catch(IOException ioe) {
			log.output(source, "Read failed: " + ioe);
		} finally {
			// Uncounted even after a read failure, so waitFinished can still return.
			log.echoEnded();
		}
	}
}
