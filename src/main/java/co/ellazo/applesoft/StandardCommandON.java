/*
 * Evaluates the selector that comes before GOTO or GOSUB and picks one target from the
 * comma-separated list after that keyword. It then jumps there with Goto, or calls it with the
 * GOSUB helper.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenListArray;
import co.ellazo.babblecore.TokenType;

public class StandardCommandON extends CoreCommand {

	/** ON x GOTO|GOSUB l1,l2...: goes to the x-th line; an x of 0 or past the list goes on. */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		int go_idx = tokens.indexOf(TokenType.ttKEYWORD, "GOTO");
		int sub_idx = tokens.indexOf(TokenType.ttKEYWORD, "GOSUB");
		// GOSUB is chosen when there is no GOTO, or when GOSUB comes first; ON X GOSUB 10,20 has
		// go_idx -1, so gosub is true.
		boolean gosub = go_idx == -1 || (sub_idx != -1 && sub_idx < go_idx);
		int kw_idx = gosub ? sub_idx : go_idx;
		// A kw_idx of -1 (neither keyword) or 0 (no selector before the keyword) is a syntax
		// error.
		if (kw_idx < 1) throw new ESyntaxError("SYNTAX ERROR");
		Token x = caller.ParseTokensForResult(tokens.subList(0, kw_idx));
		if (!x.IsNumeric()) throw new ESyntaxError("TYPE MISMATCH ERROR");
		int n = x.asInteger();
		if (n < 0 || n > 255) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		TokenListArray lines = caller.SplitOnTokenWithBrackets(tokens.subList(kw_idx + 1, tokens.size()), new Token(TokenType.ttSEPARATOR, ','));
		// With targets 100,200,300, an n of 2 goes to 200, while an n of 0 or 4 falls through to
		// the next statement.
		if (n == 0 || n > lines.size()) return result;
		int line = StandardCommandGOTO.lineNumber(caller, lines.get(n - 1));
		if (gosub) {
			StandardCommandGOSUB.gosub(caller, line);
		} else {
			caller.Goto(line);
		}
		return result;
	}

	public String syntax() {
		return "ON X GOTO|GOSUB N1[,N2...]";
	}
}
