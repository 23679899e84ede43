/*
 * Handles NEW by calling New on the calling entity. Any tokens after the keyword are never read,
 * and the result is always 0.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;

public class StandardCommandNEW extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		caller.New();
		return result;
	}

	public String syntax() {
		return "NEW";
	}
}
