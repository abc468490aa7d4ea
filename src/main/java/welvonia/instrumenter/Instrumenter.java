/*
 * Rewrites the class files of the given packages into an output folder, or copies them byte for
 * byte when no change is asked for. instrumentPackages first scans every package for volatile
 * fields, then writes each class. instrument rebuilds one class method by method: it removes
 * locks, inserts yields and, in debug mode, hands each instruction and then the whole method to
 * DebugCode, which adds the reporting calls. The packages and volatiles sets are filled completely
 * before any class is changed, because DebugCode reads them through instrumented and volatiles.
 */
package welvonia.instrumenter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.*;

import welvonia.Instrumentation;

/**
 * Copies the classes of user packages, changed as each Instrumentation asks: with yields inserted,
 * with mutexes removed, and, in debug mode, reporting what they do to DebugCalls.
 */
public class Instrumenter {
	/**
	 * Every inserted call is a static method of this class.
	 */
	private static final String CALLS = "welvonia.debuggee.DebugCalls";
	private static final String OWNER = "$_$lastOwner", OWNED = "$_$lastOwned";
	/**
	 * classPath is the root the packages are read from and outputDir the root they are written to;
	 * debug adds reporting to every package of the run, whatever each Instrumentation asks.
	 */
	private final String classPath, outputDir;
	private final boolean debug;
	/** The packages of this run, and their volatile fields as "class.field". */
	private final Set<String> packages = new HashSet<String>(), volatiles = new HashSet<String>();

	public Instrumenter(String classPath, String outputDir, boolean debug) {
		this.classPath = classPath;
		this.outputDir = outputDir;
		this.debug = debug;
	}

