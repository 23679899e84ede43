package co.ellazo.applesoft;

import co.ellazo.applehardware.AppleHiRES;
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

import peldetro.IndexedVideoBuffer;

/**
 * HPLOT x,y [TO x,y ...] and HPLOT TO x,y [TO ...]: points and lines on the page being drawn, in
 * the colour of HCOLOR= (0..7). A leading TO starts from the last point plotted.
 */
public class StandardCommandHPLOT extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		AppleVDU vdu = (AppleVDU) caller.VDU;
		// CurrentPage % 2 picks bitmap 0 or 1.
		IndexedVideoBuffer bm = vdu.BitmapMemory[vdu.CurrentPage % 2];
		// The colour is checked once, before anything is drawn.
		int c = hcolor(caller);
		// "1,2 TO 3,4" splits into [1,2] and [3,4]; "TO 3,4" splits into an empty part and [3,4].
		TokenListArray parts = caller.SplitOnTokenWithBrackets(tokens, new Token(TokenType.ttKEYWORD, "TO"));
		for (int i = 0; i < parts.size(); i++) {
			// Only the part before the first TO may be empty (HPLOT TO x,y).
			if (i == 0 && parts.get(0).size() == 0 && parts.size() > 1) continue;
			int[] p = StandardCommandPLOT.values(caller, parts.get(i), 2);
			StandardCommandPLOT.check(p[0], 279, p[1], 191);
			// The first part plots a single point; each later part draws a line from the last
			// point plotted.
			if (i == 0) AppleHiRES.hgrPlot(bm, p[0], p[1], c);
			else AppleHiRES.hgrLine(bm, AppleHiRES.LASTX, AppleHiRES.LASTY, p[0], p[1], c);
		}
		return result;
	}

	/** The colour of HCOLOR=, 0..7, else ILLEGAL QUANTITY ERROR. */
	static int hcolor(Entity caller) throws ESyntaxError {
		int result = StandardCommandPLOT.varValue(caller, "hcolor");
		// HCOLOR=8 or a negative value is an ILLEGAL QUANTITY ERROR.
		if (result < 0 || result > 7) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		return result;
	}

	public String syntax() {
		return "HPLOT [x,y] [TO x,y ...]";
	}
}
