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
import co.ellazo.babblecore.VariableType;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * INPUT ["prompt";] v[,v...]: prints the prompt (or ?), reads a line from the keyboard and
 * assigns its comma-separated values. Missing values are asked for with ??, a bad number makes
 * ?REENTER and the whole input is read again.
 */
public class StandardCommandINPUT extends CoreCommand {

	private boolean High = false;

	/** Strings read get bit 7 set on each character, as Integer BASIC's string literals have. */
	public StandardCommandINPUT setHigh() {
		High = true;
		return this;
	}

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		String prompt = "?";
		// Applesoft puts ; after the prompt, Integer BASIC a comma.
		if (tokens.size() > 1 && tokens.get(0).Type == TokenType.ttSTRING
				&& (tokens.get(1).Content.equals(";") || tokens.get(1).Content.equals(","))) {
			// The prompt replaces "?", so INPUT "NAME";N$ shows no question mark.
			prompt = tokens.shift().Content;
			tokens.shift();
		}
		TokenListArray vars = caller.SplitOnTokenWithBrackets(tokens, new Token(TokenType.ttSEPARATOR, ','));
		for (TokenList v : vars) {
			// Every target is checked before anything is read.
			if (v.size() == 0 || v.get(0).Type != TokenType.ttVARIABLE) throw new ESyntaxError("SYNTAX ERROR");
		}
		ArrayList<String> values;
		boolean ok;
		do {
			// Flushed so earlier output shows before the prompt.
			caller.VDU.flush();
			caller.VDU.putStr(prompt);
			// The -1 keeps empty fields: "1,," gives three values.
			values = new ArrayList<String>(Arrays.asList(readLine(caller, LPC).split(",", -1)));
			ok = valid(vars, values);
			// While values are too few, ?? asks for more and appends them.
			while (ok && values.size() < vars.size()) {
				caller.VDU.putStr("??");
				values.addAll(Arrays.asList(readLine(caller, LPC).split(",", -1)));
				ok = valid(vars, values);
			}
			// The whole entry, including ?? lines, is thrown away and the prompt shown again.
			if (!ok) caller.VDU.putStr("?REENTER\r\n");
		} while (!ok);
		// Values beyond the number of variables are ignored.
		for (int i = 0; i < vars.size(); i++) {
			String s = values.get(i).trim();
			Token value;
			if (isNumericVar(vars.get(i))) {
				// Spaces inside a number are dropped: "1 000" becomes 1000.
				s = s.replace(" ", "");
				// An empty numeric field stores 0.
				if (s.length() == 0) s = "0";
				value = High ? new Token(TokenType.ttINTEGER, "" + new Token(TokenType.ttNUMBER, s).asInteger()) : new Token(TokenType.ttNUMBER, s);
			} else {
				if (High) {
					char[] c = s.toCharArray();
					// Sets bit 7: 'A' (65) becomes 193.
					for (int j = 0; j < c.length; j++) c[j] = (char) ((c[j] & 0x7F) | 0x80);
					s = new String(c);
				}
				value = new Token(TokenType.ttSTRING, s);
			}
			assign(env, caller, vars.get(i), value, Scope, LPC);
		}
		return result;
	}

	/** False when a value read so far is not a number but its variable is numeric. */
	private boolean valid(TokenListArray vars, ArrayList<String> values) {
		boolean result = true;
		for (int i = 0; i < vars.size() && i < values.size(); i++) {
			String s = values.get(i).replace(" ", "");
			// Accepts "", "12", "-3.", ".5" and "1E3", but not "1.2.3" or "A".
			if (isNumericVar(vars.get(i)) && !s.matches("([-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?)?")) result = false;
		}
		return result;
	}

	private boolean isNumericVar(TokenList v) {
		return Entity.kindOfName(v.get(0).Content) != VariableType.vtSTRING;
	}

	/** Runs var = value through the dialect's assignment. */
	static void assign(Interpreter env, Entity caller, TokenList var, Token value, Algorithm Scope, CodeRef LPC) throws Exception {
		// Copied so the pushes below leave the split target list unchanged.
		TokenList tl = var.copy();
		tl.push(new Token(TokenType.ttASSIGNMENT, '='));
		tl.push(value);
		// Goes through the dialect's LET, so its type and range checks apply.
		caller.Dialect.ImpliedAssign.execute(env, caller, tl, Scope, LPC);
	}

	/** One key from the keyboard latch, waiting for it; Ctrl-C breaks. */
	static int readKey(Entity caller, CodeRef LPC) throws Exception {
		int k = caller.ReadKey();
		while (k == -1) {
			// Polls every 2 ms until a key arrives.
			Thread.sleep(2);
			k = caller.ReadKey();
		}
		// Key 3 is Ctrl-C; the break point is recorded before the error is raised.
		if (k == 3) {
			caller.SetBreak(LPC);
			throw new ESyntaxError("BREAK");
		}
		return k;
	}

	/** A line typed up to CR, echoed; backspace removes a character. */
	private String readLine(Entity caller, CodeRef LPC) throws Exception {
		String s = "";
		int k = readKey(caller, LPC);
		while (k != 13) {
			// Key 8 deletes a character; on an empty line it does nothing.
			if (k == 8) {
				if (s.length() > 0) {
					s = s.substring(0, s.length() - 1);
					caller.VDU.backspace();
				}
			} else if (k >= 32 && k < 127) {
				s += (char) k;
				caller.VDU.put((char) k);
			}
			k = readKey(caller, LPC);
		}
		// The CR is not echoed as typed, so the line break is printed here.
		caller.VDU.putStr("\r\n");
		return s;
	}

	public String syntax() {
		return "INPUT [\"prompt\";] var[,var...]";
	}
}
