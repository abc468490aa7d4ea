package welvonia;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the grade summary; each line is flushed at once, so a run that dies leaves what it graded.
 */
public class GradeWriter {
	private final Writer out;

	public GradeWriter(Writer out) {
		this.out = out;
	}

	public void write(String text) throws IOException {
		out.write(text);
		out.flush();
	}

	public void close() throws IOException {
		// Also closes the writer given to the constructor.
		out.close();
	}
}
