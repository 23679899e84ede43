package co.ellazo.applesoft;

import co.ellazo.utils.PasUtil;

/**
 * Maps an error message to the Applesoft error code that ONERR programs read with PEEK(222).
 */
public class CoreException {

	public static class ErrorRecord {
		/**
		 * A new record starts as SYNTAX ERROR, so null and unknown messages give 16.
		 */
		public int Code = 16;
	}

	/** Message starts and their codes; a message that matches none is a SYNTAX ERROR (16). */
	private static final String[] Messages = {
		"NEXT WITHOUT FOR", "SYNTAX", "RETURN WITHOUT GOSUB", "OUT OF DATA", "ILLEGAL QUANTITY",
		"OVERFLOW", "OUT OF MEMORY", "UNDEF'D STATEMENT", "BAD SUBSCRIPT", "REDIM'D ARRAY",
		"DIVISION BY ZERO", "DIVIDE BY ZERO", "TYPE MISMATCH", "STRING TOO LONG",
		"FORMULA TOO COMPLEX", "UNDEF'D FUNCTION", "REENTER", "BREAK"
	};
	/**
	 * Codes match Messages by position; both division messages give 133.
	 */
	private static final int[] Codes = {
		0, 16, 22, 42, 53,
		69, 77, 90, 107, 120,
		133, 133, 163, 176,
		191, 224, 254, 255
	};

	public ErrorRecord stringToErrorDetail(String msg) {
		ErrorRecord result = new ErrorRecord();
		if (msg == null) return result;
		// Case and surrounding spaces do not matter.
		String m = PasUtil.UpperCase(msg).trim();
		for (int i = 0; i < Messages.length; i++) {
			// The first matching start wins, so "SYNTAX ERROR IN 10" gives 16.
			if (m.startsWith(Messages[i])) {
				result.Code = Codes[i];
				break;
			}
		}
		return result;
	}
}
