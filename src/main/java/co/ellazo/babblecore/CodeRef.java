/*
 * A code position held as three public ints, Line, Statement and Token, which the copy constructor
 * and set copy together as one unit.
 */
package co.ellazo.babblecore;

public class CodeRef {
	public int Line;
	public int Statement;
	public int Token;

	public CodeRef() {
	}

	public CodeRef(int line, int statement, int token) {
		Line = line;
		Statement = statement;
		Token = token;
	}

	public CodeRef(CodeRef other) {
		this(other.Line, other.Statement, other.Token);
	}

	public void set(CodeRef other) {
		Line = other.Line;
		Statement = other.Statement;
		Token = other.Token;
	}

	/**
	 * This compares all three fields by value, whereas == would test whether the two objects are
	 * the same.
	 */
	public boolean same(CodeRef other) {
		return Line == other.Line && Statement == other.Statement && Token == other.Token;
	}
}
