package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;

public class StandardCommandONERR extends CoreCommand {

	/** ONERR GOTO n: later errors of the running program jump to line n instead of stopping it. */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		// GOTO must be the very first token; -1 (no GOTO) fails here too.
		if (tokens.indexOf(TokenType.ttKEYWORD, "GOTO") != 0) throw new ESyntaxError("SYNTAX ERROR");
		// Drops GOTO, so only the line number is left.
		tokens.shift();
		// Only the line is stored; nothing jumps until an error happens.
		caller.OnErrLine = StandardCommandGOTO.lineNumber(caller, tokens);
		return result;
	}

	public String syntax() {
		return "ONERR GOTO N";
	}
}
