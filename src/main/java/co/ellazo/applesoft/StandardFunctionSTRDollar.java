/*
 * Implements STR$. The numeric argument is formatted by a DecimalFormat with the pattern
 * "#.########", and the text is pushed on Stack as a string token.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StandardFunctionSTRDollar extends CoreFunction {

	public StandardFunctionSTRDollar(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("x");
	}

	/** STR$(x): the number as text, formatted as the parser prints it (2.0 gives "2"). */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		// Locale.ROOT keeps the decimal point a dot whatever the default locale. The pattern
		// allows at most eight fraction digits and drops trailing zeros, so 2.5 gives "2.5" and
		// 10/3 gives "3.33333333".
		String result = new DecimalFormat("#.########", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(params.get(0).asNumeric());
		Stack.push(new Token(TokenType.ttSTRING, result));
	}
}
