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
 * HGR2: full-screen hi-res in the current column width, page 2 drawn, shown and cleared. The pages
 * are set after the mode switch, which resets them to page 1.
 */
public class StandardCommandHGR2 extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		AppleVDU vdu = (AppleVDU) caller.VDU;
		int family = (vdu.VideoMode.Columns == 40) ? 5 : 0;
		// Adding 4 selects full-screen hi-res; with 80 columns this is mode 4.
		vdu.setVideoMode(vdu.VideoModes.get(family + 4));
		// Page index 1 is page 2, both for drawing and for display.
		vdu.CurrentPage = 1;
		vdu.DisplayPage = 1;
		// Page 1 is left as it was.
		AppleHiRES.hgrFill(vdu.BitmapMemory[1], 0);
		return result;
	}

	public String syntax() {
		return "HGR2";
	}
}
