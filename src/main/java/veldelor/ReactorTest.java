package veldelor;

import welvonia.WelvoNia;
import welvonia.GradeWriter;
import welvonia.Instrumentation;
import welvonia.TestVM;

import pritavex.HangmanLoseQuickTest;
import pritavex.HangmanLoseTest;
import pritavex.PritaVex;
import pritavex.HangmanWinTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import reactortest.BasicQueueTest;
import reactortest.BasicReactorTest;
import reactortest.ReactorOverflowTest;

/** Main class for the reactor assignment testing program.
 *
 */
public class ReactorTest extends WelvoNia {

  
  GradeWriter grade;

  /** Base class path. Default is ".". */
  static final String classPath = ".";

  /** Class path of the passively instrumented user code. Default is "passive". */
  String paclassPath = "passive";
  /** Class path of the yielding instrumented user code. Default is "yielding". */
  String yiclassPath = "yielding";
  
  /**
   * Reference jars let each half of the assignment be tested against known-good code for the other
   * half.
   */
  static final String referenceHangman = "referencehangman.jar";
  static final String referenceReactor = "referencereactor.jar";

  /** Class path with the reference reactor and the current path.
   * @see TestVM#pathSep
   * @see #referenceReactor
   */
  static final String hcclassPath = referenceReactor + TestVM.pathSep + ".";

  /** Class path with the reference hangman server and the current path.
   * @see TestVM#pathSep
   * @see #referenceHangman
   */
  static final String rcclassPath = referenceHangman + TestVM.pathSep + ".";
 
  /** Maximum run time given to the hangman server. */
  static final int HANGMAN_TIME = 60000;
  
  /** Number of tests completed OK. */
  int ok;
  /** If true, the test is interactive. */
  boolean interactive;
  /** If true, VMs are started with extra debugging information. */
  boolean debug;

  BufferedReader input;

  /** If true, no further tests are run. */
  boolean quit;

  /** Constructs a tester for the reactor test.
   *
   * @param i If true, the test is interactive.
   * @param d If true, debug mode is used.
   */
  public ReactorTest(boolean i, boolean d) {
    super("output.txt", d);
    interactive = i;
    debug = d;
    if (i) input = new BufferedReader(new InputStreamReader(System.in));
  }

  /** Executes the reactor test.
   *
   */
  public static void main(String args[]) {
    System.err.println("T-106.5600 Reactor assignment tester");
    System.err.println("(c) Sample Author 2003-2013");
    System.err.println("For Sample Institute internal use only.");
    System.err.println("Includes GroboUtils (c) GroboUtils Project 2002-2003.");
    System.err.println("  See LICENSE.txt for license of net/sourceforge/groboutils package.");
    System.err.println("Includes BCEL (c) Apache Software Foundation.");
    System.err.println("  See META-INF/LICENSE.txt for license of org/apache package.");
    System.err.println("\nInvocation: java -jar test1.jar [-i] [-d]");
    System.err.println("\n-i Interactive mode: prompt for each test");
    System.err.println("-d Debug mode: Generate log files for Atropos");
    boolean debug = false;
    boolean interactive = false;
    for (String arg : args) {
      if ("-i".equals(arg)) interactive = true;
      else if ("-d".equals(arg)) debug = true;
      else {
        System.err.println("Unknown parameter: " + arg);
        System.exit(1);
      }
    }
    new ReactorTest(interactive, debug).assess();
  }

