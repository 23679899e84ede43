package co.ellazo.applesoft;

import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenListArray;
import co.ellazo.babblecore.TokenType;
import co.ellazo.babblecore.Variable;

/**
 * PLOT x,y: one lo-res block in the colour of COLOR= (x 0..39, y 0..47). The helpers are shared
 * by the other graphics statements.
 */
public class StandardCommandPLOT extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		// Both coordinates are evaluated before either is range-checked.
		int[] p = values(caller, tokens, 2);
		check(p[0], 39, p[1], 47);
		plot(caller, p[0], p[1]);
		return result;
	}

	/** n comma-separated expressions as whole numbers; a missing or extra one is a SYNTAX ERROR. */
	static int[] values(Entity caller, TokenList tokens, int n) throws Exception {
		TokenListArray parts = caller.SplitOnTokenWithBrackets(tokens, new Token(TokenType.ttSEPARATOR, ','));
		// Counting the parts makes PLOT 1 and PLOT 1,2,3 both syntax errors.
		if (parts.size() != n) throw new ESyntaxError("SYNTAX ERROR");
		int[] result = new int[n];
		for (int i = 0; i < n; i++) {
			// Catches a trailing or doubled comma, as in PLOT 1, which still splits into two
			// parts.
			if (parts.get(i).size() == 0) throw new ESyntaxError("SYNTAX ERROR");
			result[i] = caller.ParseTokensForResult(parts.get(i)).asInteger();
		}
		return result;
	}

	/** x 0..maxx and y 0..maxy, else ILLEGAL QUANTITY ERROR. */
	static void check(int x, int maxx, int y, int maxy) throws ESyntaxError {
		// Both bounds are inclusive: x 39 and y 47 are allowed.
		if (x < 0 || x > maxx || y < 0 || y > maxy) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
	}

	/** The whole value of a variable such as color or hcolor, 0 when it does not exist. */
	static int varValue(Entity caller, String name) {
		int result = 0;
		Variable v = caller.GetVar(name);
		// The stored value is turned into a number token first, so the same conversion applies as
		// for literals.
		if (v != null) result = new Token(TokenType.ttNUMBER, v.getContentScalar()).asInteger();
		return result;
	}

	static void plot(Entity caller, int x, int y) {
		((AppleVDU) caller.VDU).grplot(x, y, varValue(caller, "color"));
	}

	public String syntax() {
		return "PLOT x,y";
	}
}
