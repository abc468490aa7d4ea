package welvonia.debuggee;

/** The arguments of main, as string ids. */
class Arguments extends Operation {
	Arguments(String[] args) {
		super(ids(args));
	}

	private static String ids(String[] args) {
		StringBuilder s = new StringBuilder("Arguments");
		for (String a : args) {
			// Each argument is written as its ReferenceTable id, not its text.
			s.append(' ').append(ReferenceTable.getId(a));
		}
		return s.toString();
	}
}
