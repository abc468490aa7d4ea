package pritavex;

/** One player mixes right and wrong guesses on "qwerty" with 3 wrong guesses allowed, and loses. */
public class HangmanLoseTest extends PritaVex {
    public void run(HangmanLog log, int port) throws HangmanFailureException {
	// A letter guessed before costs nothing.
	String[] steps = { "q", "q----- 3", "a", "q----- 2", "w", "qw---- 2", "a", "qw---- 2",
			   "b", "qw---- 1", "y", "qw---y 1", "c", "qw---y 0" };
	Player p = new Player("Player", log, port);
	p.expect("------ 3");
	// steps alternates each guess with the state line it must bring. Wrong guesses count down from
	// 3 to 0.
	for (int i = 0; i < steps.length; i += 2) {
	    p.guess(steps[i]);
	    p.expect(steps[i + 1]);
	}
	p.expectEnd();
    }
}
