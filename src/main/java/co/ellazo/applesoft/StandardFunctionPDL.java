/*
 * Implements PDL. The argument selects one of four paddles, and that paddle's entry in the
 * display's PaddleValues array is pushed on Stack as an integer token.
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

public class StandardFunctionPDL extends CoreFunction {

	public StandardFunctionPDL(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("n");
	}

	/** PDL(n): the value 0..255 of paddle n (0..3). */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		int result = 0;
		int n = params.get(0).asInteger();
		// The range check comes first, so PaddleValues is indexed only at 0..3; PDL(4) is an
		// ILLEGAL QUANTITY ERROR.
		if (n < 0 || n > 3) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		result = Entity.VDU.PaddleValues[n];
		Stack.push(new Token(TokenType.ttINTEGER, PasUtil.IntToStr(result)));
	}
}
