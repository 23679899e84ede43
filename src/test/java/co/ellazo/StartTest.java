/*
 * Boots the shared test machine and checks for the banner and a ']' prompt row.
 */
package co.ellazo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void showsBannerAndPrompt() {
		TestMachine.start();
		String s = TestMachine.screen();
		assertTrue(s, s.contains("Floating Point BASIC"));
		// The leading newline lets a prompt on the first row match as well.
		assertTrue(s, ("\n" + s).contains("\n]"));
	}
}
