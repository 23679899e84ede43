package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;

public class StandardCommandSTOP extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		// CONT goes on with the statement after STOP; the message is ?BREAK AT LINE n.
		caller.SetBreak(caller.GetNextStatement(LPC));
		throw new ESyntaxError("BREAK");
	}

	public String syntax() {
		return "STOP";
	}
}
