/*
 * Runs the IF statement. The condition runs up to THEN or a bare GOTO and counts as true when it
 * is a nonzero number or a nonempty string. The chosen clause is handed back to the dialect as a
 * direct command. A false condition with no ELSE jumps to the next stored line instead.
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

public class StandardCommandIF extends CoreCommand {

	/**
	 * IF c THEN stmt|n [ELSE stmt|n], or IF c GOTO n. A false condition without ELSE skips the rest
	 * of the line.
	 */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		int then_pos = tokens.indexOf(TokenType.ttKEYWORD, "THEN");
		int goto_pos = tokens.indexOf(TokenType.ttKEYWORD, "GOTO");
		int else_pos = tokens.indexOf(TokenType.ttKEYWORD, "ELSE");
		int from_index;
		int cond_end;
		// THEN wins when it comes before any GOTO, so IF A THEN GOTO 10 keeps its GOTO inside the
		// clause.
		if (then_pos != -1 && (goto_pos == -1 || then_pos < goto_pos)) {
			cond_end = then_pos;
			from_index = then_pos + 1;
		} else if (goto_pos != -1) {
			// IF c GOTO n: the GOTO stays in the clause.
			cond_end = goto_pos;
			from_index = goto_pos;
		} else {
			throw new ESyntaxError("SYNTAX ERROR");
		}
		if (cond_end == 0) throw new ESyntaxError("SYNTAX ERROR");
		Token res = caller.ParseTokensForResult(tokens.subList(0, cond_end));
		boolean truth = res.IsNumeric() ? res.asExtended() != 0 : res.Content.length() > 0;

		if (!truth && else_pos == -1) {
			// Jumping to statement 0 of the following line skips every remaining statement on this
			// line.
			caller.Jump(new CodeRef(Scope.nextLine(LPC.Line), 0, 0));
			return result;
		}
		int to_index = tokens.size();
		if (truth && else_pos != -1) {
			to_index = else_pos;
		} else if (!truth) {
			// On a false condition the clause starts after ELSE and runs to the end; with a true
			// one it stops at ELSE.
			from_index = else_pos + 1;
		}
		if (to_index < from_index) throw new ESyntaxError("SYNTAX ERROR");
		TokenList clause = tokens.subList(from_index, to_index);
		if (clause.size() == 0) throw new ESyntaxError("SYNTAX ERROR");
		// A lone line number means GOTO that line.
		if (clause.size() == 1 && clause.get(0).isType(TokenType.ttNUMBER, TokenType.ttINTEGER)) {
			clause.unShift(new Token(TokenType.ttKEYWORD, "GOTO"));
		}
		caller.Dialect.executeDirectCommand(clause, caller, Scope, LPC);
		return result;
	}

	public String syntax() {
		return "IF C THEN STMT|N [ELSE STMT|N]";
	}
}
