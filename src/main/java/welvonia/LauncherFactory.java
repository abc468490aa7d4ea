package welvonia;

/**
 * Makes the launcher that starts and watches one test VM.
 */
interface LauncherFactory {
	/**
	 * Each launcher is for one test class, with its class path, arguments and timeout.
	 */
	public Launcher getLauncher(long timeout, String classPath, String testClassName, String[] args);
}
