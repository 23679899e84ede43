package co.ellazo.applesoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import co.ellazo.TestMachine;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

public class FunctionTest {

	@Before
	public void setUp() {
		TestMachine.start();
		TestMachine.reset();
	}

	/** Types the line and returns the last row it printed: the one above the new prompt. */
	private String run(String line) {
		TestMachine.enter(line);
		long end = System.currentTimeMillis() + 5000;
		String[] rows;
		int r;
		do {
			rows = TestMachine.screen().split("\n");
			r = rows.length - 1;
			while (r > 0 && rows[r].isEmpty()) r--;
		} while (!rows[r].equals("]") && System.currentTimeMillis() < end);
		return r > 0 ? rows[r - 1] : "";
	}

	@Test
	public void numericFunctions() {
		assertEquals("-3 3 -1 4 2", run("PRINT INT(-2.5);\" \";ABS(-3);\" \";SGN(-7);\" \";SQR(16);\" \";FIX(2.7)"));
		assertEquals("1 0 1 0 1", run("PRINT LOG(EXP(1));\" \";SIN(0);\" \";COS(0);\" \";TAN(0);\" \";INT(ATN(1)*4+.5)-2"));
		// A minus after a value subtracts after the power; one after an operator is a sign.
		assertEquals("6 3.75 -6", run("PRINT 10-2^2;\" \";10-2.5^2;\" \";2*-3"));
		// Numbers keep a decimal point where the default locale writes a comma.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("0.5 0.25 0.25", run("A=1/4: PRINT A*2;\" \";STR$(A);\" \";1/4"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void stringFunctions() {
		assertEquals("HE LLO LO O 5", run("A$=\"HELLO\":PRINT LEFT$(A$,2);\" \";MID$(A$,3);\" \";MID$(A$,4,5);\" \";RIGHT$(A$,1);\" \";LEN(A$)"));
		assertEquals("2.5 12 0 A 66 3", run("PRINT STR$(2.5);\" \";VAL(\"12AB\");\" \";VAL(\"X\");\" \";CHR$(65);\" \";ASC(\"BC\");\" \";LEN(STR$(-10))"));
		assertEquals("", run("PRINT MID$(\"AB\",3)"));
	}

	@Test
	public void tabSpcAndPosPlaceText() {
		assertEquals("AB      X", run("PRINT \"AB\";TAB(9);\"X\""));
		assertEquals("AB   Y 7", run("PRINT \"AB\";SPC(3);\"Y\";\" \";POS(0)"));
		assertEquals("ABC", run("PRINT \"ABC\";TAB(2)"));
	}

	@Test
	public void rndRangeRepeatAndSeed() {
		String a = run("PRINT RND(1);\" \";RND(0)");
		String[] v = a.split(" ");
		double x = Double.parseDouble(v[0]);
		assertTrue(a, x >= 0 && x < 1);
		assertEquals(v[0], v[1]);
		String s1 = run("PRINT RND(-5);\" \";RND(1);\" \";RND(1)");
		String s2 = run("PRINT RND(-5);\" \";RND(1);\" \";RND(1)");
		assertEquals(s1, s2);
		assertNotEquals(s1, run("PRINT RND(-6);\" \";RND(1);\" \";RND(1)"));
	}

	@Test
	public void peekSeesKeyAndStrobeClears() {
		// Ctrl-A waits behind the CR, so the running line's PEEK takes it into the latch (129).
		TestMachine.type("PRINT PEEK(-16384);\" \";PEEK(-16368);\" \";PEEK(-16384)\r\u0001");
		assertTrue(TestMachine.screen(), TestMachine.waitFor("129 0 1", 5000));
		TestMachine.type("PRINT PEEK(-16384);:POKE -16368,0:PRINT \" \";PEEK(-16384)\r\u0001");
		assertTrue(TestMachine.screen(), TestMachine.waitFor("129 1", 5000));
		TestMachine.enter("");
	}

	@Test
	public void errorPaths() {
		assertEquals("?SYNTAX ERROR", run("PRINT LEFT$(\"AB\")"));
		assertEquals("?SYNTAX ERROR", run("PRINT ABS(1,2)"));
		assertEquals("?ILLEGAL QUANTITY ERROR", run("PRINT SQR(-1)"));
		assertEquals("?ILLEGAL QUANTITY ERROR", run("PRINT MID$(\"AB\",0)"));
		assertEquals("?ILLEGAL QUANTITY ERROR", run("PRINT ASC(\"\")"));
		assertEquals("?ILLEGAL QUANTITY ERROR", run("PRINT CHR$(256)"));
	}

	@Test
	public void screenPaddleAndErrorCodeReads() {
		assertEquals("9 0 128 0", run("GR:COLOR=9:PLOT 3,5:PRINT SCRN(3,5);\" \";SCRN(3,4);\" \";PDL(0);\" \";PEEK(49249)"));
		TestMachine.enter("TEXT");
		assertEquals("3 0", run("HGR:HCOLOR=3:HPLOT 10,10:PRINT HSCRN(10,10);\" \";HSCRN(11,10)"));
		TestMachine.enter("TEXT");
		assertEquals("?ILLEGAL QUANTITY ERROR", run("PRINT PDL(4)"));
		// A press through paddleButton lasts past the next poll.
		TestMachine.vdu().paddleButton(1);
		TestMachine.vdu().pollPaddleButtons();
		assertEquals("128", run("PRINT PEEK(49250)"));
		TestMachine.vdu().setPaddleButton(1, false);
		TestMachine.enter("10 ONERR GOTO 30");
		TestMachine.enter("20 X=SQR(-1)");
		TestMachine.enter("30 PRINT PEEK(222)");
		assertEquals("53", run("RUN"));
	}

	@Test
	public void integerRndIsWholeBelowN() {
		try {
			TestMachine.enter("LANG INTEGER");
			TestMachine.enter("N=0: FOR I=1 TO 30: X=RND(3): IF X>=0 AND X<=2 THEN N=N+1: NEXT I: PRINT N");
			TestMachine.enter("PRINT RND(0)");
			assertTrue(TestMachine.waitFor("*** RANGE ERR", 5000));
			String s = TestMachine.screen();
			assertTrue(s, s.contains("\n30\n"));
		} finally {
			TestMachine.enter("LANG APPLESOFT");
		}
	}
}
