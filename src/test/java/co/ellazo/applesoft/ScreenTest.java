package co.ellazo.applesoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.ellazo.TestMachine;
import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.VideoAttribute;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class ScreenTest {

	@Before
	public void setUp() {
		TestMachine.start();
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

	private static String var(String name) {
		return TestMachine.entity().GetVar(name).getContentScalar();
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
		assertTrue(TestMachine.waitFor("?ILLEGAL QUANTITY ERROR", 2000));
	}

	@Test
	public void inputTwoValuesAndReenter() {
		run("10 INPUT \"A,B? \";A,B$: PRINT A*2;B$");
		assertTrue(TestMachine.waitFor("A,B? ", 3000));
		TestMachine.type("3,x y\r");
		assertTrue(TestMachine.waitFor("6X Y", 3000));
		run("10 INPUT A,B", "20 PRINT \"SUM\"A+B");
		TestMachine.type("Q\r");
		assertTrue(TestMachine.waitFor("?REENTER", 3000));
		TestMachine.type("4\r");
		assertTrue(TestMachine.waitFor("??", 3000));
		TestMachine.type("5\r");
		assertTrue(TestMachine.waitFor("SUM9", 3000));
		TestMachine.enter("");
	}

	@Test
	public void getOneKeyWithoutEcho() {
		run("10 HOME: GET K$: GET N: PRINT \"<\"K$;N*2\">\"");
		TestMachine.type("Z7");
		assertTrue(TestMachine.waitFor("<Z14>", 3000));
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
		assertTrue(TestMachine.waitFor("?FILE NOT FOUND", 2000));
	}

	@Test
	public void dosWriteReadAndBload() throws Exception {
		run("10 D$ = CHR$(4): PRINT D$\"OPEN T\": PRINT D$\"WRITE T\": PRINT 12: PRINT 345: PRINT D$\"CLOSE T\"",
				"20 PRINT D$\"OPEN T\": PRINT D$\"READ T\": INPUT A,B: PRINT D$\"CLOSE T\": PRINT \"GOT\"A+B");
		assertTrue(TestMachine.waitFor("GOT357", 5000));
		TestMachine.enter("");
		TestMachine.enter("CAT");
		assertTrue(TestMachine.screen(), TestMachine.screen().contains("T T"));
		File f = new File(TestMachine.home(), "DiscoRunner/disk/bin.s");
		Files.write(f.toPath(), new byte[] {1, 2, (byte) 200});
		TestMachine.enter("PRINT CHR$(4)\"BLOAD BIN,A768\"");
		int[] m = TestMachine.entity().Memory;
		assertEquals(200, m[770]);
		assertEquals(1, m[768]);
	}
}
