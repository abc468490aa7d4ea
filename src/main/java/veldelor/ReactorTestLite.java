package veldelor;

import welvonia.Instrumentation;

import pritavex.HangmanLoseTest;
import pritavex.HangmanWinTest;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Very lite test for the Reactor assignment.
 *
 * @see veldelor.ReactorTest
 */
public class ReactorTestLite extends ReactorTest {
    /** Maximum run time given to the hangman server. */
    static final int HANGMAN_TIME = 10000;
  
    /** Executes the reactor test.
     *
     */
    public static void main(String args[]) {
	new ReactorTestLite().assess();
    }


    /** Constructs a tester for the reactor test.
     */
    public ReactorTestLite() {
	// The lite run is never interactive and never in debug mode.
	super(false, false);
    }

    /** Performs the reactor test. Overrides {@link ReactorTest#assess}. */
    @Override
    public void assess() {

      // Testing stops before any work unless one of the three report file names is present.
      if (!new File("report.pdf").exists() && !new File("raportti.pdf").exists() && !new File("rapport.pdf").exists()) {
        System.out.println("Report missing");
        System.exit(1);
      }

      unpack();
    
      Set<Instrumentation> ins;
    
      ins = new HashSet<Instrumentation>();
      ins.add(new Instrumentation("reactor"));
      ins.add(new Instrumentation("hangman"));
      // Only the passive variant is built, so no test here uses the yielding class path.
      instrumentUserCode(".",paclassPath,ins);
    
      ins = new HashSet<Instrumentation>();
      ins.add(new Instrumentation("reactortest"));
      // Unlike the parent, paclassPath is not prefixed with "passive-run", so the test classes
      // come from the default class path.
      instrumentUserCode(".","passive-run",ins);

      //     Core tests
    
      runTest("Basic queue test",
	      "reactortest.BasicQueueTest",paclassPath,20000,0);

      runTest("Reactor semantics test",
	      "reactortest.ReactorSemanticsTest",paclassPath,20000,0);
    
      runTest("PridaVio smoke test",
	      "reactortest.BasicReactorTest", paclassPath,20000,0);

      //     Hangman tests
    
      runHangTest("Hangman win test",new HangmanWinTest(),paclassPath,HANGMAN_TIME,"concurrency",10);
    
      runHangTest("Hangman lose test",new HangmanLoseTest(),paclassPath,HANGMAN_TIME,"qwerty",3);
    
      // 5 is the number of tests started above: three core tests and two hangman tests.
      if (ok==5) System.out.println("All OK");
      else System.out.println("FAIL: " + ok + "/5 tests completed");

      end();
    }
  
}
