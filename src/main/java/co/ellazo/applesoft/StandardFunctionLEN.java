/*
 * Implements LEN. The string argument's Java length, its count of UTF-16 characters, is pushed on
 * Stack as an integer token; an empty string gives 0 and "HELLO" gives 5.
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

public class StandardFunctionLEN extends CoreFunction {

	public StandardFunctionLEN(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("s");
	}

	/** LEN(s): the number of characters. */
	public void functionExecute(TokenList params) throws ESyntaxError {
		// Only one argument is accepted, else SYNTAX ERROR.
		checkParams(params);
		int result = 0;
		result = params.get(0).Content.length();
		Stack.push(new Token(TokenType.ttINTEGER, PasUtil.IntToStr(result)));
	}
}
