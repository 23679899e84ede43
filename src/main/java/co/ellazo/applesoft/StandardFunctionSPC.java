/*
 * Implements SPC. The argument, read as an integer, sets how many spaces String.repeat builds, and
 * that string is pushed on Stack as a string token; SPC(3) gives three spaces and SPC(0) gives the
 * empty string.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;

public class StandardFunctionSPC extends CoreFunction {

	public StandardFunctionSPC(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("n");
	}

	/** SPC(n): a string of n spaces (n 0..255). */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		String result = "";
		int n = params.get(0).asInteger();
		// This check runs before repeat, which would throw on a negative count.
		if (n < 0 || n > 255) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		result = " ".repeat(n);
		Stack.push(new Token(TokenType.ttSTRING, result));
	}
}
