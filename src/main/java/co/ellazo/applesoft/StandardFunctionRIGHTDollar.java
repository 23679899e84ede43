/*
 * Implements RIGHT$. It keeps the last n characters of the string argument and pushes them on
 * Stack as a string token.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;

public class StandardFunctionRIGHTDollar extends CoreFunction {

	public StandardFunctionRIGHTDollar(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("s", "n");
	}

	/** RIGHT$(s,n): the last n characters (n 1..255). */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		String result = "";
		String s = params.get(0).Content;
		int n = params.get(1).asInteger();
		if (n < 1 || n > 255) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		// Math.max clamps the start at 0. RIGHT$("HELLO",2) starts at 3 and gives "LO", while
		// RIGHT$("HI",10) would start at -8 and so gives the whole "HI".
		result = s.substring(Math.max(0, s.length() - n));
		Stack.push(new Token(TokenType.ttSTRING, result));
	}
}
