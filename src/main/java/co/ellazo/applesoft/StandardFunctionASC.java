package co.ellazo.applesoft;

import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;
import co.ellazo.utils.PasUtil;

public class StandardFunctionASC extends CoreFunction {

	public StandardFunctionASC(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("s");
	}

	/** ASC(s): the code of the first character (bit 7 dropped: Integer strings carry it); an empty string is an ILLEGAL QUANTITY ERROR. */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		int result = 0;
		String s = params.get(0).Content;
		// This is checked before charAt(0), which would throw on an empty string rather than raise
		// the BASIC error.
		if (s.length() == 0) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		// For example, a character of code 193 gives 65, and one of code 65 gives 65 as well.
		result = s.charAt(0) & 0x7F;
		Stack.push(new Token(TokenType.ttINTEGER, PasUtil.IntToStr(result)));
	}
}
