/*
 * BasicReactorTest's reactor test, with pause doing nothing between the writer's rounds.
 */
package reactortest;

import welvonia.testee.ConcTestRunner;

/**
 * BasicReactorTest without its pauses.
 */
public class SleeplessReactorTest extends BasicReactorTest {
	public static void main(String[] args) {
		runner = new ConcTestRunner(args);
		runner.start(SleeplessReactorTest.class);
	}

	void pause() {
	}
}
