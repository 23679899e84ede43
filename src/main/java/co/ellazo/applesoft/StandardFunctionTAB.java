package co.ellazo.applesoft;

import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;

public class StandardFunctionTAB extends CoreFunction {

	public StandardFunctionTAB(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("n");
	}

	/** TAB(n): the spaces that move the cursor to the 1-based column n (none when it is already past it; n 0..255). */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		String result = "";
		int n = params.get(0).asInteger();
		if (n < 0 || n > 255) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		// The cursor column counts from 0. With the cursor at 3, TAB(10) gives 6 spaces, ending at
		// index 9, which is column 10.
		result = " ".repeat(Math.max(0, n - 1 - Entity.VDU.CursorX));
		Stack.push(new Token(TokenType.ttSTRING, result));
	}
}
