package co.ellazo.babblecore;

import co.ellazo.utils.FileUtil;
import co.ellazo.utils.PasUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * A BASIC dialect: its commands and functions, how it splits a line into tokens, evaluates
 * expressions and reports errors.
 */
public abstract class Dialect {
	public HashMap<String, CoreCommand> Commands = new HashMap<String, CoreCommand>();
	public HashMap<String, CoreFunction> Functions = new HashMap<String, CoreFunction>();
	public HashMap<String, DynaCode> DynaCommands = new HashMap<String, DynaCode>();
	public HashMap<String, DynaCode> DynaFunctions = new HashMap<String, DynaCode>();
	/**
	 * Runs a statement that starts with a variable, or with a keyword used as one.
	 */
	public CoreCommand ImpliedAssign = null;
	public boolean Trace = false;
	/**
	 * A percentage: an assignment waits Cost * 100 / Throttle nanoseconds, so 200 halves the wait.
	 */
	public float Throttle = 100;
	public String VarSuffixes = "";
	public boolean ReverseCase = false;
	public int ArrayDimDefault = 10;
	public int ArrayDimMax = 65535;
	public int IPS = -1;
	public String Title = "";
	/** Significant characters of a variable name; -1 keeps names whole. */
	public int MaxVariableLength = -1;
	/**
	 * The StepCount last traced, so each step prints its line number once.
	 */
	private long lastTracedStep = -1;

	public abstract void Init();

	public abstract boolean Evaluate(String chunk, TokenList tokens);

	public abstract TokenList Tokenize(String s);

	public abstract int HPOpIndex(TokenList tl);

	public abstract Token parseTokensForResult(Entity ent, TokenList tl) throws ESyntaxError, EDimensionsInvalid, EIndexOutOfBounds, ERedeclaredConstant, ENotScalar;

	public abstract void handleException(Entity ent, Exception e) throws ESyntaxError;

	public abstract void initVDU(VDU vdu);

	public abstract void processDynamicCommand(Entity ent, String cmd) throws ESyntaxError;

	public void AddCommand(String name, CoreCommand cmd) {
		// Keys are lower-cased so that lookups ignore case; adding a name again replaces the old
		// command.
		Commands.put(PasUtil.LowerCase(name), cmd);
	}

	public void AddFunction(String name, CoreFunction fn) {
		// Name is set first so that it always matches the map key.
		fn.Name = PasUtil.LowerCase(name);
		Functions.put(fn.Name, fn);
	}

	/**
	 * Reads hook commands from an ini file: lines name=statement[:statement...]; blank lines and
	 * lines starting with ; or # are comments. Each becomes a dynamic command run in hookDialect.
	 */
	public void LoadFromFile(String path, Dialect hookDialect) throws IOException, ESyntaxError {
		for (String line : FileUtil.readTextFile(path)) {
			String s = line.trim();
			if (s.length() == 0 || s.startsWith(";") || s.startsWith("#")) continue;
			int eq = s.indexOf('=');
			// eq < 1 rejects both a line with no = and one with an empty name such as "=PRINT".
			if (eq < 1) throw new ESyntaxError("SYNTAX ERROR IN " + path + ": " + s);
			Algorithm code = new Algorithm();
			// Statements are null here, so the hook is tokenized by the running dialect when it
			// first runs.
			code.put(0, s.substring(eq + 1).trim(), null);
			// A later line with the same name replaces the earlier hook.
			DynaCommands.put(PasUtil.LowerCase(s.substring(0, eq).trim()), new DynaCode(code, hookDialect));
		}
	}

