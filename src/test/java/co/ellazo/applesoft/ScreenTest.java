package co.ellazo.applesoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.ellazo.TestMachine;
import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.EntityState;
import co.ellazo.babblecore.VideoAttribute;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class ScreenTest {

	@Before
	public void setUp() {
		TestMachine.start();
		// A test that failed may have left a program waiting for input.
		if (TestMachine.entity().State != EntityState.esSTOPPED) TestMachine.type("\u0003");
		TestMachine.reset();
	}

	/** The screen row r (0-based). */
	private static String row(int r) {
		return TestMachine.screen().split("\n", -1)[r];
	}

	/** Stores the lines and runs them, without waiting for the end. */
	private static void run(String... lines) {
		for (String l : lines) TestMachine.enter(l);
		TestMachine.type("RUN\r");
	}

	/** Waits for text on the screen, showing the screen when it does not come. */
	private static void expect(String text) {
		boolean seen = TestMachine.waitFor(text, 5000);
		assertTrue(TestMachine.screen(), seen);
	}

	@Test
	public void printSeparators() {
		run("5 HOME", "10 PRINT \"A\";\"B\";: PRINT \"C\"", "20 PRINT 1,2", "30 X=3: PRINT \"X=\"X+1 \"Y\"",
				"40 PRINT", "50 ? 5/2;-2,", "60 PRINT \"Z\"");
		TestMachine.enter("");
		assertEquals("ABC", row(0));
		assertEquals("1               2", row(1));
		assertEquals("X=4Y", row(2));
		assertEquals("", row(3));
		assertEquals("2.5-2           Z", row(4));
	}

	@Test
	public void homeTabsAndInverse() {
		run("10 HOME: VTAB 5: HTAB 10: PRINT \"AB\";: INVERSE: PRINT \"C\": NORMAL", "20 HTAB 45: PRINT \"D\"");
		TestMachine.enter("");
		assertEquals("         ABC", row(4));
		assertEquals("    D", row(6));
		AppleVDU v = TestMachine.vdu();
		assertEquals(VideoAttribute.vaINVERSE, v.pokeToAttribute(v.TextMemory[v.XYToOffset(11, 4)]));
		assertEquals(VideoAttribute.vaNORMAL, v.pokeToAttribute(v.TextMemory[v.XYToOffset(10, 4)]));
		TestMachine.enter("VTAB 25");
		expect("?ILLEGAL QUANTITY ERROR");
	}

	@Test
	public void inputTwoValuesAndReenter() {
		run("10 INPUT \"A,B? \";A,B$: PRINT A*2;B$");
		expect("A,B? ");
		TestMachine.type("3,x y\r");
		expect("6x y");
		run("10 INPUT A,B", "20 PRINT \"SUM\"A+B");
		TestMachine.type("Q\r");
		expect("?REENTER");
		TestMachine.type("4\r");
		expect("??");
		TestMachine.type("5\r");
		expect("SUM9");
		TestMachine.enter("HOME");
		run("10 INPUT A$");
		TestMachine.type("AB\u0003");
		expect("?BREAK AT LINE 10");
		TestMachine.enter("");
	}

	@Test
	public void getOneKeyWithoutEcho() {
		run("10 HOME: GET K$: GET N: PRINT \"<\"K$;N*2\">\"");
		TestMachine.type("Z7");
		expect("<Z14>");
		TestMachine.enter("");
		assertEquals("<Z14>", row(0));
	}

	@Test
	public void saveLoadAndCatalog() {
		TestMachine.enter("10 PRINT \"HI\": REM X");
		TestMachine.enter("20 GOTO 10");
		TestMachine.enter("SAVE MyProg");
		assertTrue(new File(TestMachine.home(), "DiscoRunner/disk/myprog").exists());
		TestMachine.enter("NEW");
		TestMachine.enter("LOAD MYPROG");
		TestMachine.enter("HOME");
		TestMachine.enter("LIST");
		assertEquals("10 PRINT \"HI\": REM X", row(1));
		assertEquals("20 GOTO 10", row(2));
		TestMachine.enter("CATALOG");
		assertTrue(TestMachine.screen(), TestMachine.screen().contains("A MYPROG"));
		TestMachine.enter("LOAD NOSUCH");
		expect("?FILE NOT FOUND");
	}

	@Test
	public void dosWriteReadAndBload() throws Exception {
		run("10 D$ = CHR$(4): PRINT D$\"OPEN T\": PRINT D$\"WRITE T\": PRINT \"Hi there\": PRINT 12;\",\";345: PRINT D$\"CLOSE T\"",
				"20 PRINT D$\"OPEN T\": PRINT D$\"READ T\": INPUT S$: INPUT A,B: PRINT D$\"CLOSE T\": PRINT \"GOT \"S$;A+B");
		expect("GOT Hi there357");
		TestMachine.enter("");
		TestMachine.enter("CAT");
		assertTrue(TestMachine.screen(), TestMachine.screen().contains("T T"));
		File f = new File(TestMachine.home(), "DiscoRunner/disk/bin.s");
		Files.write(f.toPath(), new byte[] {1, 2, (byte) 200});
		TestMachine.enter("PRINT CHR$(4)\"BLOAD BIN,A768\"");
		int[] m = TestMachine.entity().Memory;
		assertEquals(200, m[770]);
		assertEquals(1, m[768]);
		// The address in hexadecimal, and after a space.
		TestMachine.enter("PRINT CHR$(4)\"BLOAD BIN,A$320\"");
		assertEquals(200, m[802]);
		TestMachine.enter("PRINT CHR$(4)\"BLOAD BIN, A832\"");
		assertEquals(200, m[834]);
	}

	@Test
	public void scrollGfxMovesTheRowsUpAndKeepsTheCursorOnTheBottomRow() {
		TestMachine.enter("PRINT \"ONE\"");
		AppleVDU vdu = TestMachine.vdu();
		vdu.scrollGFX();
		assertEquals("ONE", row(0));
		assertEquals("]", row(1));
		assertEquals(0, vdu.CursorX);
		assertEquals(23, vdu.CursorY);
		TestMachine.enter("HOME");
	}

	@Test
	public void dosErrorIsShown() {
		TestMachine.enter("PRINT CHR$(4)\"BLOAD NOFILE\": PRINT \"AFTER\"");
		assertEquals("?FILE NOT FOUND", row(2));
		assertEquals("]", row(3));
	}
}
