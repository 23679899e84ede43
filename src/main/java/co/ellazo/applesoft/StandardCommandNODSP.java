/*
 * Removes variable names from the caller's DspVars collection. With no arguments it clears the
 * whole collection; otherwise it splits the arguments at top-level commas and removes one name for
 * each part.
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

public class StandardCommandNODSP extends CoreCommand {

	/**
	 * NODSP v[,w...] stops showing these variables; NODSP alone stops showing all.
	 */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		if (tokens.size() == 0) {
			caller.DspVars.clear();
			return result;
		}
		for (TokenList tl : caller.SplitOnTokenWithBrackets(tokens, new Token(TokenType.ttSEPARATOR, ','))) {
			// Each part must be exactly one variable or keyword token, so NODSP A+1 fails with the
			// DSP statement's syntax message.
			if (tl.size() != 1 || !tl.lPeek().isType(TokenType.ttVARIABLE, TokenType.ttKEYWORD)) throw new ESyntaxError(StandardCommandDSP.syntaxError(caller));
			// The name is lower-cased first, so NODSP X and NODSP x remove the same entry.
			caller.DspVars.remove(PasUtil.LowerCase(tl.lPeek().Content));
		}
		return result;
	}

	public String syntax() {
		return "NODSP [VAR[,VAR...]]";
	}
}
