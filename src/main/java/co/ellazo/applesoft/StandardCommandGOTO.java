/*
 * Jumps to a line whose number comes from evaluating the argument tokens; the lineNumber helper is
 * also used by GOSUB and EDIT.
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

public class StandardCommandGOTO extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		caller.Goto(lineNumber(caller, tokens));
		return result;
	}

	/** The line number the tokens give (Integer BASIC allows an expression); none is a SYNTAX ERROR. */
	public static int lineNumber(Entity caller, TokenList tokens) throws Exception {
		if (tokens.size() == 0) throw new ESyntaxError("SYNTAX ERROR");
		Token t = caller.ParseTokensForResult(tokens);
		if (!t.IsNumeric()) throw new ESyntaxError("SYNTAX ERROR");
		return t.asInteger();
	}

	public String syntax() {
		return "GOTO N";
	}
}
