/*
 * Implements SGN. Math.signum of the numeric argument gives -1.0, 0.0 or 1.0, and the int cast
 * turns it into the integer token pushed on Stack; SGN(-7.2) gives -1.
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

public class StandardFunctionSGN extends CoreFunction {

	public StandardFunctionSGN(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("x");
	}

	/** SGN(x): -1, 0 or 1 as x is negative, zero or positive. */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		int result = 0;
		// Math.signum passes -0.0 and NaN through unchanged, and the cast turns both into 0.
		result = (int) Math.signum(params.get(0).asNumeric());
		Stack.push(new Token(TokenType.ttINTEGER, PasUtil.IntToStr(result)));
	}
}
