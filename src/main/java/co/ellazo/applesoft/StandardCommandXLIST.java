package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.utils.PasUtil;

import java.util.Map;

/**
 * Statements are split on colons outside quotes, so a colon inside a string literal never breaks a
 * line. The first statement follows the line number, and each later one starts on a new row under
 * it.
 */
public class StandardCommandXLIST extends CoreCommand {

	/** XLIST [a][,b | -b]: like LIST, one statement a line, the later statements of a line indented. */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		int[] r = StandardCommandLIST.range(tokens);
		for (Map.Entry<Integer, String> e : caller.Program.range(r[0], r[1]).entrySet()) {
			String n = PasUtil.IntToStr(e.getKey()) + " ";
			// The indent is as wide as the number plus its space. For example, "100 " becomes four
			// spaces.
			String indent = n.replaceAll(".", " ");
			String prefix = n;
			String text = e.getValue();
			String st = "";
			boolean inq = false;
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				// Each quote toggles the in-string state, so a colon between a pair of quotes
				// stays inside the statement.
				if (ch == '"') inq = !inq;
				// A colon outside quotes ends the statement, except in a remark.
				if (ch == ':' && !inq && !st.trim().toUpperCase().startsWith("REM")) {
					caller.VDU.putStr(prefix + st.trim() + "\r\n");
					prefix = indent;
					st = "";
				} else {
					st += ch;
				}
			}
			// The text after the last colon, or the whole line when it has no colon, is printed
			// here once the loop ends.
			caller.VDU.putStr(prefix + st.trim() + "\r\n");
		}
		return result;
	}

	public String syntax() {
		return "XLIST [A][,B]";
	}
}
