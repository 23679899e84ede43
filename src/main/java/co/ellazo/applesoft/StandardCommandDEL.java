/*
 * Deletes program lines by storing empty text for each existing line number between the two
 * bounds.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;

public class StandardCommandDEL extends CoreCommand {

	/** DEL a,b: deletes the program lines a..b (DEL a deletes line a, as Integer BASIC does). */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		int comma = tokens.indexOf(TokenType.ttSEPARATOR, ",");
		// A comma at the start or end leaves a bound empty, as in DEL ,20, and is a syntax error.
		if (comma == 0 || comma == tokens.size() - 1) throw new ESyntaxError("SYNTAX ERROR");
		// Each bound is worked out by GOTO's lineNumber, and a single number serves as both
		// bounds.
		int from = StandardCommandGOTO.lineNumber(caller, comma == -1 ? tokens : tokens.subList(0, comma));
		int to = comma == -1 ? from : StandardCommandGOTO.lineNumber(caller, tokens.subList(comma + 1, tokens.size()));
		for (int line : caller.Program.range(from, to).keySet()) {
			caller.StoreLine(line, "");
		}
		return result;
	}

	public String syntax() {
		return "DEL A,B";
	}
}
