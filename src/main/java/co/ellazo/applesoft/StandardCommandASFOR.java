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
import co.ellazo.babblecore.TokenType;
import co.ellazo.babblecore.VariableType;
import co.ellazo.utils.PasUtil;

public class StandardCommandASFOR extends CoreCommand {

	/**
	 * FOR V = a TO b [STEP c]. The body always runs once; NEXT decides whether it runs again.
	 */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		// The first =, TO and STEP in the statement decide how it splits.
		int eq_idx = tokens.indexOf(TokenType.ttASSIGNMENT, "=");
		int to_idx = tokens.indexOf(TokenType.ttKEYWORD, "TO");
		int step_idx = tokens.indexOf(TokenType.ttKEYWORD, "STEP");
		// The shortest form, V = a TO b, is 5 tokens, with the variable alone before the =.
		if (tokens.size() < 5 || eq_idx != 1 || to_idx < eq_idx + 2) throw new ESyntaxError("SYNTAX ERROR");
		Token tvar = tokens.get(0);
		if (!tvar.isType(TokenType.ttVARIABLE, TokenType.ttKEYWORD)) throw new ESyntaxError("SYNTAX ERROR");
		String name = PasUtil.LowerCase(tvar.Content);
		// A string loop variable is rejected before any expression is parsed.
		if (Entity.kindOfName(name) == VariableType.vtSTRING) throw new ESyntaxError("TYPE MISMATCH ERROR");
		// Without STEP the limit runs to the end of the statement.
		if (step_idx == -1) step_idx = tokens.size();
		// At least one token must come between TO and STEP, and STEP must be followed by an
		// expression.
		if (step_idx < to_idx + 2 || step_idx == tokens.size() - 1) throw new ESyntaxError("SYNTAX ERROR");

		Token tlo = caller.ParseTokensForResult(tokens.subList(eq_idx + 1, to_idx));
		Token thi = caller.ParseTokensForResult(tokens.subList(to_idx + 1, step_idx));
		double step = 1.0;
		if (step_idx < tokens.size()) {
			Token stepv = caller.ParseTokensForResult(tokens.subList(step_idx + 1, tokens.size()));
			if (!stepv.IsNumeric()) throw new ESyntaxError("TYPE MISMATCH ERROR");
			step = stepv.asExtended();
		}
		// Checked only after all three expressions are parsed, so an error in the limit or step is
		// raised first.
		if (!tlo.IsNumeric() || !thi.IsNumeric()) throw new ESyntaxError("TYPE MISMATCH ERROR");

		// A FOR on a variable that already loops drops that loop and every newer one.
		int idx = findLoop(caller, name);
		while (idx > -1 && caller.LoopStack.size() > idx) {
			caller.LoopStack.remove(caller.LoopStack.size() - 1);
		}

		// The start value goes through the dialect's assignment: V = start.
		TokenList clause = new TokenList();
		clause.push(new Token(TokenType.ttVARIABLE, tvar.Content));
		clause.push(new Token(TokenType.ttASSIGNMENT, '='));
		clause.push(tlo);
		// The dialect's own assignment applies its rules and errors for = to the start value.
		caller.Dialect.ImpliedAssign.execute(env, caller, clause, Scope, LPC);

		LoopState ls = new LoopState();
		ls.VarName = name;
		ls.Start = tlo.asExtended();
		ls.Finish = thi.asExtended();
		ls.Step = step;
		ls.Code = Scope;
		// The loop body begins at the statement after this FOR.
		ls.Entry = caller.GetNextStatement(LPC);
		caller.LoopStack.add(ls);
		// These follow the newest loop, the one just added.
		caller.LoopVariable = ls.VarName;
		caller.LoopStep = ls.Step;
		return result;
	}

	/** The newest loop on the variable name (compared by its significant characters), or -1. */
	public static int findLoop(Entity caller, String name) {
		String n = caller.Local.generateCompliantName(PasUtil.LowerCase(name));
		for (int i = caller.LoopStack.size() - 1; i >= 0; i--) {
			if (caller.Local.generateCompliantName(caller.LoopStack.get(i).VarName).equals(n)) return i;
		}
		return -1;
	}

	public String syntax() {
		return "FOR V = N1 TO N2 [STEP N3]";
	}
}
