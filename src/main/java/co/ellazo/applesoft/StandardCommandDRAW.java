package co.ellazo.applesoft;

import co.ellazo.applehardware.AppleHiRES;
import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;

/**
 * DRAW n [AT x,y]: shape n of the table at memory 232/233 in the colour of HCOLOR=, with SCALE=
 * and ROT=, at x,y or the last point plotted. Byte 0 of the table is the shape count; shape n's
 * two-byte offset from the table start is at table+2n (byte 1 is unused, as on the Apple II).
 * The collision count goes to memory 234.
 */
public class StandardCommandDRAW extends CoreCommand {

	/** DRAW plots in HCOLOR; XDRAW (false) inverts what is there. */
	protected boolean UseColour = true;

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		AppleVDU vdu = (AppleVDU) caller.VDU;
		int at = tokens.indexOf(TokenType.ttKEYWORD, "AT");
		// Without AT every token belongs to n; with AT, only the tokens before it do.
		int n = StandardCommandPLOT.values(caller, (at == -1) ? tokens : tokens.subList(0, at), 1)[0];
		int x = AppleHiRES.LASTX;
		int y = AppleHiRES.LASTY;
		if (at != -1) {
			int[] p = StandardCommandPLOT.values(caller, tokens.subList(at + 1, tokens.size()), 2);
			x = p[0];
			y = p[1];
		}
		// Checked against the hi-res limits 279 and 191.
		StandardCommandPLOT.check(x, 279, y, 191);
		// Little-endian: 232=0 and 233=64 give a table at 16384.
		int table = caller.Memory[232] + 256 * caller.Memory[233];
		// Shapes count from 1, and the count is the first byte of the table.
		if (n < 1 || n > caller.Memory[table]) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		// Masked so a table near the top of memory wraps past 65535 to 0.
		int index = (table + 2 * n) & 0xFFFF;
		int offset = caller.Memory[index] + 256 * caller.Memory[(index + 1) & 0xFFFF];
		ShapeEntry shape = new ShapeEntry(caller.Memory, (table + offset) & 0xFFFF);
		int scale = StandardCommandPLOT.varValue(caller, "scale");
		// SCALE=0 draws at scale 1.
		if (scale == 0) scale = 1;
		// ROT has 64 steps per turn: ROT=16 gives 90 degrees, ROT=1 gives 5 after integer
		// division.
		int degrees = StandardCommandPLOT.varValue(caller, "rot") * 360 / 64;
		int c = StandardCommandHPLOT.hcolor(caller);
		// Draws on the page being drawn, which need not be the one shown.
		AppleHiRES.hgrShape(vdu.BitmapMemory[vdu.CurrentPage % 2], shape, x, y, scale, degrees, c, UseColour);
		caller.Memory[234] = AppleHiRES.collisionCount;
		return result;
	}

	public String syntax() {
		return "DRAW n [AT x,y]";
	}
}
