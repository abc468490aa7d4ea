package reactortest;

import welvonia.testee.ConcTestRunner;

/**
 * The interrupting queue stress test, with consumers that also take events with getAll.
 */
public class QueueStressTestWithGetAlls extends QueueStressTest {
	public static void main(String[] args) {
		runner = new ConcTestRunner(args);
		runner.start(QueueStressTestWithGetAlls.class);
	}

	/**
	 * Each take is then a get or a getAll, chosen at random.
	 */
	boolean getAlls() {
		return true;
	}
}
