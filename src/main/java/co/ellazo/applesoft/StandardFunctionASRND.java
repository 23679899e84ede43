package co.ellazo.applesoft;

import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;
import co.ellazo.utils.PasUtil;

import java.util.Random;

public class StandardFunctionASRND extends CoreFunction {

	private Random Generator = new Random();
	/**
	 * Last starts as a drawn value, so RND(0) returns a number even before any other call.
	 */
	private double Last = Generator.nextDouble();

	public StandardFunctionASRND(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("x");
	}

	/**
	 * RND(x): a new number from 0 up to 1 for x above 0, the last one again for 0. A negative x
	 * reseeds with x, so the same negative x starts the same sequence.
	 */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		double x = params.get(0).asNumeric();
		// The same negative x gives the same hash, hence the same seed and the same sequence
		// afterwards.
		if (x < 0) Generator = new Random(Double.hashCode(x));
		// A negative x also draws here, so the value returned is the first one of the reseeded
		// sequence.
		if (x != 0) Last = Generator.nextDouble();
		Stack.push(new Token(TokenType.ttNUMBER, PasUtil.FormatFloat("", Last)));
	}
}
