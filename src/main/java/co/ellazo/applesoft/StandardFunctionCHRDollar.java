/*
 * Implements CHR$. The argument is read as an integer, checked to lie in 0..255 and cast to a
 * char, and the one-character string is pushed on Stack as a string token; 65 gives "A".
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;

public class StandardFunctionCHRDollar extends CoreFunction {

	public StandardFunctionCHRDollar(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("x");
	}

	/** CHR$(x): the one-character string of code x (0..255). */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		String result = "";
		int x = params.get(0).asInteger();
		// Codes such as 256 or -1 fail here, so nothing is pushed.
		if (x < 0 || x > 255) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		result = String.valueOf((char) x);
		Stack.push(new Token(TokenType.ttSTRING, result));
	}
}
