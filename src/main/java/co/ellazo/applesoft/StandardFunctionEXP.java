/*
 * Implements EXP. The argument is read as a number and Math.exp raises e to that power, and the
 * result is pushed on Stack as a number token, so EXP(1) gives about 2.71828 and EXP(0) gives 1.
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

public class StandardFunctionEXP extends CoreFunction {

	public StandardFunctionEXP(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("x");
	}

	/** EXP(x): e to the power x. */
	public void functionExecute(TokenList params) throws ESyntaxError {
		// Only one argument is accepted, else SYNTAX ERROR.
		checkParams(params);
		double x = params.get(0).asNumeric();
		double result = Math.exp(x);
		Stack.push(new Token(TokenType.ttNUMBER, PasUtil.FormatFloat("", result)));
	}
}