	public void instrumentPackages(Set<Instrumentation> instrumentations) throws IOException {
		// First pass: all volatile fields of the run must be known before any class is changed,
		// since an access in one package may name a field declared in another.
		for (Instrumentation ins : instrumentations) {
			packages.add(ins.getPackageName());
			for (File f : classFiles(ins)) {
				for (Field field : new ClassParser(f.getPath()).parse().getFields()) {
					if (field.isVolatile()) {
						// The key is the package, the file name without .class and the field name,
						// e.g. field count in reactor/Dispatcher.class gives
						// reactor.Dispatcher.count, the same class.field form that DebugCode
						// builds from a field instruction; a nested class keeps its Outer$Inner
						// file name.
						volatiles.add(ins.getPackageName() + "." + f.getName().replace(".class", "") + "." + field.getName());
					}
				}
			}
		}
		for (Instrumentation ins : instrumentations) {
			String path = ins.getPackageName().replace('.', File.separatorChar);
			File dir = new File(outputDir, path);
			dir.mkdirs();
			for (File f : classFiles(ins)) {
				File out = new File(dir, f.getName());
				// With no change asked, the file is copied unparsed, so the output equals the
				// input; debug mode sends every package through instrument.
				if (!ins.getYielding() && !ins.getRemoveMutexes() && !debug) {
					Files.copy(f.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				else {
					// The class is parsed a second time, since the first pass kept only field
					// names.
					instrument(new ClassParser(f.getPath()).parse(), ins).dump(out);
				}
			}
		}
	}

	private File[] classFiles(Instrumentation ins) {
		// Only the package's own folder is listed, not its subpackages; a missing folder gives
		// null and so an empty array.
		File[] files = new File(classPath, ins.getPackageName().replace('.', File.separatorChar)).listFiles();
		Set<File> classes = new HashSet<File>();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".class")) {
					classes.add(f);
				}
			}
		}
		return classes.toArray(new File[0]);
	}

	/**
	 * The changed class. Its methods lose their StackMapTable frames, which BCEL does not
	 * recompute, and the class takes version 50, whose verifier needs none.
	 */
	private JavaClass instrument(JavaClass jc, Instrumentation ins) {
		// The generator, its single constant pool and the factory serve every method of this
		// class, so each new constant lands in one pool.
		ClassGen cg = new ClassGen(jc);
		ConstantPoolGen cp = cg.getConstantPool();
		InstructionFactory f = new InstructionFactory(cg);
		// Interfaces get neither the companion fields nor the Instrumented members.
		if (debug && !cg.isInterface()) {
			for (Field field : cg.getFields()) {
				if (field.isVolatile()) {
					// Each companion keeps the field's staticness, so DebugCode can reach it with
					// the same static or instance opcode as the field, and it is volatile like the
					// field.
					int access = Const.ACC_PUBLIC | Const.ACC_VOLATILE | (field.isStatic() ? Const.ACC_STATIC : 0);
					// For a volatile field x this adds x$_$thread and x$_$op, which DebugCode
					// fills on each write with the writer's thread id and operation number.
					cg.addField(new FieldGen(access, Type.LONG, field.getName() + "$_$thread", cp).getField());
					cg.addField(new FieldGen(access, Type.LONG, field.getName() + "$_$op", cp).getField());
				}
			}
		}
		for (Method m : cg.getMethods()) {
			MethodGen mg = new MethodGen(m, cg.getClassName(), cp);
			InstructionList il = mg.getInstructionList();
			if (ins.getRemoveMutexes()) {
				// With the flag cleared the JVM no longer takes the monitor on a call, and
				// DebugCode sees the method as not synchronized, so it adds no monitor report for
				// it.
				mg.isSynchronized(false);
			}
			// Abstract and native methods have no instruction list and only pass through
			// replaceMethod.
			if (il != null) {
				DebugCode dc = debug ? new DebugCode(mg, f) : null;
				// getInstructionHandles returns an array taken now, so code inserted below is
				// never visited or instrumented again.
				for (InstructionHandle ih : il.getInstructionHandles()) {
					Instruction i = ih.getInstruction();
					boolean monitor = i.getOpcode() == Const.MONITORENTER || i.getOpcode() == Const.MONITOREXIT;
					if (ins.getRemoveMutexes() && monitor) {
						// monitorenter and monitorexit each pop one object reference, so a POP in
						// their place leaves the stack as it was; continue also skips the yield
						// and the debug code for that instruction.
						ih.setInstruction(InstructionConst.POP);
						continue;
					}
					if (ins.getYielding() && (monitor || i instanceof FieldInstruction || i instanceof InvokeInstruction)) {
						// preDelay goes in first; DebugCode then inserts its code between preDelay
						// and ih, and because jumps already go to preDelay, the yield runs on
						// every path into the instruction.
						insertBefore(mg, ih, new InstructionList(call(f, "preDelay")));
					}
					if (debug) {
						dc.instrument(ih);
					}
				}
				if (debug) {
					// wrapMethod runs after every instruction is done, so its catch-all range also
					// covers the code inserted for single instructions.
					dc.wrapMethod();
				}
				mg.removeCodeAttributes();
				// The inserted DUPs, calls and new locals need more stack and locals, so both
				// maxima are computed again from the changed code.
				mg.setMaxStack();
				mg.setMaxLocals();
			}
			cg.replaceMethod(m, mg.getMethod());
		}
		if (debug && !cg.isInterface()) {
			// The Instrumented members are added after the method loop, so they get no yields or
			// reports of their own.
			addInstrumented(cg, f);
		}
		cg.setMajor(50);
		cg.setMinor(0);
		return cg.getJavaClass();
	}

	/** Adds the Instrumented interface, its two fields and its four methods. */
	private static void addInstrumented(ClassGen cg, InstructionFactory f) {
		cg.addInterface("welvonia.debuggee.Instrumented");
		// Each pair holds a getter name and its field; the setter's name is the getter's with get
		// replaced by set, e.g. $_$setLastOwner.
		String[][] members = { { "$_$getLastOwner", OWNER }, { "$_$getLastOwned", OWNED } };
		for (String[] m : members) {
			cg.addField(new FieldGen(Const.ACC_PUBLIC, Type.LONG, m[1], cg.getConstantPool()).getField());
			InstructionList il = new InstructionList();
			il.append(InstructionConst.ALOAD_0);
			il.append(f.createGetField(cg.getClassName(), m[1], Type.LONG));
			il.append(InstructionConst.LRETURN);
			addMethod(cg, Type.LONG, Type.NO_ARGS, m[0], il);
			il = new InstructionList();
			il.append(InstructionConst.ALOAD_0);
			// The long argument fills slots 1 and 2, after this in slot 0.
			il.append(new LLOAD(1));
			il.append(f.createPutField(cg.getClassName(), m[1], Type.LONG));
			il.append(InstructionConst.RETURN);
			addMethod(cg, Type.VOID, new Type[] { Type.LONG }, m[0].replace("get", "set"), il);
		}
	}

	private static void addMethod(ClassGen cg, Type ret, Type[] args, String name, InstructionList il) {
		// Public, throwing nothing and given no argument names; stack and locals sizes come from
		// the code.
		MethodGen mg = new MethodGen(Const.ACC_PUBLIC, ret, args, null, name, cg.getClassName(), il, cg.getConstantPool());
		mg.setMaxStack();
		mg.setMaxLocals();
		cg.addMethod(mg.getMethod());
	}

	private static Instruction call(InstructionFactory f, String name, Type... args) {
		// Every inserted DebugCalls call returns void, except those built by DebugCode.get, which
		// return a long.
		return f.createInvoke(CALLS, name, Type.VOID, args, Const.INVOKESTATIC);
	}

	/**
	 * Inserts code before an instruction; jumps to the instruction and handlers that start at it
	 * take the code in too.
	 */
	private static void insertBefore(MethodGen mg, InstructionHandle ih, InstructionList code) {
		InstructionHandle first = mg.getInstructionList().insert(ih, code);
		// Without this redirect, a jump to ih would skip the new code.
		mg.getInstructionList().redirectBranches(ih, first);
		for (CodeExceptionGen ce : mg.getExceptionHandlers()) {
			if (ce.getStartPC() == ih) {
				ce.setStartPC(first);
			}
			if (ce.getHandlerPC() == ih) {
				ce.setHandlerPC(first);
			}
		}
	}

	/** Whether a class belongs to a package of this run. */
	private boolean instrumented(String className) {
		// The name is a binary name: a class in the default package has no dot and maps to the
		// empty package name, and a nested class Outer$Inner shares Outer's package.
		int dot = className.lastIndexOf('.');
		return packages.contains(dot < 0 ? "" : className.substring(0, dot));
	}

	/**
	 * The debug-mode calls of one method: around its instructions, at its entry and at its exits.
	 */
	private class DebugCode {
		private final MethodGen mg;
		private final InstructionFactory f;
		private final ConstantPoolGen cp;
		/** The next free local variable, for values kept across a call. */
		private int next;

		DebugCode(MethodGen mg, InstructionFactory f) {
			this.mg = mg;
			this.f = f;
			cp = mg.getConstantPool();
			// setMaxLocals counts the slots the original code uses, parameters included, so next
			// starts at the first free slot.
			mg.setMaxLocals();
			next = mg.getMaxLocals();
		}

		private Instruction get(String name) {
			// Builds a call to DebugCalls.getId or getOp, which takes nothing and leaves a long
			// for a companion field.
			return f.createInvoke(CALLS, name, Type.LONG, Type.NO_ARGS, Const.INVOKESTATIC);
		}

		private int local(Type t) {
			// Slots are never reused: each value gets fresh ones, two for a long or double, e.g.
			// with next at 4, local(Type.LONG) returns 4 and moves next to 6.
			next += t.getSize();
			return next - t.getSize();
		}

		/** Adds the calls for one instruction. */
		void instrument(InstructionHandle ih) {
			Instruction i = ih.getInstruction();
			InstructionList il = mg.getInstructionList();
			InstructionList before = new InstructionList(), after = new InstructionList();
			if (i.getOpcode() == Const.MONITORENTER) {
				// monitorenter consumes the object, so the DUP leaves a copy for postMonitorEnter
				// after it.
				before.append(InstructionConst.DUP);
				after.append(call(f, "postMonitorEnter", Type.OBJECT));
			}
			else if (i.getOpcode() == Const.MONITOREXIT) {
				before.append(InstructionConst.DUP);
				// The exit is reported while the monitor is still held; the DUP keeps the object
				// for monitorexit.
				before.append(call(f, "preMonitorExit", Type.OBJECT));
			}
			else if (i instanceof InvokeInstruction && i.getOpcode() != Const.INVOKEDYNAMIC) {
				InvokeInstruction ii = (InvokeInstruction) i;
				Type[] args = ii.getArgumentTypes(cp);
				// The test matches any void method named wait with no, one or two arguments, which
				// takes in the three wait forms of Object.
				if (ii.getMethodName(cp).equals("wait") && ii.getReturnType(cp) == Type.VOID && args.length < 3) {
					// The arguments go to locals, so that the object waited on can be passed.
					int[] slots = new int[args.length];
					// Arguments are stored from the top of the stack down, so the last comes
					// first; e.g. wait(long) on [obj, long] with next at 4 puts the long in slots
					// 4 and 5, then obj in slot 6.
					for (int a = args.length - 1; a >= 0; a--) {
						slots[a] = local(args[a]);
						before.append(InstructionFactory.createStore(args[a], slots[a]));
					}
					int o = local(Type.OBJECT);
					before.append(new ASTORE(o));
					before.append(new ALOAD(o));
					before.append(call(f, "preWait", Type.OBJECT));
					// After preWait the object and the arguments are pushed back in their old
					// order, so wait runs on the same stack it would have had.
					before.append(new ALOAD(o));
					for (int a = 0; a < args.length; a++) {
						before.append(InstructionFactory.createLoad(args[a], slots[a]));
					}
					after.append(new ALOAD(o));
					after.append(call(f, "postWait", Type.OBJECT));
				}
				else if (!(ii.getReferenceType(cp) instanceof ObjectType) || !instrumented(((ObjectType) ii.getReferenceType(cp)).getClassName())) {
					Type t = ii.getReturnType(cp);
					before.append(call(f, "preNoInputs"));
					if (t == Type.VOID) {
						after.append(call(f, "postNoValue"));
					}
					else {
						// The result is duplicated, with DUP2 for a two-slot long or double, so
						// the report consumes the copy and the caller still gets the value.
						after.append(t.getSize() == 2 ? InstructionConst.DUP2 : InstructionConst.DUP);
						after.append(call(f, "post" + kind(t) + "Out", argument(t)));
					}
				}
			}
			else if (i instanceof FieldInstruction) {
				FieldInstruction fi = (FieldInstruction) i;
				String cls = ((ObjectType) fi.getReferenceType(cp)).getClassName(), name = fi.getFieldName(cp);
				// Only fields found volatile in the first pass are handled, looked up under the
				// class named in the instruction.
				if (!volatiles.contains(cls + "." + name)) {
					return;
				}
				Type t = fi.getFieldType(cp);
				boolean isStatic = i.getOpcode() == Const.GETSTATIC || i.getOpcode() == Const.PUTSTATIC;
				short getOp = isStatic ? Const.GETSTATIC : Const.GETFIELD, putOp = isStatic ? Const.PUTSTATIC : Const.PUTFIELD;
				if (i.getOpcode() == putOp) {
					// The writer's thread and operation are stored beside the value.
					int v = local(t);
					// The stack holds [obj, value], or [value] for a static field. The value is
					// parked in a local, then each companion is set; for an instance field a DUP
					// of obj leaves [obj] underneath each time. Reloading the value lets the
					// original put run as before, so the companions are written just before the
					// field itself.
					before.append(InstructionFactory.createStore(t, v));
					for (String id : new String[] { "getId", "getOp" }) {
						if (!isStatic) {
							before.append(InstructionConst.DUP);
						}
						before.append(get(id));
						before.append(f.createFieldAccess(cls, name + (id.equals("getId") ? "$_$thread" : "$_$op"), Type.LONG, putOp));
					}
					before.append(InstructionFactory.createLoad(t, v));
				}
				else {
					int o = local(Type.OBJECT), v = local(t);
					if (!isStatic) {
						// For an instance field the object is kept in o before the get consumes
						// it, so the companions can be read from the same object afterward.
						before.append(new ASTORE(o));
						before.append(new ALOAD(o));
					}
					// After the get the value goes to v, the thread and operation come from the
					// companions, and v is loaded again to call volatileRead<Kind>(long, long,
					// value); a final load puts the value back where the original code expects it.
					after.append(InstructionFactory.createStore(t, v));
					for (String suffix : new String[] { "$_$thread", "$_$op" }) {
						if (!isStatic) {
							after.append(new ALOAD(o));
						}
						after.append(f.createFieldAccess(cls, name + suffix, Type.LONG, getOp));
					}
					after.append(InstructionFactory.createLoad(t, v));
					after.append(call(f, "volatileRead" + kind(t), Type.LONG, Type.LONG, argument(t)));
					after.append(InstructionFactory.createLoad(t, v));
				}
			}
			// The before-code goes through insertBefore so that jumps land on it; the after-code
			// follows ih directly and is reached only by falling through from it.
			if (!before.isEmpty()) {
				insertBefore(mg, ih, before);
			}
			if (!after.isEmpty()) {
				il.append(ih, after);
			}
		}

		/** Reports the method's entry, each return and each exception that leaves it. */
		void wrapMethod() {
			InstructionList il = mg.getInstructionList();
			// This is the full name with its descriptor, e.g.
			// reactor.BlockingEventQueue.put(Lreactor/Event;)V.
			String name = mg.getClassName() + "." + mg.getName() + mg.getSignature();
			// Start and end are taken before the entry code and the handler go in, so the
			// catch-all covers the instrumented body but neither the entry report nor the handler
			// itself.
			InstructionHandle start = il.getStart(), end = il.getEnd();
			InstructionList entry = new InstructionList();
			entry.append(new PUSH(cp, name));
			// Only a static main(String[]) passes its argument array, from slot 0, to
			// mainMethodEnter.
			if (mg.isStatic() && mg.getName().equals("main") && mg.getSignature().equals("([Ljava/lang/String;)V")) {
				entry.append(InstructionConst.ALOAD_0);
				entry.append(call(f, "mainMethodEnter", Type.STRING, new ArrayType(Type.STRING, 1)));
			}
			else {
				entry.append(call(f, "methodEnter", Type.STRING));
			}
			// The JVM takes a synchronized method's monitor before its first instruction, so the
			// entry code reports the monitor as entered.
			if (mg.isSynchronized()) {
				entry.append(monitor());
				entry.append(call(f, "postMonitorEnter", Type.OBJECT));
			}
			// The entry code is prepended with no redirect, so a loop that jumps back to the first
			// original instruction does not report the entry again.
			il.insert(entry);
			for (InstructionHandle ih : il.getInstructionHandles()) {
				if (ih.getInstruction() instanceof ReturnInstruction) {
					// Each return gets the exit code in front of it, and jumps to the return are
					// sent there too.
					insertBefore(mg, ih, exit("preMethodExit"));
				}
			}
			InstructionList handler = new InstructionList();
			// The handler receives the thrown object and duplicates it; methodException consumes
			// the copy and ATHROW rethrows the original. A null catch type catches every
			// exception.
			handler.append(InstructionConst.DUP);
			handler.append(exit("methodException"));
			handler.append(InstructionConst.ATHROW);
			mg.addExceptionHandler(start, end, il.append(handler), null);
		}

		/** The monitor of a synchronized method: its object, or its class. */
		private Instruction monitor() {
			// A static method's monitor is its Class object, loaded by LDC of the class constant;
			// an instance method's monitor is this, in slot 0.
			return mg.isStatic() ? new LDC(cp.addClass(mg.getClassName())) : InstructionConst.ALOAD_0;
		}

		/** Releases the monitor of a synchronized method, then reports the exit. */
		private InstructionList exit(String report) {
			InstructionList il = new InstructionList();
			// The release is reported before the return or rethrow, as the JVM gives up the
			// monitor when the method ends.
			if (mg.isSynchronized()) {
				il.append(monitor());
				il.append(call(f, "preMonitorExit", Type.OBJECT));
			}
			// Only methodException takes an argument: the Throwable that the handler left on the
			// stack.
			il.append(report.equals("methodException") ? call(f, report, Type.THROWABLE) : call(f, report));
			return il;
		}
	}

	/** The part of the name of the DebugCalls method that takes a value of this type. */
	private static String kind(Type t) {
		// Boolean, byte, char and int are all ints on the operand stack but keep their own report
		// methods; short shares Int, and every reference, arrays included, falls to Ref.
		switch (t.getType()) {
		case Const.T_BOOLEAN: return "Boolean";
		case Const.T_BYTE: return "Byte";
		case Const.T_CHAR: return "Char";
		case Const.T_SHORT: case Const.T_INT: return "Int";
		case Const.T_FLOAT: return "Float";
		case Const.T_LONG: return "Long";
		case Const.T_DOUBLE: return "Double";
		default: return "Ref";
		}
	}

	/** The parameter type of that DebugCalls method. */
	private static Type argument(Type t) {
		// A short passes as int, since there is no Short method; references widen to Object, and
		// other types pass as they are.
		return t.getType() == Const.T_SHORT ? Type.INT : t instanceof ReferenceType ? Type.OBJECT : t;
	}
}