	/**
	 * Runs one statement: an assignment, a keyword's command or a hook command. Errors from the
	 * commands go to handleException.
	 */
	public void executeDirectCommand(TokenList tl, Entity ent, Algorithm Scope, CodeRef LPC) throws ESyntaxError {
		// Unbalanced brackets are rejected before any command can consume tokens.
		if (netBracketCount(tl) != 0) throw new ESyntaxError("SYNTAX ERROR");
		if (tl.size() == 0) return;
		// A leading keyword followed by = or an index and = is a variable, e.g. COLOR=3.
		if (tl.lPeek().Type == TokenType.ttKEYWORD && findAssignmentSymbol(tl) > 0
				&& (tl.get(1).Type == TokenType.ttASSIGNMENT || tl.get(1).Type == TokenType.ttOBRACKET)) {
			// Retyping the keyword sends the statement to ImpliedAssign below instead of the
			// keyword's command.
			tl.lPeek().Type = TokenType.ttVARIABLE;
		}
		// A statement run again through a command (IF, FOR) is traced only once.
		if (Trace && ent.State == EntityState.esRUNNING && lastTracedStep != ent.StepCount) {
			lastTracedStep = ent.StepCount;
			ent.VDU.putStr("#" + PasUtil.IntToStr(LPC.Line) + " ");
		}
		Token tok = tl.shift();
		CoreCommand cmd = null;
		// A statement that starts with a number does nothing.
		if (tok.Type == TokenType.ttNUMBER || tok.Type == TokenType.ttINTEGER) {
			return;
		} else if (tok.Type == TokenType.ttDYNAMICKEYWORD) {
			DynaCode dcmd = DynaCommands.get(PasUtil.LowerCase(tok.Content));
			try {
				if (dcmd.Code.lowIndex() == -1) throw new ESyntaxError("Dynamic Code Hook has no content");
				// The hook runs as a call, not a GOSUB, and gets the rest of the statement as its
				// arguments.
				ent.Call(new CodeRef(dcmd.Code.lowIndex(), 0, 0), dcmd.Code, ent.State, false, PasUtil.LowerCase(tok.Content) + ent.VarPrefix, tl, dcmd.Dialect);
			} catch (Exception e) {
				handleException(ent, e);
			}
			return;
		} else if (tok.Type == TokenType.ttKEYWORD && !(tl.size() > 0 && tl.lPeek().Type == TokenType.ttASSIGNMENT)) {
			cmd = Commands.get(PasUtil.LowerCase(tok.Content));
		} else if (tok.Type == TokenType.ttKEYWORD || tok.Type == TokenType.ttVARIABLE) {
			tok.Type = TokenType.ttVARIABLE;
			// The variable goes back in front so that ImpliedAssign sees the whole assignment.
			tl.unShift(tok);
			cmd = ImpliedAssign;
		}
		if (cmd == null) throw new ESyntaxError("SYNTAX ERROR");
		try {
			cmd.execute(ThreadedInterpreter.getInstance(), ent, tl, Scope, LPC);
			// Only an assignment waits its cost, so a command may set WaitUntil itself.
			if (cmd == ImpliedAssign) ent.WaitUntil = System.nanoTime() + (int) (cmd.Cost * (100f / Throttle));
		} catch (Exception e) {
			handleException(ent, e);
		}
	}

	public boolean IsWS(char ch) {
		return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
	}

	public boolean IsQ(char ch) {
		return ch == '\'';
	}

	public boolean IsQQ(char ch) {
		return ch == '"';
	}

	public boolean IsDigit(char ch) {
		return ch >= '0' && ch <= '9';
	}

	public boolean IsVarSuffix(char ch, String suffixes) {
		return suffixes != null && suffixes.indexOf(ch) > -1;
	}

	public boolean IsBreakingCharacter(char ch, String suffixes) {
		return " \r\n\t+-*/@^()[]{}=;:,<>?".indexOf(ch) > -1;
	}

	public boolean IsString(String s) {
		// Example: 'a' and "a" match, while "a' and a lone quote do not.
		return s.length() >= 2 && (IsQQ(s.charAt(0)) || IsQ(s.charAt(0))) && s.charAt(s.length() - 1) == s.charAt(0);
	}

	public boolean IsInteger(String s) {
		return s.matches("[0-9]+");
	}

	public boolean IsFloat(String s) {
		// Example: "1.", ".5" and "2e3" are floats, "12" is an integer, and "." is neither.
		return !IsInteger(s) && s.matches("([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?");
	}

