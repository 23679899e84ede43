/*
 * Defines a multi-argument user function. It checks the form FN name(args) = expression and
 * collects the argument names in lower case. The body tokens are stored unevaluated in the
 * entity's MultiArgFunc map under the function name, replacing any earlier function of that name.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.MultiArgumentFunction;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;
import co.ellazo.utils.PasUtil;

public class StandardCommandDECLARE extends CoreCommand {

	/**
	 * DECLARE FN name(a[,b...]) = expression: a user function that FN name(...) evaluates.
	 */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		int eq = tokens.indexOf(TokenType.ttASSIGNMENT, "=");
		// FN, the name, = and one body token make at least four tokens, with the name at index 1,
		// so eq must be 2 or more and not last. DECLARE FN F = 1 passes with no arguments.
		if (tokens.size() < 4 || eq < 2 || eq == tokens.size() - 1 || !tokens.get(0).Content.equalsIgnoreCase("fn")
				|| tokens.get(1).Type != TokenType.ttVARIABLE) throw new ESyntaxError("SYNTAX ERROR");
		String name = PasUtil.LowerCase(tokens.get(1).Content);
		TStringList args = new TStringList();
		TokenList head = tokens.subList(2, eq);
		if (head.size() > 0) {
			// The bracket pair must hold at least one token, so FN F() is rejected.
			if (head.size() < 3 || !head.lPeek().Content.equals("(") || !head.rPeek().Content.equals(")")) throw new ESyntaxError("SYNTAX ERROR");
			for (TokenList a : caller.SplitOnTokenWithBrackets(head.subList(1, head.size() - 1), new Token(TokenType.ttSEPARATOR, ','))) {
				// Each argument must be a single plain variable, so FN F(A,B+1) fails on B+1.
				if (a.size() != 1 || a.lPeek().Type != TokenType.ttVARIABLE) throw new ESyntaxError("SYNTAX ERROR");
				args.add(PasUtil.LowerCase(a.lPeek().Content));
			}
		}
		caller.MultiArgFunc.put(name, new MultiArgumentFunction(name, args, tokens.subList(eq + 1, tokens.size())));
		return result;
	}

	public String syntax() {
		return "DECLARE FN NAME(A[,B...]) = EXPRESSION";
	}
}
