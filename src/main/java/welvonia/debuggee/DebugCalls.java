/*
 * Static hooks record each thread's execution as Operation objects in a per-thread ThreadState,
 * created on first use and registered in a shared set. Enter hooks raise a frame count and exit or
 * exception hooks lower it; at zero the thread's state is dumped and closed. Monitor-exit and wait
 * hooks stamp Instrumented objects with the releasing thread's id and op, which post-monitor-enter
 * and post-wait hooks then record. A shutdown hook dumps and closes every registered state.
 */
package welvonia.debuggee;

import java.util.HashSet;
import java.util.Set;

public class DebugCalls {

	private static int n = 0;

	// Yields the current thread on every tenth call to perturb scheduling.
	public static void preDelay() {
		n++;
		if (n >= 10) {
			Thread.yield();
			n = 0;
		}
	}

	public static void preNoInputs() {
		add(new OperationStart());
	}

	public static void preMethodExit() {
		add(new MethodExit());
		// The count pairs with the enter hooks; zero means this thread's outermost recorded method
		// has returned.
		ThreadState ts = state.get();
		ts.frames--;
		if (ts.frames == 0) {
			ts.dump();
			ts.close();
		}
	}

	public static void preMonitorExit(Object o) {
		// Stamps the object with this thread's id and current op so the next acquirer can log who
		// released it.
		if (o instanceof Instrumented) {
			Instrumented i = (Instrumented) o;
			i.$_$setLastOwned(state.get().getOp());
			i.$_$setLastOwner(state.get().getId());
		}
		add(new OperationStart());
	}

	public static void preWait(Object o) {
		// Same stamping as monitor exit, since wait releases the monitor; no operation is added
		// here.
		if (o instanceof Instrumented) {
			Instrumented i = (Instrumented) o;
			i.$_$setLastOwned(state.get().getOp());
			i.$_$setLastOwner(state.get().getId());
		}
	}

	public static long getOp() {
		return state.get().getOp();
	}

	public static long getId() {
		return state.get().getId();
	}

	public static void postBooleanOut(boolean a) {
		add(new BooleanOut(a));
	}

	public static void postByteOut(byte a) {
		add(new ByteOut(a));
	}

	public static void postCharOut(char a) {
		add(new CharOut(a));
	}

	public static void postIntOut(int a) {
		add(new IntOut(a));
	}

	public static void postFloatOut(float a) {
		add(new FloatOut(a));
	}

	public static void postLongOut(long a) {
		add(new LongOut(a));
	}

	public static void postDoubleOut(double a) {
		add(new DoubleOut(a));
	}

	public static void postRefOut(Object a) {
		add(new RefOut(a));
	}

	public static void volatileReadRef(long thread, long op, Object a) {
		add(new VolatileRefOut(thread, op, a));
	}

	public static void volatileReadBoolean(long thread, long op, boolean a) {
		add(new VolatileBooleanOut(thread, op, a));
	}

	public static void volatileReadByte(long thread, long op, byte a) {
		add(new VolatileByteOut(thread, op, a));
	}

	public static void volatileReadChar(long thread, long op, char a) {
		add(new VolatileCharOut(thread, op, a));
	}

	public static void volatileReadDouble(long thread, long op, double a) {
		add(new VolatileDoubleOut(thread, op, a));
	}

	public static void volatileReadFloat(long thread, long op, float a) {
		add(new VolatileFloatOut(thread, op, a));
	}

	public static void volatileReadInt(long thread, long op, int a) {
		add(new VolatileIntOut(thread, op, a));
	}

	public static void volatileReadLong(long thread, long op, long a) {
		add(new VolatileLongOut(thread, op, a));
	}

	public static void postMonitorEnter(Object o) {
		// Logs the stamp left at the last release; non-Instrumented objects log a VoidOut, so each
		// call adds exactly one operation.
		if (o instanceof Instrumented) {
			Instrumented i = (Instrumented) o;
			add(new MonitorEntered(i.$_$getLastOwner(), i.$_$getLastOwned()));
		}
		else {
			add(new VoidOut());
		}
	}

	public static void postWait(Object o) {
		if (o instanceof Instrumented) {
			Instrumented i = (Instrumented) o;
			add(new WaitExited(i.$_$getLastOwner(), i.$_$getLastOwned()));
		}
		else {
			add(new VoidOut());
		}
	}

	public static void postNoValue() {
		add(new VoidOut());
	}

	static void add(Operation o) {
		state.get().add(o);
	}

	/**
	 * Holds every ThreadState created, so dumpAll reaches threads still inside recorded methods.
	 */
	private static Set<ThreadState> threads = new HashSet<ThreadState>();

	private static final ThreadLocal<ThreadState> state = new ThreadLocal<ThreadState>() {

		@Override
		protected synchronized ThreadState initialValue() {
			ThreadState ts = new ThreadState(ReferenceTable.getId(Thread.currentThread()));
			threads.add(ts);
			return ts;
		}

	};

	static {
		// Writes out recorded operations at JVM exit, including threads whose frame count never
		// reached zero.
		Runtime.getRuntime().addShutdownHook(new Thread() {

			public void run() {
				dumpAll();
			}
		});
	}

	public static void dumpAll() {
		synchronized (state) {
			for (ThreadState ts : threads) {
				ts.dump();
				ts.close();
			}
		}
		ReferenceTable.close();
	}

	public static void mainMethodEnter(String name, String[] args) {
		add(new Arguments(args));
		add(new MethodEnter(name));
		state.get().frames++;

	}

	public static void methodEnter(String name) {
		add(new MethodEnter(name));
		state.get().frames++;

	}

	/**
	 * An exception leaving a method counts as an exit, lowering the frame count and possibly
	 * dumping like preMethodExit.
	 */
	public static void methodException(Throwable t) {
		add(new MethodException(t));
		ThreadState ts = state.get();
		ts.frames--;
		if (ts.frames == 0) {
			ts.dump();
			ts.close();
		}

	}

}
