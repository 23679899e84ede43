/*
 * JUnit tests for the interpreter that type lines into the shared TestMachine and then wait until
 * the expected text shows on its screen. Before every test the machine is started and reset, so
 * each test runs on its own fresh state. One test works without the machine: it builds a VDU
 * directly and switches it between two video modes to check where the cursor ends up.
 */
package co.ellazo.babblecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.ellazo.TestMachine;
import co.ellazo.babblecode.DiaBCODE;

import org.junit.Before;
import org.junit.Test;

public class CoreTest {

	@Before
	public void clean() {
		// start comes before reset, so the reset acts on a running machine and clears whatever an
		// earlier test left behind.
		TestMachine.start();
		TestMachine.reset();
	}

	private static void assertScreen(String text) {
		// The failure message is the current screen, so a mismatch shows what was actually printed
		// within the 3000 passed to waitFor.
		assertTrue(TestMachine.screen(), TestMachine.waitFor(text, 3000));
	}

	@Test
	public void directStatementPrintsItsResult() {
		TestMachine.enter("PRINT 2+3");
		assertScreen("PRINT 2+3\n5\n]");
	}

	@Test
	public void storedProgramRunsAndListsInOrder() {
		// Lines are entered out of order (20 before 10), so RUN and LIST must both show them
		// sorted by line number.
		TestMachine.enter("20 PRINT \"WORLD\"");
		TestMachine.enter("10 PRINT \"HELLO\"");
		TestMachine.enter("RUN");
		assertScreen("HELLO\nWORLD\n]");
		TestMachine.enter("LIST");
		assertScreen("10 PRINT \"HELLO\"\n20 PRINT \"WORLD\"");
	}

	@Test
	public void jumpToItselfIsNotSkippedAndCtrlCBreaks() {
		TestMachine.enter("10 GOTO 10");
		TestMachine.enter("20 PRINT \"FELL THROUGH\"");
		TestMachine.type("RUN\r");
		TestMachine.vdu().insertCharToBuffer(TestMachine.entity(), (char) 3);
		assertScreen("?BREAK AT LINE 10");
		assertTrue(!TestMachine.screen().contains("\nFELL THROUGH"));
	}

	@Test
	public void unknownStatementIsASyntaxError() {
		TestMachine.enter("PRINT 1 +* )");
		TestMachine.enter("#");
		assertScreen("?SYNTAX ERROR\n]");
	}

	@Test
	public void hookCommandRunsWithItsArgumentAndReturns() throws Exception {
		TestMachine.entity().Dialect.LoadFromFile("dialect/hooktest.ini", new DiaBCODE());
		TestMachine.enter("10 SHOUT 5: PRINT \"BACK\"");
		TestMachine.enter("RUN");
		assertScreen("HELLO 10\nBACK\n]");
	}

	@Test
	public void applesoftNamesShareTwoCharacters() {
		// PRINT SC prints 7 directly followed by the value of SCALE; the expected 70 shows SCALE
		// reads as 0 here.
		TestMachine.enter("SCORE = 7: PRINT SC; SCALE");
		assertScreen("70\n]");
	}

	@Test
	public void aModeWithFewerRowsKeepsTheCursorInside() {
		// The tall mode has 24 rows and the small one 10, both 40 columns wide.
		VideoMode tall = new VideoMode(280, 192, 24, 40, 24, 1, null, new VideoPalette(), 1, 1.0);
		VideoMode small = new VideoMode(280, 80, 10, 40, 10, 1, null, new VideoPalette(), 1, 1.0);
		VDU v = new VDU(tall) {
			public void saveVDUState() {
			}

			public void restoreVDUState() {
			}
		};
		v.initDisplay(tall);
		// Row 20 exists in the tall mode but lies outside the small one.
		v.CursorY = 20;
		v.setVideoMode(small);
		v.realPut('A');
		// After the switch, realPut must keep the cursor on the last row, 9, and write 'A' at
		// index 9 × 40 = 360, column 0 of that row.
		assertEquals(9, v.CursorY);
		assertEquals('A', v.CharMem[9 * 40]);
	}

	@Test
	public void arrayBoundsAreChecked() {
		TestMachine.enter("DIM A(2): A(2) = 4: PRINT A(2)");
		assertScreen("4\n]");
		TestMachine.enter("PRINT A(3)");
		assertScreen("?BAD SUBSCRIPT ERROR");
		TestMachine.enter("PRINT A(1,1)");
		// Splitting with limit -1 keeps trailing empty parts, so length - 1 counts the
		// occurrences; two means A(3) and the two-index A(1,1) both failed.
		assertEquals(2, TestMachine.screen().split("BAD SUBSCRIPT", -1).length - 1);
	}
}
