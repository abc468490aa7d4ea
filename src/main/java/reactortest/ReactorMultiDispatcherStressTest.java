package reactortest;

import welvonia.testee.ConcTestRunner;

/**
 * ReactorStressTest with four dispatchers at once, each reading a share of the handles.
 */
public class ReactorMultiDispatcherStressTest extends ReactorStressTest {
	public static void main(String[] args) {
		runner = new ConcTestRunner(args);
		runner.start(ReactorMultiDispatcherStressTest.class);
	}

	int dispatchers() {
		// Handles and screamers are split among the dispatchers by index modulo 4.
		return 4;
	}
}
