/*
 * Stand-in submission: the student's hangman server (and referencehangman.jar). Not part of
 * test1.jar.
 */
package hangman;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import alridor.EventHandler;
import alridor.Handle;
import pridavio.AcceptHandle;
import reactor.Dispatcher;

/**
 * Hangman over TCP: java hangman.HangmanServer word guesses. Prints its port, sends each player
 * the state line after each guess, and closes every connection and exits at the game's end.
 * The game is touched only from the dispatching thread.
 */
public class HangmanServer {
	private final String word;
	private int left;
	private String guessed = "";
	private final Dispatcher dispatcher = new Dispatcher();
	private final AcceptHandle acceptHandle;
	private final List<Player> players = new ArrayList<Player>();

	public HangmanServer(String word, int guesses) throws IOException {
		this.word = word;
		left = guesses;
		acceptHandle = new AcceptHandle();
		dispatcher.addHandler(new EventHandler<Socket>() {
			public Handle<Socket> getHandle() {
				return acceptHandle;
			}

			public void handleEvent(Socket s) {
				if (s != null) {
					join(s);
				}
			}
		});
	}

	public static void main(String[] args) throws Exception {
		new HangmanServer(args[0], Integer.parseInt(args[1])).dispatcher.handleEvents();
	}

	private String state() {
		StringBuilder s = new StringBuilder();
		for (char c : word.toCharArray()) {
			s.append(guessed.indexOf(c) >= 0 ? c : '-');
		}
		return s + " " + left;
	}

	private void join(Socket s) {
		try {
			Player p = new Player(s);
			players.add(p);
			dispatcher.addHandler(p);
			p.out.println(state());
		}
		catch (IOException ioe) {
			close(s);
		}
	}

	private void guess(String line) {
		if (line.length() != 1) {
			return;
		}
		if (guessed.indexOf(line) < 0) {
			guessed += line;
			if (word.indexOf(line) < 0) {
				left--;
			}
		}
		for (Player p : players) {
			p.out.println(state());
		}
		if (left == 0 || state().indexOf('-') < 0) {
			for (Player p : players) {
				close(p.socket);
			}
			acceptHandle.close();
			System.exit(0);
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		}
		catch (IOException ioe) {
		}
	}

	/** A connected player: its handle reads its lines, and null is its end. */
	private class Player implements EventHandler<String>, Handle<String> {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		Player(Socket s) throws IOException {
			socket = s;
			in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			out = new PrintWriter(s.getOutputStream(), true);
		}

		public Handle<String> getHandle() {
			return this;
		}

		public String read() {
			try {
				return in.readLine();
			}
			catch (IOException ioe) {
				return null;
			}
		}

		public void handleEvent(String line) {
			if (line == null) {
				dispatcher.removeHandler(this);
				players.remove(this);
				close(socket);
			}
			else {
				guess(line);
			}
		}
	}
}
