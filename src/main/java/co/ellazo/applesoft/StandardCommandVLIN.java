/*
 * Finds the AT keyword and evaluates the two row ends before it and the column after it with
 * PLOT's helpers. It then orders the ends, checks them against the 40 by 48 grid, and plots each
 * block.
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

/** VLIN y1,y2 AT x: a column of lo-res blocks in the colour of COLOR=; the ends may come in either order. */
public class StandardCommandVLIN extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		int at = tokens.indexOf(TokenType.ttKEYWORD, "AT");
		// Without AT the statement cannot be split, so it is a syntax error.
		if (at == -1) throw new ESyntaxError("SYNTAX ERROR");
		int[] ys = StandardCommandPLOT.values(caller, tokens.subList(0, at), 2);
		int x = StandardCommandPLOT.values(caller, tokens.subList(at + 1, tokens.size()), 1)[0];
		// For example, VLIN 30,10 AT 5 gives y1 10 and y2 30, which plots 21 blocks.
		int y1 = Math.min(ys[0], ys[1]);
		int y2 = Math.max(ys[0], ys[1]);
		// Both ends are checked before any plotting, so an out-of-range line draws nothing.
		StandardCommandPLOT.check(x, 39, y1, 47);
		StandardCommandPLOT.check(x, 39, y2, 47);
		for (int y = y1; y <= y2; y++) StandardCommandPLOT.plot(caller, x, y);
		return result;
	}

	public String syntax() {
		return "VLIN y1,y2 AT x";
	}
}
