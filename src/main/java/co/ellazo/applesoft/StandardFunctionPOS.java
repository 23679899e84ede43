/*
 * Implements POS by copying the column the display's cursor is in, its CursorX, into an integer
 * token pushed on Stack.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;
import co.ellazo.utils.PasUtil;

public class StandardFunctionPOS extends CoreFunction {

	public StandardFunctionPOS(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("x");
	}

	/** POS(x): the cursor column, 0 at the left; the argument is not used. */
	public void functionExecute(TokenList params) throws ESyntaxError {
		// Only the argument count matters, but one argument must still be given: POS() with none
		// is a SYNTAX ERROR.
		checkParams(params);
		int result = 0;
		result = Entity.VDU.CursorX;
		Stack.push(new Token(TokenType.ttINTEGER, PasUtil.IntToStr(result)));
	}
}
