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
import co.ellazo.babblecore.VariableType;

/**
 * GET v: waits for one key, without echo. A string variable gets the character, a numeric one
 * the value of a digit (anything else is a SYNTAX ERROR, as on the Apple II).
 */
public class StandardCommandGET extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		// Only the first token is checked, so an element such as A$(1) passes through to assign.
		if (tokens.size() == 0 || tokens.get(0).Type != TokenType.ttVARIABLE) throw new ESyntaxError("SYNTAX ERROR");
		// Flushed first so earlier output is on screen before the wait.
		caller.VDU.flush();
		int k = StandardCommandINPUT.readKey(caller, LPC);
		Token value;
		if (Entity.kindOfName(tokens.get(0).Content) == VariableType.vtSTRING) {
			// The key code becomes a one-character string.
			value = new Token(TokenType.ttSTRING, (char) k);
		} else {
			// Only digits are accepted for numeric names: key 7 stores 7.
			if (k < '0' || k > '9') throw new ESyntaxError("SYNTAX ERROR");
			value = new Token(TokenType.ttNUMBER, (char) k);
		}
		StandardCommandINPUT.assign(env, caller, tokens, value, Scope, LPC);
		return result;
	}

	public String syntax() {
		return "GET var";
	}
}
