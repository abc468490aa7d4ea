/*
 * Contract for receiving a remaining string and a letters string on each output call.
 */
package pritavex;

public interface HangmanLog {
    	public void output(String remaining, String letters);
}
