package pritavex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * A hangman test, played against a server over TCP. The server sends each player the state
 * line, the word with '-' for each letter not yet guessed, a space and the number of wrong
 * guesses left; a player guesses with a line of one letter.
 */
public abstract class PritaVex {
    /** How long a player waits for a line before it gives up. */
    static final int READ_TIMEOUT = 5000;

    /** Plays the test against the server listening at port.
     *
     * @param log Receives each state line read.
     * @param port TCP port of the server on this machine.
     * @throws HangmanFailureException naming what was expected and what came.
     */
    public abstract void run(HangmanLog log, int port) throws HangmanFailureException;

    /** The state line for a word after the letters guessed. */
    static String state(String word, String guessed, int left) {
	StringBuilder s = new StringBuilder();
	// Guessed letters show and the others become '-'. For example, state("qwerty", "qw", 2) gives
	// "qw---- 2".
	for (char c : word.toCharArray()) s.append(guessed.indexOf(c) >= 0 ? c : '-');
	return s + " " + left;
    }

    /** One player's connection. */
    static class Player {
	final String name;
	final HangmanLog log;
	final Socket socket;
	final BufferedReader in;
	final Writer out;

	Player(String name, HangmanLog log, int port) throws HangmanFailureException {
	    this.name = name;
	    this.log = log;
	    try {
		socket = new Socket("localhost", port);
		// A read that waits longer than READ_TIMEOUT ms throws, so a silent server fails the test
		// instead of hanging it.
		socket.setSoTimeout(READ_TIMEOUT);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// The writer buffers its output. guess flushes only after writing all its letters.
		out = new OutputStreamWriter(socket.getOutputStream());
	    }
	    catch (IOException e) {
		throw new HangmanFailureException(name + " could not connect to port " + port + ": " + e.getMessage());
	    }
	}

	/** Sends each letter as a guess, without waiting for an answer. */
	void guess(String letters) throws HangmanFailureException {
	    try {
		// All letters are written before the one flush, so several guesses reach the server
		// together, without waiting for answers.
		for (char c : letters.toCharArray()) out.write(c + "\n");
		out.flush();
	    }
	    catch (IOException e) {
		throw new HangmanFailureException(name + " could not send " + letters + ": " + e.getMessage());
	    }
	}

	/** Reads the next line, which must be the given state line. */
	void expect(String line) throws HangmanFailureException {
	    String got = read("\"" + line + "\"");
	    if (got == null) throw new HangmanFailureException(name + " expected \"" + line + "\", but the connection ended.");
	    if (!got.equals(line)) throw new HangmanFailureException(name + " expected \"" + line + "\", got \"" + got + "\".");
	    // The log gets the number left as source, then the word: "qw---- 2" logs "2" with
	    // "qw----".
	    int space = got.lastIndexOf(' ');
	    log.output(got.substring(space + 1), got.substring(0, space));
	}

	/** The server must end the connection after the game. */
	void expectEnd() throws HangmanFailureException {
	    String got = read("the end of the connection");
	    // The socket is closed whether or not the end came. A failed close is ignored.
	    try { socket.close(); } catch (IOException e) { }
	    if (got != null) throw new HangmanFailureException(name + " expected the end of the connection, got \"" + got + "\".");
	}

	private String read(String expected) throws HangmanFailureException {
	    try {
		// null means the server closed the connection. A timeout is an IOException and lands in
		// the catch.
		return in.readLine();
	    }
	    catch (IOException e) {
		throw new HangmanFailureException(name + " expected " + expected + ", but reading failed (the connection was left open?): " + e.getMessage());
	    }
	}
    }
}
