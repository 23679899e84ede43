/*
 * Implements LEFT$. It takes the first n characters of the string argument and pushes them on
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

public class StandardFunctionLEFTDollar extends CoreFunction {

	public StandardFunctionLEFTDollar(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("s", "n");
	}

	/** LEFT$(s,n): the first n characters (n 1..255). */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		String result = "";
		String s = params.get(0).Content;
		int n = params.get(1).asInteger();
		if (n < 1 || n > 255) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		// Math.min keeps the substring inside the string: LEFT$("HELLO",3) gives "HEL", and
		// LEFT$("HI",10) gives the whole "HI" instead of failing.
		result = s.substring(0, Math.min(n, s.length()));
		Stack.push(new Token(TokenType.ttSTRING, result));
	}
}
