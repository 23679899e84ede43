/*
 * Resets the DATA pointer kept on the caller. A null DataPC makes READ's search begin again at the
 * program's lowest line, with item 0.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;

public class StandardCommandRESTORE extends CoreCommand {

	/**
	 * The next READ starts again at the program's first DATA item.
	 */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		caller.DataPC = null;
		caller.DataItem = 0;
		return result;
	}

	public String syntax() {
		return "RESTORE";
	}
}
