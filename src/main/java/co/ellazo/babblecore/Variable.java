package co.ellazo.babblecore;

import java.util.Arrays;

/**
 * A scalar or an array of values kept as strings. Arrays keep every element in one flat list, the
 * first index varying slowest.
 */
public class Variable {
	/** A variable read without an index gives its first element. */
	public static boolean AssumeLowIndex = true;

	public String Name;
	public VariableType Kind;
	public String Owner = "";
	/** Element counts per dimension; empty for a scalar. */
	public int[] Dimensions;
	public boolean Mutable;
	private String[] Content;

	public Variable(String name, VariableType kind, String content, boolean mutable) {
		this(name, kind, content, mutable, new int[0]);
	}

	public Variable(String name, VariableType kind, String content, boolean mutable, int[] dims) {
		Name = name;
		Kind = kind;
		Mutable = mutable;
		// Cloned, so later changes to the caller's array cannot reshape this variable.
		Dimensions = dims.clone();
		int n = 1;
		for (int d : Dimensions) n *= d;
		// No dimensions gives n = 1, the scalar slot. A zero dimension gives n = 0, which still
		// allocates one slot, but offset() rejects every index into it.
		Content = new String[Math.max(n, 1)];
		// Kind is assigned above, so every element here starts as the same normalised content.
		Arrays.fill(Content, normalise(content));
	}

	public boolean IsArray() {
		return Dimensions.length > 0;
	}

	public String getContentScalar() {
		return Content[0];
	}

	public void setContentScalar(String value) throws ERedeclaredConstant, ENotScalar {
		// The constant check comes first, so a constant array also reports ILLEGAL QUANTITY ERROR.
		if (!Mutable) throw new ERedeclaredConstant("ILLEGAL QUANTITY ERROR");
		if (IsArray()) throw new ENotScalar("TYPE MISMATCH ERROR");
		Content[0] = normalise(value);
	}

	public String getContentByIndex(int defaultDim, int maxDim, int[] idx) throws EDimensionsInvalid, EIndexOutOfBounds {
		return Content[offset(maxDim, idx)];
	}

	public void setContentByIndex(int defaultDim, int maxDim, int[] idx, String value) throws EDimensionsInvalid, EIndexOutOfBounds, ERedeclaredConstant {
		if (!Mutable) throw new ERedeclaredConstant("ILLEGAL QUANTITY ERROR");
		Content[offset(maxDim, idx)] = normalise(value);
	}

	private int offset(int maxDim, int[] idx) throws EDimensionsInvalid, EIndexOutOfBounds {
		if (!IsArray()) throw new EIndexOutOfBounds("BAD SUBSCRIPT ERROR");
		if (idx.length != Dimensions.length) throw new EDimensionsInvalid("BAD SUBSCRIPT ERROR");
		int result = 0;
		for (int i = 0; i < idx.length; i++) {
			// Each index must be below both its own dimension and maxDim.
			if (idx[i] < 0 || idx[i] >= Dimensions[i] || idx[i] > maxDim) throw new EIndexOutOfBounds("BAD SUBSCRIPT ERROR");
			// Row-major offset: Dimensions {3,4} and index {2,1} give 2*4 + 1 = 9.
			result = (result * Dimensions[i]) + idx[i];
		}
		return result;
	}

	/** An integer variable keeps whole numbers only. */
	private String normalise(String value) {
		if (Kind == VariableType.vtINTEGER) {
			// The value is read as a number and truncated toward zero, so a fractional value loses
			// its fraction.
			return Integer.toString(new Token(TokenType.ttNUMBER, value).asInteger());
		}
		return value;
	}
}
