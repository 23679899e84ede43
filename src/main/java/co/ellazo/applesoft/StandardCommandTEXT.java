package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.VDU;

/** TEXT: full-screen text in the current column width (40 or 80), with the full window. */
public class StandardCommandTEXT extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		VDU vdu = caller.VDU;
		// Pending text is drawn in the current mode before the mode changes.
		vdu.flush();
		// setVideoMode also resets the window and writes it into memory 32..35.
		vdu.setVideoMode(vdu.VideoModes.get(vdu.VideoMode.Columns == 80 ? 0 : 5));
		return result;
	}

	public String syntax() {
		return "TEXT";
	}
}
