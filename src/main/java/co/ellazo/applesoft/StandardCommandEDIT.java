package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.utils.PasUtil;

public class StandardCommandEDIT extends CoreCommand {

	/**
	 * EDIT n: types "n text" back in at the prompt, without CR. The keyboard path swaps letter case,
	 * so it is swapped here first and arrives as listed.
	 */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		int line = StandardCommandGOTO.lineNumber(caller, tokens);
		// Only a stored line can be edited.
		if (!caller.Program.hasLine(line)) throw new ESyntaxError("UNDEF'D STATEMENT ERROR");
		String s = PasUtil.IntToStr(line) + " " + caller.Program.getText(line);
		caller.VDU.FeedBuffer = PasUtil.SwapCase(s);
		return result;
	}

	public String syntax() {
		return "EDIT N";
	}
}
