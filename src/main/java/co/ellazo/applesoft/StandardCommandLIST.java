package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;
import co.ellazo.utils.PasUtil;

import java.util.Map;

public class StandardCommandLIST extends CoreCommand {

	/** LIST [a][,b | -b]: prints the stored lines a..b as "n text". */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		int[] r = range(tokens);
		for (Map.Entry<Integer, String> e : caller.Program.range(r[0], r[1]).entrySet()) {
			caller.VDU.putStr(PasUtil.IntToStr(e.getKey()) + " " + e.getValue() + "\r\n");
		}
		return result;
	}

	/**
	 * The lines a..b that LIST [a][,b | -b] names: a alone is that line, "a," or "a-" runs to the
	 * end, ",b" or "-b" from the start. The tokenizer folds the - into the number after it.
	 */
	public static int[] range(TokenList tokens) throws ESyntaxError {
		// With no arguments, the whole program is listed.
		int[] result = {0, Integer.MAX_VALUE};
		int i = 0;
		// A negative first number is a folded "-b", so it is left for the end bound: LIST -20
		// lists 0..20.
		if (i < tokens.size() && tokens.get(i).IsNumeric() && tokens.get(i).asInteger() >= 0) {
			result[0] = tokens.get(i).asInteger();
			result[1] = result[0];
			i++;
		}
		if (i < tokens.size() && tokens.get(i).isType(TokenType.ttSEPARATOR, TokenType.ttOPERATOR)
				&& (tokens.get(i).Content.equals(",") || tokens.get(i).Content.equals("-"))) {
			// After "," or "-" the end is open until a number follows.
			result[1] = Integer.MAX_VALUE;
			i++;
		}
		if (i < tokens.size() && tokens.get(i).IsNumeric()) {
			// abs() covers "10-20" being tokenized as 10 and -20, which gives the range 10..20.
			result[1] = Math.abs(tokens.get(i).asInteger());
			i++;
		}
		// Any tokens left over are a SYNTAX ERROR.
		if (i < tokens.size()) throw new ESyntaxError("SYNTAX ERROR");
		return result;
	}

	public String syntax() {
		return "LIST [A][,B]";
	}
}
