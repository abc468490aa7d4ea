package welvonia;

/**
 * An error after which the assessment cannot go on: it is logged and the assessment is aborted.
 */
public class FatalAssessException extends RuntimeException {
	public FatalAssessException(WelvoNia ca, String message, Throwable cause) {
		super(message, cause);
		// Logging and abort happen at construction, even if the exception is never thrown.
		ca.log.output("SYSTEM", message + " " + cause);
		ca.abort();
	}
}
