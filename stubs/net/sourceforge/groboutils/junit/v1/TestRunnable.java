/*
 * Replaces GroboUtils, which no registry serves: only what the project calls.
 */
package net.sourceforge.groboutils.junit.v1;

/**
 * A piece of a test that runs in its own thread under a MultiThreadedTestRunner.
 */
public abstract class TestRunnable {
	public abstract void runTest() throws Throwable;
}