  /** Performs the reactor test. Prompts for which tests to execute if in interactive mode. */
  public void assess() {

    // Opening the summary fails the whole run, since every test writes its grade line here.
    try { grade = new GradeWriter(new FileWriter("summary.txt")); }
    catch (IOException ie) {throw new RuntimeException("Could not open grade output.",ie);}

    System.err.println("Unpacking test classes:");
    // Test classes must be extracted before instrumentation, which reads the "reactortest"
    // directory in the current directory.
    unpack();
    
    Set<Instrumentation> ins;

    ins = new HashSet<Instrumentation>();
    // The yielding variant inserts yields in the reactor and removes mutexes from hangman, so
    // missing synchronisation shows up as failures.
    Instrumentation dir = new Instrumentation("reactor");
    dir.setYielding(true);
    ins.add(dir);
    dir = new Instrumentation("hangman");
    dir.setRemoveMutexes(true);
    ins.add(dir);
    instrumentUserCode(".",yiclassPath,ins);
    
    ins = new HashSet<Instrumentation>();
    ins.add(new Instrumentation("reactor"));
    ins.add(new Instrumentation("hangman"));
    // The passive variant instruments both packages without yielding.
    instrumentUserCode(".",paclassPath,ins);

    ins = new HashSet<Instrumentation>();
    ins.add(new Instrumentation("reactortest"));
    instrumentUserCode(".","passive-run",ins);
    // "passive-run" goes first on both class paths so the instrumented test classes take priority
    // over any other copies.
    paclassPath = "passive-run" + TestVM.pathSep + paclassPath;
    yiclassPath = "passive-run" + TestVM.pathSep + yiclassPath;
       
    // Core tests
    
    runTest("Basic queue test",
            "reactortest.BasicQueueTest",paclassPath,20000,BasicQueueTest.ITERATIONS);

    runTest("Basic queue test (yielding)",
	    "reactortest.BasicQueueTest",yiclassPath,20000,BasicQueueTest.ITERATIONS);
    
    runTest("Event queue stress test (without interrupt)",
            "reactortest.QueueStressTestWithoutInterrupts", paclassPath, 20000, 50);

    // Yielding runs get a longer time limit, 50000 ms instead of 20000, because inserted yields
    // slow them down.
    runTest("Event queue stress test (without interrupt, yielding)",
	          "reactortest.QueueStressTestWithoutInterrupts",yiclassPath, 50000, 50);
    
    runTest("Event queue stress test",
            "reactortest.QueueStressTest", paclassPath, 20000, 50);

    runTest("Event queue stress test (yielding)",
	         "reactortest.QueueStressTest", yiclassPath, 50000, 50);
    
    runTest("Event queue stress test with getAll",
            "reactortest.QueueStressTestWithGetAlls",paclassPath, 20000, 50);

    runTest("Event queue stress test with getAll (yielding)",
	         "reactortest.QueueStressTestWithGetAlls",yiclassPath, 50000, 50);

    runTest("Reactor semantics test",
            "reactortest.ReactorSemanticsTest",paclassPath,20000,0);
    
    runTest("PridaVio smoke test",
            "reactortest.BasicReactorTest", paclassPath,20000,BasicReactorTest.ITERATIONS);

    runTest("PridaVio smoke test (yielding)",
            "reactortest.BasicReactorTest", yiclassPath,20000,BasicReactorTest.ITERATIONS);

    runTest("PridaVio smoke test without sleep",
            "reactortest.SleeplessReactorTest", paclassPath,20000,BasicReactorTest.ITERATIONS);

    runTest("PridaVio smoke test without sleep (yielding)",
            "reactortest.SleeplessReactorTest", yiclassPath,20000,BasicReactorTest.ITERATIONS);

    runTest("Reactor overflow test",
            "reactortest.ReactorOverflowTest",paclassPath,30000,ReactorOverflowTest.ITERATIONS);
    
    runTest("Reactor stress test",
            "reactortest.ReactorStressTest", paclassPath, 20000, 50);

    runTest("Reactor stress test (yielding)",
	         "reactortest.ReactorStressTest", yiclassPath, 50000, 50);

    runTest("Reactor stress test (many dispatchers)",
            "reactortest.ReactorMultiDispatcherStressTest", paclassPath, 20000, 50);

    runTest("Reactor stress test (many dispatchers) (yielding)",
	         "reactortest.ReactorMultiDispatcherStressTest", yiclassPath, 50000, 50);

    //     Hangman tests
    
    runHangTest("Hangman win test",new HangmanWinTest(),paclassPath,HANGMAN_TIME,"concurrency",10);

    runHangTest("Hangman win test (yielding+unsync)",new HangmanWinTest(),yiclassPath,HANGMAN_TIME,"concurrency",10);
    
    runHangTest("Hangman lose test",new HangmanLoseTest(),paclassPath,HANGMAN_TIME,"qwerty",3);

    runHangTest("Hangman lose test (yielding+unsync)",new HangmanLoseTest(),yiclassPath,HANGMAN_TIME,"qwerty",3);
    
    runHangTest("Hangman all guesses wrong test",new HangmanLoseQuickTest(),paclassPath,HANGMAN_TIME,"qwerty",3);

    runHangTest("Hangman all guesses wrong test (yielding+unsync)",new HangmanLoseQuickTest(),yiclassPath,HANGMAN_TIME,"qwerty",3);

    try {
      // The count covers only tests that passed; skipped and failed tests are not counted.
      grade.write("" + ok + " tests OK\n");
      grade.close();
    }
  	catch (IOException ie) {throw new RuntimeException("Could not end grade output.",ie);}

    end();
  }

