/*
 * Checks Applesoft line editing and control flow on the shared TestMachine. run() starts and
 * resets the machine, enters the program lines, clears the screen with HOME and then enters the
 * command, so the returned screen holds only that command's echo and output. listing() does the
 * same for LIST on the current program.
 */
package co.ellazo.applesoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.ellazo.TestMachine;

import org.junit.Test;

public class FlowTest {

	/** A fresh machine with the program lines, then HOME and the command; returns the screen. */
	private static String run(String command, String... lines) {
		TestMachine.start();
		TestMachine.reset();
		for (String l : lines) TestMachine.enter(l);
		TestMachine.enter("HOME");
		TestMachine.enter(command);
		return TestMachine.screen();
	}

	private static String listing() {
		TestMachine.enter("HOME");
		TestMachine.enter("LIST");
		return TestMachine.screen();
	}

	@Test
	public void linesAreListedInOrderAndDeleted() {
		String s = run("LIST", "30 PRINT 3", "10 PRINT 1", "20 PRINT 2", "40 END");
		// Lines typed out of order are listed by number.
		assertTrue(s, s.contains("10 PRINT 1\n20 PRINT 2\n30 PRINT 3\n40 END"));
		TestMachine.enter("HOME");
		TestMachine.enter("LIST 20,30");
		s = TestMachine.screen();
		assertTrue(s, s.contains("20 PRINT 2\n30 PRINT 3\n]"));
		assertFalse(s, s.contains("10 PRINT") || s.contains("40 END"));
		// A bare line number deletes that line.
		TestMachine.enter("20");
		s = listing();
		assertTrue(s, s.contains("10 PRINT 1\n30 PRINT 3\n40 END"));
		TestMachine.enter("DEL 10,30");
		s = listing();
		// DEL removes both ends of its range, leaving only 40.
		assertTrue(s, s.contains("LIST\n40 END\n]"));
		TestMachine.enter("NEW");
		s = listing();
		assertFalse(s, s.contains("40 END"));
	}

	@Test
	public void xlistSplitsStatementsAndEditTypesTheLineBack() {
		String s = run("XLIST", "10 A=1:PRINT \"X:Y\":REM A:B");
		// Colons inside quotes or after REM do not split a statement; each later statement is
		// indented three spaces.
		assertTrue(s, s.contains("10 A=1\n   PRINT \"X:Y\"\n   REM A:B"));
		TestMachine.enter("EDIT 10");
		TestMachine.enter("");
		s = TestMachine.screen();
		// EDIT types the line back at the prompt, and the empty entry submits it unchanged.
		assertTrue(s, s.contains("]10 A=1:PRINT \"X:Y\":REM A:B"));
	}

	@Test
	public void programFlow() {
		String s = run("RUN",
				"10 GOSUB 100",
				"20 FOR I=1 TO 2: FOR J=10 TO 6 STEP -4: PRINT I;\",\";J: NEXT J,I",
				"30 ON 2 GOTO 40,50: PRINT \"BAD\"",
				"40 PRINT \"BAD\"",
				"50 IF I=3 THEN 70",
				"60 PRINT \"NO\"",
				"70 IF 1 THEN PRINT \"YES\"",
				"80 IF 0 THEN PRINT \"X\": PRINT \"SKIPPED\"",
				"85 ON 3 GOSUB 100,100: FOR K=5 TO 1: PRINT \"ONCE\";K: NEXT",
				"86 IF 0 THEN 60 ELSE PRINT \"ELSE\"",
				"90 END",
				"100 PRINT \"SUB\": RETURN");
		assertTrue(s, s.contains("RUN\nSUB\n1,10\n1,6\n2,10\n2,6\nYES\nONCE5\nELSE\n]"));
	}

	@Test
	public void flowErrors() {
		String s = run("RUN", "5 PRINT \"A\"", "10 RETURN");
		assertTrue(s, s.contains("?RETURN WITHOUT GOSUB ERROR AT LINE 10"));
		s = run("RUN", "10 FOR I=1 TO 2", "20 NEXT J");
		assertTrue(s, s.contains("?NEXT WITHOUT FOR ERROR AT LINE 20"));
		s = run("RUN", "10 GOSUB 99");
		assertTrue(s, s.contains("?UNDEF'D STATEMENT ERROR AT LINE 10"));
		s = run("CONT", "10 PRINT 1");
		assertTrue(s, s.contains("?CAN'T CONTINUE ERROR"));
	}

	@Test
	public void stopThenContContinues() {
		String s = run("RUN", "10 PRINT \"A\": STOP: PRINT \"B\"", "20 PRINT \"C\"");
		// STOP reports a break at its line and leaves B unprinted; CONT resumes right after it.
		assertTrue(s, s.contains("A\n?BREAK AT LINE 10"));
		assertFalse(s, s.contains("\nB\n"));
		TestMachine.enter("CONT");
		s = TestMachine.screen();
		assertTrue(s, s.contains("CONT\nB\nC\n]"));
	}

	@Test
	public void traceShowsLineNumbers() {
		String s = run("RUN", "10 X=1", "20 IF X THEN Y=2");
		TestMachine.enter("NOTRACE");
		assertFalse(s, s.contains("#10"));
		TestMachine.enter("TRACE");
		TestMachine.enter("RUN");
		// Tracing is switched off again so it cannot carry into later commands.
		TestMachine.enter("NOTRACE");
		s = TestMachine.screen();
		// TRACE prints #line for each line as it runs.
		assertTrue(s, s.contains("#10 #20"));
	}

	@Test
	public void onerrCatchesDivisionByZeroAndResumeRetries() {
		String s = run("RUN",
				"10 ONERR GOTO 100",
				"20 D=0",
				"30 PRINT 6/D",
				"40 PRINT \"DONE\": END",
				"100 PRINT \"ERR\";PEEK(222): D=2: RESUME");
		assertTrue(s, s.contains("ERR133\n3\nDONE\n]"));
	}

	@Test
	public void waitEndsOnKeyAndBreaksOnCtrlC() {
		run("REM", "10 WAIT 49152,128: PRINT \"KEY\";PEEK(49152)-128: POKE 49168,0", "20 WAIT 0,1");
		TestMachine.type("RUN\r");
		TestMachine.type("A");
		// WAIT holds until the keyboard latch sets bit 128; A reads 193, minus 128 gives 65, and
		// the POKE clears the latch.
		assertTrue(TestMachine.screen(), TestMachine.waitFor("KEY65", 5000));
		TestMachine.type("\003");
		// The run then sits in WAIT 0,1 until Ctrl-C breaks it.
		assertTrue(TestMachine.screen(), TestMachine.waitFor("?BREAK AT LINE 20", 5000));
		TestMachine.enter("");
	}

	@Test
	public void langSwitchesDialect() {
		String s = run("LANG INTEGER", "10 PRINT 1");
		TestMachine.enter("LANG APPLESOFT");
		assertTrue(s, s.contains("Integer BASIC"));
		assertTrue(s, ("\n" + s).contains("\n>"));
		s = TestMachine.screen();
		assertTrue(s, s.contains("Floating Point BASIC"));
		assertTrue(s, ("\n" + s).contains("\n]"));
		assertEquals("Applesoft", TestMachine.entity().Dialect.Title);
	}
}
