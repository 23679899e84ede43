/*
 * Returns through the caller's Return method. A false result becomes RETURN WITHOUT GOSUB ERROR,
 * the same message POP uses.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;

public class StandardCommandRETURN extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		if (!caller.Return()) throw new ESyntaxError("RETURN WITHOUT GOSUB ERROR");
		return result;
	}

	public String syntax() {
		return "RETURN";
	}
}
