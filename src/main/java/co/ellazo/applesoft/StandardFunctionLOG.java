/*
 * Implements LOG. The argument is read as a number and refused when zero or negative; otherwise
 * its natural logarithm from Math.log is pushed on Stack as a number token, so LOG(1) gives 0.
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

public class StandardFunctionLOG extends CoreFunction {

	public StandardFunctionLOG(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("x");
	}

	/** LOG(x): the natural logarithm; x must be above 0, else ILLEGAL QUANTITY ERROR. */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		double x = params.get(0).asNumeric();
		// This check runs before Math.log, which would return -Infinity for 0 and NaN for a
		// negative value.
		if (x <= 0) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		double result = Math.log(x);
		Stack.push(new Token(TokenType.ttNUMBER, PasUtil.FormatFloat("", result)));
	}
}
