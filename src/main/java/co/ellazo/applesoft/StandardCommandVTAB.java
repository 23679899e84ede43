/*
 * Evaluates the row and checks it against the current video mode's row count. It then flushes
 * pending output and stores the row, zero-based, as the cursor row.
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

/** VTAB n: moves the cursor to screen row n (1..24). */
public class StandardCommandVTAB extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		Token t = caller.ParseTokensForResult(tokens);
		if (!t.IsNumeric()) throw new ESyntaxError("SYNTAX ERROR");
		int n = t.asInteger();
		if (n < 1 || n > caller.VDU.VideoMode.Rows) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		// The flush comes first, so text already written is sent out before the cursor moves.
		caller.VDU.flush();
		// VTAB 1 sets CursorY to 0 and VTAB 24 sets it to 23; the column is left alone.
		caller.VDU.CursorY = n - 1;
		return result;
	}

	public String syntax() {
		return "VTAB row";
	}
}
