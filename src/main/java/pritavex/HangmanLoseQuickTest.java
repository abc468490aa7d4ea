package pritavex;

/** One player sends three wrong letters for "qwerty" at once, without waiting, and loses. */
public class HangmanLoseQuickTest extends PritaVex {
    public void run(HangmanLog log, int port) throws HangmanFailureException {
	Player p = new Player("Player", log, port);
	p.guess("abc");
	// The opening state comes first, then one line per wrong letter, counting 3 down to 0.
	for (String line : new String[] { "------ 3", "------ 2", "------ 1", "------ 0" }) p.expect(line);
	p.expectEnd();
    }
}
