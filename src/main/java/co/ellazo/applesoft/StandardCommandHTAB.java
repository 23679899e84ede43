package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.TextWindow;
import co.ellazo.babblecore.Token;

/** HTAB n (Integer's TAB n): moves the cursor to column n of the window; past its width it wraps to the next lines, as on the Apple II. */
public class StandardCommandHTAB extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		Token t = caller.ParseTokensForResult(tokens);
		if (!t.IsNumeric()) throw new ESyntaxError("SYNTAX ERROR");
		int n = t.asInteger();
		// Only columns 1..255 are accepted.
		if (n < 1 || n > 255) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		// Flushed first so pending output lands before the cursor moves.
		caller.VDU.flush();
		TextWindow w = caller.VDU.Window;
		int width = w.Right - w.Left + 1;
		int col = n - 1;
		// With a window 40 wide, HTAB 45 moves down one line and sets col=4, which is column 5 of
		// the window.
		while (col >= width) {
			col -= width;
			caller.VDU.putStr("\r\n");
		}
		caller.VDU.CursorX = w.Left + col;
		return result;
	}

	public String syntax() {
		return "HTAB column";
	}
}
