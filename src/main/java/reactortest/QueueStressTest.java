package reactortest;

import welvonia.testee.ConcTestRunner;

/**
 * The queue stress test with producers and consumers interrupted while they wait: an interrupted
 * put or get must lose and duplicate nothing.
 */
public class QueueStressTest extends QueueStressTestWithoutInterrupts {
	public static void main(String[] args) {
		runner = new ConcTestRunner(args);
		runner.start(QueueStressTest.class);
	}

	/**
	 * The base test then adds a thread that interrupts random workers until all values have
	 * arrived.
	 */
	boolean interrupts() {
		return true;
	}
}
