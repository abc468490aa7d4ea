/*
 * Player 1 connects and reads the blank state before Player 2 connects. Then the players alternate
 * guesses, and both must read every state that results.
 */
package pritavex;

/** Two players take turns guessing "concurrency" with 10 wrong guesses allowed, and win. */
public class HangmanWinTest extends PritaVex {
    public void run(HangmanLog log, int port) throws HangmanFailureException {
	String word = "concurrency", letters = "conurey", guessed = "";
	Player[] players = { new Player("Player 1", log, port), null };
	players[0].expect(state(word, guessed, 10));
	players[1] = new Player("Player 2", log, port);
	players[1].expect(state(word, guessed, 10));
	for (int i = 0; i < letters.length(); i++) {
	    // Even indexes go to Player 1 and odd ones to Player 2, so Player 1 guesses c, n, r and y,
	    // and Player 2 guesses o, u and e.
	    players[i % 2].guess(letters.substring(i, i + 1));
	    guessed += letters.charAt(i);
	    for (Player p : players) p.expect(state(word, guessed, 10));
	}
	for (Player p : players) p.expectEnd();
    }
}
