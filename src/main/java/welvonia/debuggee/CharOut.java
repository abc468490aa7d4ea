package welvonia.debuggee;

/** A char returned by a call to code that is not instrumented. */
class CharOut extends Operation {
	CharOut(char value) {
		// The character is written as it is, for example "CharOut x".
		super("CharOut " + value);
	}
}
