/*
 * Checked exception carrying a failure message supplied by its thrower.
 */
package pritavex;

public class HangmanFailureException extends Exception {
    public HangmanFailureException(String excuse) {
        super(excuse);
    }
}
