/*
 * Checks Integer BASIC by typing programs and commands into the shared TestMachine and reading its
 * screen text. Each test enters the dialect through integer(), which starts and resets the machine
 * first. It leaves through applesoft() in a finally block, so a failed assertion still hands later
 * tests the Applesoft prompt. out() and hasLine() narrow each check to the output of one command.
 */
package co.ellazo.appleinteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.ellazo.TestMachine;
import co.ellazo.babblecore.EntityState;

import org.junit.Test;

/** Integer BASIC through the running program, reached with LANG INTEGER and left with LANG APPLESOFT. */
public class IntegerTest {

	private static void integer() {
		TestMachine.start();
		TestMachine.reset();
		TestMachine.enter("LANG INTEGER");
		// Waits up to 3000 ms for the banner; on timeout the assertion message is the current
		// screen.
		assertTrue(TestMachine.screen(), TestMachine.waitFor("Integer BASIC (GAME BASIC)", 3000));
	}

	private static void applesoft() {
		TestMachine.enter("LANG APPLESOFT");
	}

	private static void program(String... lines) {
		TestMachine.enter("NEW");
		for (String l : lines) TestMachine.enter(l);
	}

	/** Enters cmd and returns the screen from its echo on (Integer BASIC has no HOME). */
	private static String out(String cmd) {
		TestMachine.enter(cmd);
		String s = TestMachine.screen();
		// lastIndexOf picks the newest echo, so earlier runs of the same command still on screen
		// are skipped; with no echo it returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		return s.substring(s.lastIndexOf(">" + cmd));
	}

	private static boolean hasLine(String s, String line) {
		// Padding both sides lets the first and last rows match and blocks part matches: "4"
		// matches a row reading 4 but not "I=4" or "14".
		return ("\n" + s + "\n").contains("\n" + line + "\n");
	}

	@Test
	public void loopsSubroutinesAndStrings() {
		integer();
		try {
			program("10 DIM A$(20)",
					"20 A$ = \"HELLO\"",
					"30 A$(3) = \"Y THERE\"",
					"40 FOR I = 1 TO 3",
					"50 GOSUB 100",
					"60 NEXT I",
					"70 PRINT A$: PRINT A$(1,3): PRINT I",
					"80 FOR J = 9 TO 1 STEP -4: FOR K = 1 TO 2: PRINT J;K;\" \";: NEXT K,J: PRINT",
					"90 END",
					"100 PRINT \"I=\";I",
					"110 RETURN");
			String s = out("RUN");
			for (String l : new String[] {"I=1", "I=2", "I=3", "HEY THERE", "HEY", "4", "91 92 51 52 11 12"})
				assertTrue(l + " in\n" + s, hasLine(s, l));
			assertFalse(s, s.contains("***"));
		} finally {
			applesoft();
		}
	}

	@Test
	public void assignmentRules() {
		integer();
		try {
			program("10 DSP X",
					"20 X = 7 / 2: B(3) = X * 5: PRINT B(3); B(2)",
					"30 N$(2) = \"AB\": PRINT N$",
					"40 A$ = \"XY\": A$(2) = \"Z\": PRINT A$");
			String s = out("RUN");
			// DSP X shows each assignment to X as #line X=value, and 7 / 2 gives 3.
			assertTrue(s, hasLine(s, "#20 X=3"));
			// B(3) is 3 * 5 = 15 and B(2) is 0, printed with no gap.
			assertTrue(s, hasLine(s, "150"));
			assertTrue(s, hasLine(s, "AB"));
			assertTrue(s, hasLine(s, "XZ"));
			// Numbers and strings do not mix.
			s = out("A = \"Q\"");
			assertTrue(s, s.contains("*** SYNTAX ERR"));
		} finally {
			applesoft();
		}
	}

	@Test
	public void arithmetic() {
		integer();
		try {
			String s = out("PRINT 7/2: PRINT -7/2: PRINT 17 MOD 5");
			s += "\n" + out("PRINT 10-2^2");
			s += "\n" + out("IF 1 # 2 THEN PRINT \"NE\"");
			s += "\n" + out("IF 2 # 2 THEN PRINT \"EQ\"");
			// 7/2 and -7/2 truncate toward zero, 17 MOD 5 is 2, 10-2^2 is 6, and # means not
			// equal.
			for (String l : new String[] {"3", "-3", "2", "6", "NE"}) assertTrue(l + " in\n" + s, hasLine(s, l));
			// The echoed command holds "EQ" in quotes, so only a whole-line match tells whether it
			// printed.
			assertFalse(s, hasLine(s, "EQ"));
			s = out("PRINT 1/0");
			assertTrue(s, s.contains("*** >32767 ERROR"));
		} finally {
			applesoft();
		}
	}

	@Test
	public void flowErrorsHalt() {
		integer();
		try {
			program("10 PRINT \"A\": RETURN: PRINT \"B\"");
			String s = out("RUN");
			assertTrue(s, s.contains("*** BAD RETURN ERR"));
			// The failed RETURN halts the run before B is printed.
			assertFalse(s, hasLine(s, "B"));
			assertEquals(EntityState.esSTOPPED, TestMachine.entity().State);
			s = out("POP");
			assertTrue(s, s.contains("*** BAD RETURN ERR"));
			s = out("NEXT Q");
			assertTrue(s, s.contains("*** BAD NEXT ERR"));
			// A false IF skips its own statement only; the rest of the line runs.
			program("10 IF 0 THEN PRINT \"X\": PRINT \"Y\"", "20 IF 1 THEN PRINT \"Z\": PRINT \"W\"");
			s = out("RUN");
			assertFalse(s, hasLine(s, "X"));
			for (String l : new String[] {"Y", "Z", "W"}) assertTrue(l + " in\n" + s, hasLine(s, l));
		} finally {
			applesoft();
		}
	}

	@Test
	public void langKeepsEachPrompt() {
		integer();
		try {
			assertTrue(TestMachine.screen(), hasLine(TestMachine.screen(), ">"));
			applesoft();
			assertTrue(TestMachine.screen(), hasLine(TestMachine.screen(), "]"));
			TestMachine.enter("LANG INTEGER");
			assertTrue(TestMachine.screen(), hasLine(TestMachine.screen(), ">"));
		} finally {
			applesoft();
		}
	}
}
