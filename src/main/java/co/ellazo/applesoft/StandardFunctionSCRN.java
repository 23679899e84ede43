/*
 * Implements SCRN. It checks both integer coordinates against the current video mode, asks the
 * AppleVDU for the colour at that point, and pushes it on Stack as an integer token.
 */
package co.ellazo.applesoft;

import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;
import co.ellazo.utils.PasUtil;

public class StandardFunctionSCRN extends CoreFunction {

	public StandardFunctionSCRN(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("x", "y");
	}

	/** SCRN(x,y): the lo-res colour 0..15 at column x, row y. */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		int result = 0;
		int x = params.get(0).asInteger();
		int y = params.get(1).asInteger();
		// y may reach twice the mode's row count: with 40 columns and 24 rows, x runs 0..39 and y
		// runs 0..47, and anything else is an ILLEGAL QUANTITY ERROR.
		if (x < 0 || y < 0 || x >= Entity.VDU.VideoMode.Columns || y >= 2 * Entity.VDU.VideoMode.Rows)
			throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		result = ((AppleVDU) Entity.VDU).colorAt(x, y);
		Stack.push(new Token(TokenType.ttINTEGER, PasUtil.IntToStr(result)));
	}
}
