/*
 * Implements HSCRN. Both arguments are read as integers and handed, with the bitmap of the current
 * display page, to AppleHiRES.hgrScreen, and the colour it returns is pushed on Stack as an
 * integer token.
 */
package co.ellazo.applesoft;

import co.ellazo.applehardware.AppleHiRES;
import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;
import co.ellazo.utils.PasUtil;

public class StandardFunctionHSCRN extends CoreFunction {

	public StandardFunctionHSCRN(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("x", "y");
	}

	/** HSCRN(x,y): the hi-res colour 0..7 at x,y on the drawing page (0 off the screen). */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		int result = 0;
		AppleVDU vdu = (AppleVDU) Entity.VDU;
		// CurrentPage % 2 picks bitmap 0 or 1: page 1 reads index 1 and page 2 reads index 0.
		result = AppleHiRES.hgrScreen(vdu.BitmapMemory[vdu.CurrentPage % 2], params.get(0).asInteger(), params.get(1).asInteger());
		Stack.push(new Token(TokenType.ttINTEGER, PasUtil.IntToStr(result)));
	}
}
