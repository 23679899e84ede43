/*
 * Checks Applesoft arrays, DATA and READ, assignment errors, user functions and the DSP display by
 * entering lines on a freshly reset TestMachine and matching the screen with shows().
 */
package co.ellazo.applesoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.ellazo.TestMachine;

import org.junit.Before;
import org.junit.Test;

public class DataTest {

	@Before
	public void setUp() {
		TestMachine.start();
		TestMachine.reset();
	}

	/** The screen holds these whole lines, one after another. */
	private static void shows(String lines) {
		String s = TestMachine.screen() + "\n";
		// The block must follow a newline, so it cannot start on the top row; the appended newline
		// lets it end on the bottom row.
		assertTrue(s, s.contains("\n" + lines + "\n"));
	}

	@Test
	public void arraysKeepValues() {
		TestMachine.enter("DIM A(5), B$(3,4)");
		TestMachine.enter("A(5)=7: B$(3,4)=\"HI\": LET B$(0,1)=\"LO\": C(10)=2: D%(1)=-3.7");
		TestMachine.enter("PRINT A(5);B$(3,4);B$(0,1);A(0);B$(1,1);C(10);D%(1)");
		// 7, HI, LO, then 0 for unset A(0), nothing for empty B$(1,1), 2 for C(10) made without
		// DIM, and -3 as D%(1) truncates -3.7.
		shows("7HILO02-3");
	}

	@Test
	public void dataReadRestore() {
		TestMachine.enter("10 DATA 1,\"HELLO, WORLD\" , 2.5");
		TestMachine.enter("20 READ A,B$,C: PRINT A;B$;C");
		TestMachine.enter("30 RESTORE: READ D: PRINT D");
		TestMachine.enter("40 READ X$,Y,Z(2): PRINT X$;Y;Z(2)");
		TestMachine.enter("50 DATA -9,ABC");
		TestMachine.enter("60 READ W$: PRINT W$: READ V");
		TestMachine.enter("RUN");
		shows("1HELLO, WORLD2.5\n1\nHELLO, WORLD2.5-9\nABC\n?OUT OF DATA ERROR AT LINE 60");
	}

	@Test
	public void assignmentErrors() {
		TestMachine.enter("DIM A(3): A(3)=1");
		TestMachine.enter("A(4)=1");
		TestMachine.enter("DIM A(2)");
		TestMachine.enter("A$=1");
		TestMachine.enter("B=\"X\"");
		TestMachine.enter("I%=40000");
		TestMachine.enter("PRINT A(3)");
		TestMachine.enter("10 DATA ABC");
		TestMachine.enter("READ N");
		shows("]A(4)=1\n?BAD SUBSCRIPT ERROR");
		shows("]DIM A(2)\n?REDIM'D ARRAY ERROR");
		shows("]A$=1\n?TYPE MISMATCH ERROR");
		shows("]B=\"X\"\n?TYPE MISMATCH ERROR");
		shows("]I%=40000\n?ILLEGAL QUANTITY ERROR");
		// A(3) still holds 1, so the refused DIM left the array as it was.
		shows("]PRINT A(3)\n1");
		shows("]READ N\n?SYNTAX ERROR");
	}

	@Test
	public void userFunctionAndShortNames() {
		TestMachine.enter("X=5: DECLARE FN AD(X,Y) = X*10+Y");
		TestMachine.enter("PRINT FN AD(3,4);X");
		TestMachine.enter("SCORE=5: SC=SC+1: SCALE=3: PRINT SCORE;SCALE");
		TestMachine.enter("SPEED=200");
		assertEquals(200, TestMachine.vdu().Speed);
		TestMachine.enter("SPEED=0");
		// FN AD(3,4) is 34 while X stays 5; SCORE reads 6 after SC=SC+1, so it names SC's
		// variable, while SCALE keeps 3.
		shows("345");
		shows("63");
	}

	@Test
	public void dspShowsAssignments() {
		TestMachine.enter("LANG INTEGER");
		try {
			TestMachine.enter("10 DSP X,Y: X=5: PRINT \"A\";: Y=7");
			TestMachine.enter("20 NODSP X: X=6: Y=8");
			TestMachine.enter("RUN");
			// NODSP X hides X=6 but Y=8 still shows, and the Y=7 display takes its own row after
			// the PRINT ending in a semicolon.
			shows("#10 X=5\nA\n#10 Y=7\n#20 Y=8");
		} finally {
			TestMachine.enter("LANG APPLESOFT");
		}
	}
}
