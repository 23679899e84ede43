package co.ellazo.applesoft;

import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;

/**
 * GR: mixed lo-res in the current column width, the graphics cleared, the text window on rows
 * 20..23 (setVideoMode writes it to memory 32..35) and the cursor on its bottom row.
 */
public class StandardCommandGR extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		AppleVDU vdu = (AppleVDU) caller.VDU;
		// Modes come in families: index 5 for 40 columns, else 0. Adding 1 selects mixed lo-res,
		// so 40 columns uses mode 6.
		int family = (vdu.VideoMode.Columns == 40) ? 5 : 0;
		vdu.setVideoMode(vdu.VideoModes.get(family + 1));
		vdu.gfxClear(0);
		// Rebuilds the window from memory 32..35 after setVideoMode wrote them.
		vdu.regenerateWindow(caller.Memory);
		vdu.CursorX = vdu.Window.Left;
		vdu.CursorY = vdu.Window.Bottom;
		return result;
	}

	public String syntax() {
		return "GR";
	}
}
