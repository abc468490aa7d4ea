package welvonia.debuggee;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Gives each object one lasting id; null is 0. Each string is written with its id to
 * logs/strings when it first gets one.
 */
class ReferenceTable {
	/**
	 * Keys are compared by identity, so two equal but distinct strings get two ids.
	 */
	private static final Map<Object, Long> ids = new IdentityHashMap<Object, Long>();
	private static PrintWriter strings;

	static synchronized long getId(Object o) {
		if (o == null) {
			return 0;
		}
		Long id = ids.get(o);
		if (id == null) {
			// Ids run 1, 2, 3 in order of first sight; 0 stays free for null.
			id = Long.valueOf(ids.size() + 1);
			ids.put(o, id);
			if (o instanceof String) {
				// Newlines are escaped so each string stays on one line.
				strings().println(id + " " + ((String) o).replace("\n", "\\n"));
			}
		}
		return id;
	}

	private static PrintWriter strings() {
		if (strings == null) {
			try {
				strings = new PrintWriter(new FileWriter("logs/strings"));
			}
			catch (IOException ioe) {
				throw new RuntimeException("Cannot write logs/strings.", ioe);
			}
		}
		return strings;
	}

	static synchronized void close() {
		strings().close();
	}
}
