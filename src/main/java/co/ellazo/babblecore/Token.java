/*
 * Pairs a TokenType with its text. Every numeric getter derives from asNumeric(), so asExtended()
 * returns the same value and asInteger() truncates it.
 */
package co.ellazo.babblecore;

import co.ellazo.utils.PasUtil;

public class Token {
	public TokenType Type;
	public String Content;

	public Token(TokenType type, String content) {
		Type = type;
		Content = content;
	}

	public Token(TokenType type, char content) {
		this(type, String.valueOf(content));
	}

	public boolean IsNumeric() {
		// Booleans count as numeric here.
		return isType(TokenType.ttNUMBER, TokenType.ttINTEGER, TokenType.ttBOOLEAN);
	}

	public boolean isType(TokenType... types) {
		for (TokenType t : types) {
			if (Type == t) return true;
		}
		return false;
	}

	/** The numeric value; a string gives the value of its leading number part, or 0. */
	public double asNumeric() {
		String s = PasUtil.NumberPart(Content);
		if (s.length() == 0) return 0;
		try {
			return PasUtil.StrToFloat(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public double asExtended() {
		return asNumeric();
	}

	public int asInteger() {
		// The cast truncates toward zero, so 3.7 gives 3 and -3.7 gives -3.
		return (int) asNumeric();
	}

	@Override
	public String toString() {
		return Content;
	}
}
