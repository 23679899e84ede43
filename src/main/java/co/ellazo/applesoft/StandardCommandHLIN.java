/*
 * Draws a horizontal lo-res line. The tokens before AT give the two x ends and those after give y.
 * The ends are ordered, range-checked against the 40 by 48 grid, and each block is plotted through
 * the PLOT helpers.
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

/** HLIN x1,x2 AT y: a row of lo-res blocks in the colour of COLOR=; the ends may come in either order. */
public class StandardCommandHLIN extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		int at = tokens.indexOf(TokenType.ttKEYWORD, "AT");
		if (at == -1) throw new ESyntaxError("SYNTAX ERROR");
		int[] xs = StandardCommandPLOT.values(caller, tokens.subList(0, at), 2);
		int y = StandardCommandPLOT.values(caller, tokens.subList(at + 1, tokens.size()), 1)[0];
		// Ordering the ends makes HLIN 30,10 AT 5 draw the same blocks, 10..30, as HLIN 10,30 AT
		// 5.
		int x1 = Math.min(xs[0], xs[1]);
		int x2 = Math.max(xs[0], xs[1]);
		// Both ends are checked before the loop, so an out-of-range end draws nothing.
		StandardCommandPLOT.check(x1, 39, y, 47);
		StandardCommandPLOT.check(x2, 39, y, 47);
		for (int x = x1; x <= x2; x++) StandardCommandPLOT.plot(caller, x, y);
		return result;
	}

	public String syntax() {
		return "HLIN x1,x2 AT y";
	}
}
