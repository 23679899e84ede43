package co.ellazo.applesoft;

import co.ellazo.appleinteger.DiaAppleInteger;
import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.Dialect;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;

public class StandardCommandDIALECT extends CoreCommand {

	public StandardCommandDIALECT() {
		NoTokens = true;
	}

	/** LANG name: switches to the dialect whose title is name (Applesoft or Integer). */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		// Exactly one token, the name as typed.
		if (tokens.size() != 1) throw new ESyntaxError("SYNTAX ERROR");
		String name = tokens.get(0).Content.trim();
		// A new dialect object is built for each attempt, so a switch starts from a fresh dialect.
		Dialect[] candidates = {new DiaApplesoft(), new DiaAppleInteger()};
		for (Dialect d : candidates) {
			// Init runs before the title is compared.
			d.Init();
			if (d.Title.equalsIgnoreCase(name)) {
				// Clears the program and variables and shows the dialect's banner and prompt.
				caller.SetDialect(d);
				return result;
			}
		}
		// No title matched, and the dialect is left unchanged.
		throw new ESyntaxError("SYNTAX ERROR");
	}

	public String syntax() {
		return "LANG NAME";
	}
}
