/*
 * Registers variables for assignment tracing. Each comma-separated name is lower-cased and added
 * to the caller's DspVars, which the shared assignment code checks after every store. The error
 * text follows the caller's dialect.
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
import co.ellazo.babblecore.TokenType;
import co.ellazo.utils.PasUtil;

public class StandardCommandDSP extends CoreCommand {

	/**
	 * DSP v[,w...]: the running program shows each assignment to these variables.
	 */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		if (tokens.size() == 0) throw new ESyntaxError(syntaxError(caller));
		for (TokenList tl : caller.SplitOnTokenWithBrackets(tokens, new Token(TokenType.ttSEPARATOR, ','))) {
			// Each item must be exactly one name token, so an indexed name such as A(1) or an
			// expression is rejected.
			if (tl.size() != 1 || !tl.lPeek().isType(TokenType.ttVARIABLE, TokenType.ttKEYWORD)) throw new ESyntaxError(syntaxError(caller));
			caller.DspVars.add(PasUtil.LowerCase(tl.lPeek().Content));
		}
		return result;
	}

	/** Shared by both dialects, so the message is the caller's. */
	static String syntaxError(Entity caller) {
		// Any dialect other than DiaApplesoft gets the shorter wording.
		return caller.Dialect instanceof DiaApplesoft ? "SYNTAX ERROR" : "SYNTAX ERR";
	}

	public String syntax() {
		return "DSP VAR[,VAR...]";
	}
}
