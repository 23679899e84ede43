/*
 * Implements VAL by reading the string argument through the token's asNumeric and pushing that
 * number on Stack as a number token.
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

public class StandardFunctionVAL extends CoreFunction {

	public StandardFunctionVAL(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("s");
	}

	/** VAL(s): the number at the start of the string, 0 when there is none. */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		// All the parsing is left to asNumeric, including what a string with no leading number
		// yields; nothing here inspects the characters.
		double result = params.get(0).asNumeric();
		Stack.push(new Token(TokenType.ttNUMBER, PasUtil.FormatFloat("", result)));
	}
}
