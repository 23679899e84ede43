package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;

/**
 * PRINT / ?: items are split at top-level ; and , (, tabs). A string literal also ends an item
 * and starts one, so PRINT "X="X+1 prints X=6 as on the Apple II. A trailing ; or , keeps the
 * line, otherwise the line ends with CR LF.
 */
public class StandardCommandPRINT extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		TokenList item = new TokenList();
		Token last = null;
		boolean keep = false;
		int depth = 0;
		for (Token tok : tokens) {
			// Integer BASIC makes ; an operator token, so the content alone decides.
			boolean semi = depth == 0 && tok.Content.equals(";") && tok.isType(TokenType.ttSEPARATOR, TokenType.ttOPERATOR);
			// Only a separator comma counts; ; is matched by content as described above.
			boolean comma = depth == 0 && tok.Content.equals(",") && tok.Type == TokenType.ttSEPARATOR;
			// depth 0 keeps the commas inside MID$(A$,1,2) from splitting the item.
			if (semi || comma) {
				printItem(caller, item);
				item = new TokenList();
				if (comma) caller.VDU.tAB();
				// Any later token clears keep again, so only a trailing ; or , suppresses CR LF.
				keep = true;
			} else {
				keep = false;
				// PRINT "X="X splits here into "X=" and X; a leading string never splits on its
				// own.
				if (depth == 0 && last != null && item.size() > 0 && splitsBetween(last, tok)) {
					printItem(caller, item);
					item = new TokenList();
				}
				if (tok.Type == TokenType.ttOBRACKET) depth++;
				if (tok.Type == TokenType.ttCBRACKET) depth--;
				item.push(tok);
			}
			last = tok;
		}
		// Prints nothing for an empty item, so PRINT alone outputs just CR LF.
		printItem(caller, item);
		if (!keep) caller.VDU.putStr("\r\n");
		return result;
	}

	/** A string literal next to a value with no operator between them makes two items. */
	private boolean splitsBetween(Token a, Token b) {
		if (isOperator(a) || isOperator(b)) return false;
		// A string followed by ) stays in the item, as in LEN("A").
		if (a.Type == TokenType.ttSTRING) return b.Type != TokenType.ttCBRACKET;
		if (b.Type == TokenType.ttSTRING)
			return a.isType(TokenType.ttVARIABLE, TokenType.ttNUMBER, TokenType.ttINTEGER, TokenType.ttCBRACKET);
		return false;
	}

	private boolean isOperator(Token t) {
		return t.isType(TokenType.ttOPERATOR, TokenType.ttCOMPARITOR, TokenType.ttLOGIC, TokenType.ttASSIGNMENT);
	}

	private void printItem(Entity caller, TokenList item) throws Exception {
		// Empty items from ;; or a leading ; print nothing.
		if (item.size() == 0) return;
		Token res = caller.ParseTokensForResult(item);
		if (res.Type == TokenType.ttINVALID) throw new ESyntaxError("SYNTAX ERROR");
		caller.VDU.putStr(res.Content);
	}

	public String syntax() {
		return "PRINT";
	}
}
