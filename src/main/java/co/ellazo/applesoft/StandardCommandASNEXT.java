package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.LoopState;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenListArray;
import co.ellazo.babblecore.TokenType;

public class StandardCommandASNEXT extends CoreCommand {

	/**
	 * NEXT [V[,W...]]: adds the step to the loop variable and goes back to the loop body while the
	 * variable is not past the limit. A finished loop is dropped and the next name is handled.
	 */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		TokenListArray names = caller.SplitOnTokenWithBrackets(tokens, new Token(TokenType.ttSEPARATOR, ','));
		for (TokenList tl : names) {
			int idx;
			// A bare NEXT takes the newest loop; with no loops idx is -1 and gives NEXT WITHOUT
			// FOR ERROR.
			if (tl.size() == 0 && names.size() == 1) {
				idx = caller.LoopStack.size() - 1;
			} else if (tl.size() == 1 && tl.get(0).isType(TokenType.ttVARIABLE, TokenType.ttKEYWORD)) {
				idx = StandardCommandASFOR.findLoop(caller, tl.get(0).Content);
			} else {
				throw new ESyntaxError("SYNTAX ERROR");
			}
			if (idx < 0) throw new ESyntaxError("NEXT WITHOUT FOR ERROR");
			// Loops opened inside this one are left for good.
			while (caller.LoopStack.size() > idx + 1) {
				caller.LoopStack.remove(caller.LoopStack.size() - 1);
			}
			LoopState ls = caller.LoopStack.get(idx);
			Token tvar = new Token(TokenType.ttVARIABLE, ls.VarName);
			TokenList read = new TokenList();
			read.push(tvar);
			// The variable is read through the parser, so a change made inside the loop body
			// counts.
			double v = caller.ParseTokensForResult(read).asExtended() + ls.Step;
			TokenList clause = new TokenList();
			clause.push(tvar);
			clause.push(new Token(TokenType.ttASSIGNMENT, '='));
			clause.push(new Token(TokenType.ttNUMBER, Double.toString(v)));
			caller.Dialect.ImpliedAssign.execute(env, caller, clause, Scope, LPC);
			// The stored value decides, compared as the Apple II does: done when the sign of
			// (value - limit) equals the sign of the step.
			v = caller.ParseTokensForResult(read).asExtended();
			// With FOR I = 1 TO 3, at 3 the sign of 3 - 3 is 0, not 1, so the loop goes on; at 4
			// both signs are 1 and it ends. A step of 0 ends only when the value equals the limit.
			if (Math.signum(v - ls.Finish) != Math.signum(ls.Step)) {
				caller.Jump(ls.Entry);
				return result;
			}
			caller.LoopStack.remove(idx);
			// The loop variable and step now follow the loop left on top.
			if (caller.LoopStack.size() > 0) {
				caller.LoopVariable = caller.LoopStack.get(caller.LoopStack.size() - 1).VarName;
				caller.LoopStep = caller.LoopStack.get(caller.LoopStack.size() - 1).Step;
			}
		}
		return result;
	}

	public String syntax() {
		return "NEXT [V[,W...]]";
	}
}
