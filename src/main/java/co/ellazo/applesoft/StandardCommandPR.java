/*
 * Evaluates the slot number, flushes pending output, and passes the text PR#n to the dialect. How
 * each slot is handled is decided there.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Token;

/** PR#n: handed to the dialect's DOS commands (0 = 40 columns, 3 = 80). */
public class StandardCommandPR extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		Token n = caller.ParseTokensForResult(tokens);
		if (!n.IsNumeric()) throw new ESyntaxError("SYNTAX ERROR");
		// Flushing first means text written before the switch is sent out before the dialect
		// changes anything.
		caller.VDU.flush();
		caller.Dialect.processDynamicCommand(caller, "PR#" + n.asInteger());
		return result;
	}

	public String syntax() {
		return "PR# slot";
	}
}
