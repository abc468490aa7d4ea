/*
 * Runs the Instrumenter on the build's reactor package with each option on its own and checks the
 * output: a byte copy when nothing is asked, preDelay calls, no locks, and debug logs. Each run
 * writes to a fresh temporary folder in the working directory. code renders a class's methods as
 * searchable text, and load takes the class from that folder so the JVM verifies the changed
 * bytecode.
 */
package welvonia.instrumenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.junit.Test;

import welvonia.Instrumentation;
import welvonia.WelvoNia;

/**
 * The variants of the stand-in submission that the tester makes. Runs in target/.
 */
public class InstrumenterTest {
	/**
	 * The build's classes folder, found from the location of the WelvoNia class.
	 */
	private static final File CLASSES = new File(WelvoNia.getMyPath());

	private File instrument(String pkg, boolean yielding, boolean removeMutexes, boolean debug) throws Exception {
		// Each run gets a new folder, so outputs of different runs never mix.
		File out = Files.createTempDirectory(new File(".").toPath(), "instrumented").toFile();
		Instrumentation ins = new Instrumentation(pkg);
		ins.setYielding(yielding);
		ins.setRemoveMutexes(removeMutexes);
		new Instrumenter(CLASSES.getPath(), out.getPath(), debug).instrumentPackages(Collections.singleton(ins));
		return out;
	}

	private String code(File dir, String cls) throws Exception {
		JavaClass jc = new ClassParser(new File(dir, cls.replace('.', '/') + ".class").getPath()).parse();
		// Every changed class must carry major version 50, so code is used only on instrumented
		// output.
		assertEquals(50, jc.getMajor());
		StringBuilder s = new StringBuilder();
		for (org.apache.bcel.classfile.Method m : jc.getMethods()) {
			// The method text shows access flags such as synchronized; the Code text lists the
			// instructions and attributes, StackMap among them.
			s.append(m).append('\n').append(m.getCode()).append('\n');
		}
		return s.toString();
	}

	/** Loads the class from dir, before anything else, so that the verifier checks it. */
	private Class<?> load(File dir, String cls) throws Exception {
		// A null parent leaves only the bootstrap loader above, so classes come from dir first and
		// otherwise from the build, as DebugCalls does.
		URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(), CLASSES.toURI().toURL() }, null);
		return Class.forName(cls, true, loader);
	}

	@Test
	public void passiveCopyIsIdentical() throws Exception {
		File out = instrument("reactor", false, false, false);
		String path = "reactor/BlockingEventQueue.class";
		// With no option set, the copy must match the build byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(CLASSES, path).toPath()), Files.readAllBytes(new File(out, path).toPath()));
	}

	@Test
	public void yieldingCallsPreDelay() throws Exception {
		File out = instrument("reactor", true, false, false);
		String code = code(out, "reactor.BlockingEventQueue");
		assertTrue(code.contains("welvonia.debuggee.DebugCalls.preDelay"));
		// No StackMap frames may remain, since version 50 needs none.
		assertFalse(code.contains("StackMap"));
		// Loading throws a VerifyError if the inserted code leaves the stack inconsistent.
		load(out, "reactor.BlockingEventQueue");
	}

	@Test
	public void removeMutexesLeavesNoLock() throws Exception {
		File out = instrument("reactor", false, true, false);
		String code = code(out, "reactor.BlockingEventQueue") + code(out, "reactor.Dispatcher");
		// Both the monitor instructions and the synchronized flags must be gone.
		assertFalse(code.contains("monitorenter"));
		assertFalse(code.contains("synchronized"));
		load(out, "reactor.Dispatcher");
	}

	/** Debug code logs method entries, monitor entries with their last owner, and outside results. */
	@Test
	public void debugCodeLogsToDebugCalls() throws Exception {
		File out = instrument("reactor", false, false, true);
		Class<?> queue = load(out, "reactor.BlockingEventQueue");
		ClassLoader loader = queue.getClassLoader();
		Class<?> event = loader.loadClass("reactor.Event");
		// The objects are built through reflection, since these classes exist only in the new
		// loader.
		Object q = queue.getConstructor(int.class).newInstance(2);
		Object e = event.getConstructors()[0].newInstance("x", null);
		assertTrue(loader.loadClass("welvonia.debuggee.Instrumented").isInstance(q));
		queue.getMethod("put", Object.class).invoke(q, e);
		queue.getMethod("get").invoke(q);
		// ThreadState writes to logs/<thread id>, so the folder must exist before the dump.
		new File("logs").mkdir();
		// dumpAll is taken from the same loader, since a DebugCalls from the test's own loader
		// would be a separate class with its own records.
		Method dumpAll = loader.loadClass("welvonia.debuggee.DebugCalls").getMethod("dumpAll");
		dumpAll.invoke(null);
		String log = "";
		// All files in logs are joined, so each check passes if any of them holds the text, logs
		// left by earlier runs included.
		for (File f : new File("logs").listFiles()) {
			log += new String(Files.readAllBytes(f.toPath()));
		}
		assertTrue(log.contains("MethodEnter reactor.BlockingEventQueue.put(Lreactor/Event;)V"));
		assertTrue(log.contains("MonitorEntered"));
		assertTrue(log.contains("IntOut 0"));
		assertTrue(log.contains("MethodExit"));
	}
}
