package co.ellazo.applesoft;

import co.ellazo.applehardware.AppleHiRES;
import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;

/**
 * HGR: mixed hi-res in the current column width, page 1 drawn, shown and cleared. setVideoMode
 * gives hi-res modes the whole screen as text window, but only rows 20..23 are shown, so the
 * window is narrowed to them (memory 32..35) and the cursor put on its bottom row.
 */
public class StandardCommandHGR extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		AppleVDU vdu = (AppleVDU) caller.VDU;
		int family = (vdu.VideoMode.Columns == 40) ? 5 : 0;
		// Adding 3 selects mixed hi-res, so 40 columns uses mode 8.
		vdu.setVideoMode(vdu.VideoModes.get(family + 3));
		// Only page 1 is cleared; page 2 keeps its picture.
		AppleHiRES.hgrFill(vdu.BitmapMemory[0], 0);
		// Left 0, width in columns, top row 20, and 24 as one past the last row.
		caller.Memory[32] = 0;
		caller.Memory[33] = vdu.VideoMode.Columns;
		caller.Memory[34] = 20;
		caller.Memory[35] = 24;
		// Must come after these writes, because the window is read back from that memory.
		vdu.regenerateWindow(caller.Memory);
		vdu.CursorX = vdu.Window.Left;
		vdu.CursorY = vdu.Window.Bottom;
		return result;
	}

	public String syntax() {
		return "HGR";
	}
}
