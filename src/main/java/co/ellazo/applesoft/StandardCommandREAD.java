/*
 * Assigns DATA items to the listed variables, one item per target. It walks the program with a
 * cursor kept on the caller: DataPC is the statement, and DataItem is the index of the next item
 * in it. A null DataPC means the search starts at the program's lowest line. String targets take
 * the item as text and numeric targets need a number literal. The value goes through the
 * implied-assignment helper together with the tokens after the name.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenListArray;
import co.ellazo.babblecore.TokenType;
import co.ellazo.babblecore.VariableType;

public class StandardCommandREAD extends CoreCommand {

	/**
	 * READ v[,w...]: assigns the next DATA items of the program, in program order.
	 */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		if (tokens.size() == 0) throw new ESyntaxError("SYNTAX ERROR");
		for (TokenList tl : caller.SplitOnTokenWithBrackets(tokens, new Token(TokenType.ttSEPARATOR, ','))) {
			if (tl.size() == 0) throw new ESyntaxError("SYNTAX ERROR");
			// The first token is the target name; any tokens after it stay in tl and are passed to
			// assign.
			Token v = tl.shift();
			String item = nextItem(caller);
			Token value;
			if (Entity.kindOfName(v.Content) == VariableType.vtSTRING) {
				value = new Token(TokenType.ttSTRING, item);
			} else {
				// An empty item reads as 0; anything else must be a number.
				if (item.length() == 0) item = "0";
				// This accepts forms such as 5, -3., .5 and 1E3; a word such as ABC raises SYNTAX
				// ERROR.
				if (!item.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?")) throw new ESyntaxError("SYNTAX ERROR");
				value = new Token(TokenType.ttNUMBER, item);
			}
			StandardCommandIMPLIEDASSIGN.assign(caller, v, tl, value, LPC);
		}
		return result;
	}

	/** The DATA item at the pointer, which then moves past it. */
	private String nextItem(Entity caller) throws ESyntaxError {
		Algorithm prog = caller.Program;
		// The stored pointer is copied, so it moves only when an item is found or the data runs
		// out.
		CodeRef at = caller.DataPC == null ? new CodeRef(prog.lowIndex(), 0, 0) : new CodeRef(caller.DataPC);
		// DataItem counts only within DataPC's statement, so it is ignored when there is no
		// pointer.
		int item = caller.DataPC == null ? 0 : caller.DataItem;
		while (at.Line != -1) {
			TokenListArray st = prog.getStatements(at.Line);
			// A missing line, or a position past a line's last statement, moves on to the first
			// statement of the next line. The loop ends once Line is -1.
			if (st == null || at.Statement >= st.size()) {
				at = new CodeRef(prog.nextLine(at.Line), 0, 0);
				item = 0;
				continue;
			}
			TokenList tl = st.get(at.Statement);
			if (tl.size() > 0 && tl.get(0).Type == TokenType.ttKEYWORD && tl.get(0).Content.equalsIgnoreCase("data")) {
				TStringList items = splitItems(tl.size() > 1 ? tl.get(1).Content : "");
				if (item < items.size()) {
					// The pointer stays on this statement with the index moved on, so reading DATA
					// 1,2,3 twice leaves DataItem at 2.
					caller.DataPC = at;
					caller.DataItem = item + 1;
					return items.get(item);
				}
			}
			at.Statement++;
			item = 0;
		}
		// With the pointer left at line -1, every later READ fails at once until RESTORE.
		caller.DataPC = at;
		caller.DataItem = 0;
		throw new ESyntaxError("OUT OF DATA ERROR");
	}

	/** Splits at commas outside quotes; items are trimmed and lose their surrounding quotes. */
	private TStringList splitItems(String s) {
		TStringList result = new TStringList();
		String cur = "";
		boolean inq = false;
		// Quotes stay in cur and toggle inq, so a comma inside quotes is kept in the item.
		for (char ch : s.toCharArray()) {
			if (ch == '"') inq = !inq;
			if (ch == ',' && !inq) {
				result.add(unquote(cur));
				cur = "";
			} else {
				cur += ch;
			}
		}
		// The text after the last comma is always added, so an empty DATA gives one empty item.
		result.add(unquote(cur));
		return result;
	}

	private String unquote(String s) {
		s = s.trim();
		if (s.startsWith("\"")) {
			s = s.substring(1);
			if (s.endsWith("\"")) s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	public String syntax() {
		return "READ VAR[,VAR...]";
	}
}
