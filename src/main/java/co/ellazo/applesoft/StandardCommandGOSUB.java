/*
 * Starts a subroutine call. The target line comes from the shared GOTO helper and is checked to
 * exist. The caller then enters a new call at that line's first statement, keeping the same
 * program, variable prefix and dialect.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.EntityState;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;

public class StandardCommandGOSUB extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		gosub(caller, StandardCommandGOTO.lineNumber(caller, tokens));
		return result;
	}

	/** Runs the program from line, to come back after the current statement on RETURN. Also used by ON. */
	public static void gosub(Entity caller, int line) throws Exception {
		// Checking first gives UNDEF'D STATEMENT ERROR before Call is made.
		if (!caller.Program.hasLine(line)) throw new ESyntaxError("UNDEF'D STATEMENT ERROR");
		caller.Call(new CodeRef(line, 0, 0), caller.Program, EntityState.esRUNNING, true, caller.VarPrefix, null, caller.Dialect);
	}

	public String syntax() {
		return "GOSUB N";
	}
}