  /** Helper function for running a single concurrency test.
   *
   * @param description Named test for logging.
   * @param testClass Name of JVM class containing test to be executed.
   * @param cp Classpath for running the test.
   * @param time Maximum run time for JVM.
   * @param expectedResets Expected number of resets of watchdog for JVM.
   */
  public void runTest(String description, String testClass, String cp, int time, int expectedResets) {
    // Once the user has chosen "q", every later test returns here without running.
    if (quit) return; // User has requested to stop execution
    log.output("TASKS", "Starting: " + description);
    if (grade!=null) System.err.println("\n"+description);
    if (interactive) {
      try {
	String exe;
	System.err.println("Execute (y/n/q)?");
	// Input is read again until exactly "q", "n" or "y" arrives. End of input gives null, which
	// keeps the loop going.
	do {
	  exe = input.readLine();
	}
	while (!"q".equals(exe) && !"n".equals(exe) && !"y".equals(exe));
	if (exe.equals("q")) {quit = true; return;}
	else if (exe.equals("n")) return;
      }
      catch (IOException ioe) {System.err.println("Console cannot be read.");System.exit(1);}
    }
    // One extra watchdog reset is allowed beyond the expected count, for example 51 for 50. An
    // expected count of 0 turns the reset limit off.
    TestVM p = new TestVM(this, description, testClass, cp, true, true, true, time, new String[0], expectedResets > 0 ? expectedResets + 1 : 0, debug);
    try {
      try {
        BufferedReader cin = new BufferedReader(new InputStreamReader(p.getDiagChannel().getInputStream()));
        String response;
        do {
          // Each "resetWatchdog" line from the test gives the VM a fresh time budget, so long
          // tests survive as long as they report progress.
          p.resetWatchdog();
          // If the channel closes without a final line, response is null; the equals call then
          // throws and the test counts as not completed.
          response = cin.readLine();
        }
 	    while (response.equals("resetWatchdog"));
        p.endTest();
        // An empty final line means success; any other text is the failure name, and the lines
        // after it are copied to the summary as details.
        if (response.equals("")) {
	        log.output("TASKS", "Success: " + description);
          if (grade!=null) grade.write("+ " + description + " OK.\n");
          ++ok;
        }
        else {
	        log.output("TASKS", response + ": " + description);
          if (grade!=null) grade.write("- " + response + ": " + description + "\n");
          String l;
          do {
            try { l=cin.readLine(); } catch (IOException ie) {l = null;}
            if (l!=null && grade!=null) grade.write("  " + l + "\n");
          }
		      while (l!=null);
	    }
  	  }
      catch (Exception e) {
	      p.endTest();
  	    log.output("TASKS", "Did not complete: " + description);
        if (grade!=null) grade.write("- " + description + " did not complete.\n");
	    }
	    // Cleanup is skipped if writing the grade throws, and that error then ends grading.
	    p.cleanUp();
    }
    catch (Exception e) {throw new RuntimeException("Grading failed.",e);}
    }
     
  /** Helper function for running a single hangman test 
   *
   * @param description Named test for logging.
   * @param testClass Type of test (win, lose, or quick lose).
   * @param cp Classpath for hangman server.
   * @param time Maximum run time for hangman server.
   * @param word Word to guess.
   * @param guesses Maximum wrong guesses before loss.
   */
  public void runHangTest(String description, PritaVex testClass,String cp, int time, String word, int guesses) {
    if (quit) return; // User has requested to stop execution
    log.output("TASKS", "Starting: " + description);
    if (grade!=null) System.err.println("\n"+description);
    if (interactive) {
      try {
        String exe;
        System.err.println("Execute (y/n/q)?");
        do {
          exe = input.readLine();
        }
        while (!"q".equals(exe) && !"n".equals(exe) && !"y".equals(exe));
        if (exe.equals("q")) {quit = true; return;}
        else if (exe.equals("n")) return;
      }
      catch (IOException ioe) {System.err.println("Console cannot be read.");System.exit(1);}
    }
    // The hangman server gets the word and the allowed number of wrong guesses as its two
    // arguments; no watchdog resets are expected.
    TestVM p = new TestVM(this, description, "hangman.HangmanServer", cp, false, true, false, time, new String[]{word,""+guesses},0, debug);
    if (new HangmanTester(testClass,p,this).run(description,grade)) ++ok;
  }

  /** Extracts the reactor test classes in the current directory.
   *
   */
  public void unpack() {
    // Unpack the reactor test jar into current directory
    try {
      JarFile zip = new JarFile(TestVM.TEST_JAR);
      File dir = new File("passive-run");
      // The "reactortest" directory must exist before entries named "reactortest/..." are written,
      // because FileOutputStream does not create parent directories.
      dir.mkdir();
      dir = new File("reactortest");
      dir.mkdir();
      byte[] readBuffer;
      Enumeration<JarEntry> files = zip.entries();
      JarEntry f;
      while (files.hasMoreElements()) {
        f = files.nextElement();
        if (!f.isDirectory()) {
          // Only files under "reactortest/" are extracted, keeping their names relative to the
          // current directory.
          if (f.getName().startsWith("reactortest/")) {
            InputStream zis = zip.getInputStream(f);
            FileOutputStream fos = new FileOutputStream(f.getName());
            readBuffer = new byte[1024];
            int b;
            while ((b = zis.read(readBuffer)) != -1)
              fos.write(readBuffer, 0, b);
            zis.close();
            fos.close();
          }
        }
      }
      zip.close();
    } catch (IOException ioe) {
      System.err.println("Failing to extract test classes:");
      ioe.printStackTrace();
      // Tests cannot run without these classes, so a failed extraction exits the program.
      System.exit(1);
    }
  }

}
