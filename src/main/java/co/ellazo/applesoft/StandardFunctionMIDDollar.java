/*
 * Implements MID$. It takes a string, a 1-based start i and an optional length n that defaults to
 * 255, and pushes the slice on Stack as a string token.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;

public class StandardFunctionMIDDollar extends CoreFunction {

	public StandardFunctionMIDDollar(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("s", "i", "n");
	}

	/** MID$(s,i[,n]): n characters (or all the rest) from the 1-based position i (i 1..255, n 0..255). */
	public void functionExecute(TokenList params) throws ESyntaxError {
		// Counts 2 and 3 both pass, so n may be omitted; 1 or 4 arguments are a SYNTAX ERROR.
		checkParams(params, 2, 3);
		String result = "";
		String s = params.get(0).Content;
		int i = params.get(1).asInteger();
		int n = 255;
		if (params.size() == 3) n = params.get(2).asInteger();
		if (i < 1 || i > 255 || n < 0 || n > 255) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		// A start past the end leaves the empty string. MID$("HELLO",2,3) takes indices 1..3,
		// which gives "ELL".
		if (i <= s.length()) result = s.substring(i - 1, Math.min(s.length(), i - 1 + n));
		Stack.push(new Token(TokenType.ttSTRING, result));
	}
}
