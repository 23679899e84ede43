package co.ellazo.applesoft;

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

public class StandardCommandWAIT extends CoreCommand {

	/** WAIT a,m[,x]: waits until (PEEK(a) XOR x) AND m is not zero. Ctrl-C breaks. */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		TokenListArray parts = caller.SplitOnTokenWithBrackets(tokens, new Token(TokenType.ttSEPARATOR, ','));
		// The third value is optional; one or four values are a syntax error.
		if (parts.size() < 2 || parts.size() > 3) throw new ESyntaxError("SYNTAX ERROR");
		int a = value(caller, parts.get(0));
		// Folded like POKE: -16384 becomes 49152.
		if (a < 0) a += 65536;
		int m = value(caller, parts.get(1));
		// With x 0 the wait ends as soon as any bit in m is set.
		int x = parts.size() == 3 ? value(caller, parts.get(2)) : 0;
		// Checked after folding, so -70000 stays negative and fails.
		if (a < 0 || a > 65535 || m < 0 || m > 255 || x < 0 || x > 255) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		while (true) {
			// A key reaches the latch whenever it is free, as on the Apple II.
			caller.FillLatch();
			// Checked on every pass, so a WAIT on a byte that never changes can still be stopped.
			if (caller.BreakRequested()) {
				// LPC is this statement, so CONT runs the WAIT again, unlike STOP.
				caller.SetBreak(LPC);
				throw new ESyntaxError("BREAK");
			}
			if (((peek(caller, a) ^ x) & m) != 0) break;
			// Polls every 2 ms.
			Thread.sleep(2);
		}
		return result;
	}

	private int value(Entity caller, TokenList tl) throws Exception {
		if (tl.size() == 0) throw new ESyntaxError("SYNTAX ERROR");
		Token t = caller.ParseTokensForResult(tl);
		if (!t.IsNumeric()) throw new ESyntaxError("TYPE MISMATCH ERROR");
		return t.asInteger();
	}

	/** The byte at a, with the paddle buttons read from the VDU. */
	private int peek(Entity caller, int a) {
		// 49249..49251 give 128 or 0 from PaddleButtons 0..2.
		if (a >= 49249 && a <= 49251) return caller.VDU.PaddleButtons[a - 49249] ? 128 : 0;
		// The mask keeps the result in 0..255.
		return caller.Memory[a] & 0xFF;
	}

	public String syntax() {
		return "WAIT A,M[,X]";
	}
}