	public boolean IsVariableName(String s) {
		if (s.length() == 0 || !Character.isLetter(s.charAt(0))) return false;
		int end = s.length();
		// A suffix may only be the last character: with VarSuffixes "$%", A1$ is a name and A$1 is
		// not.
		if (IsVarSuffix(s.charAt(end - 1), VarSuffixes)) end--;
		for (int i = 1; i < end; i++) {
			if (!Character.isLetterOrDigit(s.charAt(i))) return false;
		}
		return true;
	}

	public boolean IsKeyword(String s) {
		return Commands.containsKey(PasUtil.LowerCase(s));
	}

	public boolean IsFunction(String s) {
		return Functions.containsKey(PasUtil.LowerCase(s));
	}

	public boolean IsDynaCommand(String s) {
		return DynaCommands.containsKey(PasUtil.LowerCase(s));
	}

	public boolean IsDynaFunction(String s) {
		return DynaFunctions.containsKey(PasUtil.LowerCase(s));
	}

	public boolean IsLogic(String s) {
		String l = PasUtil.LowerCase(s);
		return l.equals("and") || l.equals("or") || l.equals("not") || l.equals("xor");
	}

	public boolean IsOperator(String s) {
		return s.length() == 1 && "+-*/^%".indexOf(s.charAt(0)) > -1;
	}

	public boolean IsComparator(String s) {
		// Any run of <, >, # and =, except = and ==, counts: "<>", ">=" and "#" all do.
		return s.length() > 0 && s.matches("[<>#=]*") && !s.equals("=") && !s.equals("==");
	}

	public boolean IsAssignment(String s) {
		return s.equals("=");
	}

	public boolean IsSeparator(String s) {
		return s.equals(",") || s.equals(";") || s.equals(":");
	}

	/** These dialects have no type words. */
	public boolean IsType(String s) {
		return false;
	}

	public boolean IsOpenRBracket(String s) {
		return s.equals("(");
	}

	public boolean IsOpenSBracket(String s) {
		return s.equals("[");
	}

	public boolean IsOpenCBrace(String s) {
		return s.equals("{");
	}

	public boolean IsCloseRBracket(String s) {
		return s.equals(")");
	}

	public boolean IsCloseSBracket(String s) {
		return s.equals("]");
	}

	public boolean IsCloseCBrace(String s) {
		return s.equals("}");
	}

	/** Open brackets less close brackets. */
	public int netBracketCount(TokenList tl) {
		int result = 0;
		for (Token t : tl) {
			if (t.Type == TokenType.ttOBRACKET) result++;
			if (t.Type == TokenType.ttCBRACKET) result--;
		}
		return result;
	}

	/**
	 * True when the minus at the end of tl follows a value (a number, string, variable or closing
	 * bracket), so it subtracts and is not the sign of the number after it: 10-2^2 is 10-(2^2).
	 */
	public boolean minusFollowsValue(TokenList tl) {
		// The size must exceed one because the minus itself is the last token.
		return (tl.size() > 1) && tl.get(tl.size() - 2).isType(TokenType.ttNUMBER, TokenType.ttINTEGER,
				TokenType.ttSTRING, TokenType.ttVARIABLE, TokenType.ttCBRACKET);
	}

	/** A DOS command's number: decimal, or hexadecimal after $ (A$300); anything else is a SYNTAX ERROR. */
	public static int dosNumber(String s) throws ESyntaxError {
		try {
			// Example: "$1F" gives 31 and "300" gives 300; an empty number after $ is a SYNTAX
			// ERROR.
			return s.startsWith("$") ? Integer.parseInt(s.substring(1), 16) : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ESyntaxError("SYNTAX ERROR");
		}
	}

	/** Index of the first = outside brackets, or -1. */
	public int findAssignmentSymbol(TokenList tl) {
		int depth = 0;
		for (int i = 0; i < tl.size(); i++) {
			Token t = tl.get(i);
			if (t.Type == TokenType.ttOBRACKET) depth++;
			if (t.Type == TokenType.ttCBRACKET) depth--;
			// The = inside an index is skipped: in A(I=1)=3 only the last = counts.
			if (depth == 0 && t.Type == TokenType.ttASSIGNMENT && t.Content.equals("=")) return i;
		}
		return -1;
	}
}
