/*
 * Supplies Integer BASIC's RND function. Each function object keeps its own java.util.Random, and
 * the result is pushed as an integer token.
 */
package co.ellazo.appleinteger;

import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;
import co.ellazo.utils.PasUtil;

import java.util.Random;

public class StandardFunctionRND extends CoreFunction {

	/**
	 * Random is created without a seed, so the numbers differ from run to run.
	 */
	private Random Generator = new Random();

	public StandardFunctionRND(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("n");
	}

	/** RND(n): a whole random number from 0 to n-1; n must be above 0. */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		int n = params.get(0).asInteger();
		// nextInt throws on a limit of zero or less, so such a limit becomes RANGE ERR first;
		// RND(6) gives 0 to 5.
		if (n <= 0) throw new ESyntaxError("RANGE ERR");
		int result = Generator.nextInt(n);
		Stack.push(new Token(TokenType.ttINTEGER, PasUtil.IntToStr(result)));
	}
}
