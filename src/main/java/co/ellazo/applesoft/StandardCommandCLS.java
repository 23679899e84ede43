package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;

/** HOME: clears the text window and puts the cursor at its top left. */
public class StandardCommandCLS extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		// Output still waiting is flushed first, so it lands before the screen is cleared.
		caller.VDU.flush();
		caller.VDU.clrHome();
		return result;
	}

	public String syntax() {
		return "HOME";
	}
}
