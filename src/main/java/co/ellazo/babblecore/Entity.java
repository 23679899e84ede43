package co.ellazo.babblecore;

import co.ellazo.utils.PasUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * One running BASIC machine: its memory, screen, dialect, variables and program. At the prompt it
 * edits a line from the keyboard latch; running, it executes one statement per step.
 */
public class Entity {

	/** A return point pushed by Call: GOSUB, or a hook command with its own Local. */
	private static class Frame {
		/**
		 * The caller's Local is kept so that a hook's own Local can be dropped on return.
		 */
		CodeRef Return;
		Algorithm Code;
		Dialect Dialect;
		EntityState State;
		String VarPrefix;
		VarMap Local;
		boolean Gosub;
	}

	public String Name = "main";
	public volatile EntityState State = EntityState.esSTOPPED;
	/** The statement of the program (or hook) being run. */
	public CodeRef PC = new CodeRef();
	/** The statement of the typed line being run. */
	public CodeRef LPC = new CodeRef();
	public int[] Memory = new int[65536];
	public VDU VDU;
	public Dialect Dialect;
	public VarMap Local;
	public ArrayList<LoopState> LoopStack = new ArrayList<LoopState>();
	public String LoopVariable = "";
	public double LoopStep = 1;
	public HashMap<String, MultiArgumentFunction> MultiArgFunc = new HashMap<String, MultiArgumentFunction>();
	/** No statement runs before this System.nanoTime(). */
	public long WaitUntil = 0;
	public String VarPrefix = "";
	/** Folder under DiscoRunner/disk/ for the disk commands. */
	public String WorkDir = "";
	/** The stored program. */
	public Algorithm Program = new Algorithm();
	/** The code being run: the program, the typed line or a hook. */
	public Algorithm Code = Program;
	/** The line ONERR GOTO jumps to, or -1. */
	public int OnErrLine = -1;
	/** The statement that failed into the ONERR line, for RESUME. */
	public CodeRef ErrorPC = null;
	/** Where CONT goes on after a break, or null. */
	public CodeRef BreakPC = null;
	/** The statement holding the next DATA item, and the item's index in it (READ). */
	public CodeRef DataPC = null;
	public int DataItem = 0;
	/** Variables shown whenever the running program assigns them (DSP). */
	public HashSet<String> DspVars = new HashSet<String>();
	/** Counts the statements run, so that a statement is told apart from the one before. */
	public long StepCount = 0;

	private VarMap Vars;
	private final ArrayList<Frame> Frames = new ArrayList<Frame>();
	private boolean Jumped = false;
	private boolean PromptPending = false;
	private String LineBuffer = "";

	public Entity(VDU vdu, Dialect dialect) {
		VDU = vdu;
		vdu.Memory = Memory;
		// Memory 32 to 35 hold the window: left, width, top and bottom plus one, e.g. Left 0,
		// Right 39 gives width 40.
		Memory[32] = vdu.Window.Left;
		Memory[33] = vdu.Window.Right - vdu.Window.Left + 1;
		Memory[34] = vdu.Window.Top;
		Memory[35] = vdu.Window.Bottom + 1;
		SetDialect(dialect);
	}

	/** Makes dialect the entity's own, with new variables and an empty program, and shows its prompt. */
	public void SetDialect(Dialect dialect) {
		Dialect = dialect;
		// A dialect is initialised only once, the first time its command table is empty.
		if (dialect.Commands.isEmpty()) dialect.Init();
		Vars = new VarMap(dialect.MaxVariableLength);
		Local = new VarMap(dialect.MaxVariableLength);
		Frames.clear();
		New();
		dialect.initVDU(VDU);
		Halt();
	}

	/** One step: a key of the line being typed, or one statement. True when there was work. */
	public boolean step() {
		if (State == EntityState.esSTOPPED) return editLine();
		// Waiting counts as no work, so the caller can tell idle entities apart.
		if (System.nanoTime() < WaitUntil) return false;
		if (BreakRequested()) {
			// The break point is saved before handleException so that CONT can resume there.
			SetBreak(cur());
			try {
				Dialect.handleException(this, new ESyntaxError("BREAK"));
			} catch (Exception e) {
				Halt();
			}
			return true;
		}
		CodeRef cur = cur();
		if (cur.Line == -1) {
			endOfCode();
			return true;
		}
		TokenListArray statements = statementsOf(cur.Line);
		// A line whose statements have run out, or that no longer exists, moves on without running
		// anything.
		if (statements == null || cur.Statement >= statements.size()) {
			cur.set(GetNextStatement(cur));
			return true;
		}
		CodeRef before = new CodeRef(cur);
		EntityState state = State;
		Algorithm code = Code;
		Jumped = false;
		StepCount++;
		// The statement is copied because commands consume tokens and the cached statement must
		// stay whole.
		TokenList tl = statements.get(cur.Statement).copy();
		if (tl.size() > 0) {
			try {
				Dialect.executeDirectCommand(tl, this, Code, cur);
			} catch (Exception e) {
				try {
					Dialect.handleException(this, e);
				} catch (Exception ee) {
					Halt();
				}
			}
		}
		// Advance only when the statement left control alone; otherwise a GOTO, a state change or
		// a call would be stepped past.
		if (!Jumped && State == state && Code == code && cur.same(before)) {
			cur.set(GetNextStatement(cur));
		}
		return true;
	}

	/** The code position being run: PC for the program, LPC for a typed line. */
	private CodeRef cur() {
		return State == EntityState.esRUNNING ? PC : LPC;
	}

	/** Takes a waiting Ctrl-C: 0x83 in the latch or a char 3 in the VDU's key buffer. */
	public synchronized boolean BreakRequested() {
		if (Memory[49152] == 0x83) {
			// The high bit is cleared so the latch reads as free and the break is taken once.
			Memory[49152] = 3;
			return true;
		}
		String b = VDU.Buffer;
		if (b != null && b.indexOf((char) 3) > -1) {
			// Every waiting char 3 is removed, so several presses give one break.
			VDU.Buffer = b.replace("" + (char) 3, "");
			return true;
		}
		return false;
	}

	/** Past the last line: a hook returns to its caller, anything else ends at the prompt. */
	private void endOfCode() {
		// Only a hook frame ends with its code; at the end of a GOSUB, or with no frame, the
		// entity halts.
		if (!Frames.isEmpty() && !Frames.get(Frames.size() - 1).Gosub) {
			popFrame();
		} else {
			Halt();
		}
	}

	/** The statements of a line of the current code, tokenized by the current dialect when first needed. */
	private TokenListArray statementsOf(int line) {
		TokenListArray result = Code.getStatements(line);
		if (result == null && Code.hasLine(line)) {
			result = splitStatements(Dialect.Tokenize(Code.getText(line)));
			// Cached, so each line is tokenized once.
			Code.setStatements(line, result);
		}
		return result;
	}

	private static TokenListArray splitStatements(TokenList tl) {
		TokenListArray result = new TokenListArray();
		TokenList st = new TokenList();
		for (Token t : tl) {
			// Only ":" splits statements; ";" and "," stay inside them.
			if (t.Type == TokenType.ttSEPARATOR && t.Content.equals(":")) {
				result.add(st);
				st = new TokenList();
			} else {
				st.push(t);
			}
		}
		// The last part is always added: "" gives one empty statement and "A:" gives two.
		result.add(st);
		return result;
	}

	/**
	 * Moves a waiting key into the latch when it is free. Keys are added to the VDU's buffer on
	 * another thread, which holds this entity's lock meanwhile, so no key is lost.
	 */
	public synchronized void FillLatch() {
		// A set high bit means the latch still holds an unread key.
		if ((Memory[49152] & 0x80) == 0) VDU.processKeyBuffer(this);
	}

	/** Reads one key from the latch; -1 when none is waiting. */
	public int ReadKey() {
		FillLatch();
		if ((Memory[49152] & 0x80) == 0) return -1;
		// Clearing the high bit frees the latch; the key is returned without that bit.
		Memory[49152] &= 0x7F;
		return Memory[49152];
	}

	/** The line editor at the prompt. */
	private boolean editLine() {
		if (PromptPending) {
			PromptPending = false;
			VDU.flush();
			// A new line is written only when the cursor is not already at the left edge.
			if (VDU.CursorX != VDU.Window.Left) VDU.putStr("\r\n");
			VDU.doPrompt();
			return true;
		}
		int k = ReadKey();
		if (k == -1) return false;
		if (k == 13) {
			VDU.putStr("\r\n");
			String line = LineBuffer;
			LineBuffer = "";
			EnterLine(line);
		} else if (k == 8) {
			if (LineBuffer.length() > 0) {
				LineBuffer = LineBuffer.substring(0, LineBuffer.length() - 1);
				VDU.backspace();
			}
		} else if (k >= 32 && k < 127) {
			LineBuffer += (char) k;
			VDU.put((char) k);
		}
		return true;
	}

	/** A typed line: stored when it starts with a number, else run at once. */
	public void EnterLine(String s) {
		String t = s.trim();
		int i = 0;
		while (i < t.length() && Character.isDigit(t.charAt(i))) i++;
		// At most nine digits keep the number within int (999999999); a line with ten or more
		// digits is run at once.
		if (i > 0 && i < 10) {
			StoreLine(Integer.parseInt(t.substring(0, i)), t.substring(i).trim());
			PromptPending = true;
			return;
		}
		if (t.length() == 0) {
			PromptPending = true;
			return;
		}
		Algorithm direct = new Algorithm();
		direct.put(0, t, splitStatements(Dialect.Tokenize(t)));
		Code = direct;
		LPC.set(new CodeRef(0, 0, 0));
		State = EntityState.esDIRECTRUNNING;
	}

	/** Stores a program line, replacing that line; empty text deletes it. */
	public void StoreLine(int number, String text) {
		// Changing the program drops the CONT point.
		BreakPC = null;
		if (text.length() == 0) {
			Program.remove(number);
		} else {
			Program.put(number, text, splitStatements(Dialect.Tokenize(text)));
		}
	}

	/** The statement after ref in the current code: the next of its line, or the first of the next line; Line -1 at the end. */
	public CodeRef GetNextStatement(CodeRef ref) {
		TokenListArray statements = statementsOf(ref.Line);
		if (statements != null && ref.Statement + 1 < statements.size()) {
			return new CodeRef(ref.Line, ref.Statement + 1, 0);
		}
		return new CodeRef(Code.nextLine(ref.Line), 0, 0);
	}

	/** Continues at target in the current code. */
	public void Jump(CodeRef target) {
		cur().set(target);
		// Jumped stops step from moving past the target.
		Jumped = true;
	}

	/** GOTO: jumps to a line of the current code; from a typed line, starts the program there. */
	public void Goto(int line) throws ESyntaxError {
		// From a typed line GOTO starts the program; inside a call it stays in the called code.
		boolean direct = State == EntityState.esDIRECTRUNNING && Frames.isEmpty();
		Algorithm target = direct ? Program : Code;
		if (!target.hasLine(line)) throw new ESyntaxError("UNDEF'D STATEMENT ERROR");
		if (direct) {
			Code = Program;
			State = EntityState.esRUNNING;
		}
		Jump(new CodeRef(line, 0, 0));
	}

	/** Runs the program from line, or from its start when line is -1. */
	public void RunProgram(int line) throws ESyntaxError {
		Frames.clear();
		Code = Program;
		if (line == -1) line = Program.lowIndex();
		else if (!Program.hasLine(line)) throw new ESyntaxError("UNDEF'D STATEMENT ERROR");
		State = EntityState.esRUNNING;
		Jump(new CodeRef(line, 0, 0));
	}

	/** CONT: goes on after a break. */
	public void Continue() throws ESyntaxError {
		if (BreakPC == null) throw new ESyntaxError("CAN'T CONTINUE ERROR");
		CodeRef at = BreakPC;
		BreakPC = null;
		Code = Program;
		State = EntityState.esRUNNING;
		Jump(at);
	}

	/** Remembers where CONT goes on, when the program is running. */
	public void SetBreak(CodeRef at) {
		// A copy is kept, so later moves of the position leave it unchanged; a typed line or a
		// hook leaves no CONT point.
		BreakPC = State == EntityState.esRUNNING && Code == Program ? new CodeRef(at) : null;
	}

	/** CLEAR: variables, loops, GOSUB stack, user functions, DATA pointer and ONERR. */
	public void Clear() {
		Vars.clear();
		Local.clear();
		LoopStack.clear();
		// GOSUB return points go, but hook frames stay so that a running hook can still return.
		Frames.removeIf(f -> f.Gosub);
		MultiArgFunc.clear();
		DataPC = null;
		DataItem = 0;
		OnErrLine = -1;
		ErrorPC = null;
		DspVars.clear();
	}

	/** NEW: no program, no variables. */
	public void New() {
		Program.clear();
		Clear();
		BreakPC = null;
	}

	/** Stops whatever runs; the prompt follows. */
	public void Halt() {
		while (!Frames.isEmpty()) popFrame();
		State = EntityState.esSTOPPED;
		LineBuffer = "";
		PromptPending = true;
	}

	/** ONERR: jumps to the ONERR line when one is set and the program runs. */
	public boolean HandleError() {
		if (OnErrLine == -1 || State != EntityState.esRUNNING || Code != Program || !Program.hasLine(OnErrLine)) return false;
		// The copy is taken before the jump moves PC.
		ErrorPC = new CodeRef(PC);
		Jump(new CodeRef(OnErrLine, 0, 0));
		return true;
	}

	/**
	 * Pushes a return point (the statement after the current one) and continues at target in code
	 * with dialect. A hook (gosub false) gets a fresh Local holding its comma-separated arguments,
	 * evaluated in the caller's dialect, as arg1, arg2 ... (arg1$ for strings).
	 */
	public void Call(CodeRef target, Algorithm code, EntityState state, boolean gosub, String varPrefix, TokenList params, Dialect dialect) throws ESyntaxError, EDimensionsInvalid, EIndexOutOfBounds, ERedeclaredConstant, ENotScalar {
		Frame f = new Frame();
		// The return point is taken before Code changes, since GetNextStatement reads the current
		// code.
		f.Return = GetNextStatement(cur());
		f.Code = Code;
		f.Dialect = Dialect;
		f.State = State;
		f.VarPrefix = VarPrefix;
		f.Local = Local;
		f.Gosub = gosub;
		// A GOSUB shares the caller's Local.
		VarMap local = Local;
		if (!gosub) {
			if (dialect.Commands.isEmpty()) dialect.Init();
			local = new VarMap(dialect.MaxVariableLength);
			int i = 0;
			// Empty arguments are skipped without counting, so "a,,b" gives arg1 and arg2.
			for (TokenList p : SplitOnTokenWithBrackets(params == null ? new TokenList() : params, new Token(TokenType.ttSEPARATOR, ','))) {
				if (p.size() == 0) continue;
				// Arguments are evaluated with the caller's dialect and Local, since neither has
				// been switched yet.
				Token v = Dialect.parseTokensForResult(this, p);
				i++;
				String n = "arg" + i + (v.Type == TokenType.ttSTRING ? "$" : "");
				local.put(n, new Variable(n, kindOfName(n), v.Content, true));
			}
		}
		Frames.add(f);
		Code = code;
		Dialect = dialect;
		State = state;
		VarPrefix = varPrefix;
		Local = local;
		Jump(target);
	}

	/** RETURN: back to the newest GOSUB; false when there is none. */
	public boolean Return() {
		if (Frames.isEmpty() || !Frames.get(Frames.size() - 1).Gosub) return false;
		popFrame();
		return true;
	}

	/** POP: forgets the newest GOSUB; false when there is none. */
	public boolean PopGosub() {
		if (Frames.isEmpty() || !Frames.get(Frames.size() - 1).Gosub) return false;
		// The frame is dropped without jumping, so the program goes on where it is.
		Frames.remove(Frames.size() - 1);
		return true;
	}

	private void popFrame() {
		Frame f = Frames.remove(Frames.size() - 1);
		Code = f.Code;
		Dialect = f.Dialect;
		State = f.State;
		VarPrefix = f.VarPrefix;
		Local = f.Local;
		Jump(f.Return);
	}

	/** The variable kind a name's suffix gives: $ string, % integer, else float. */
	public static VariableType kindOfName(String n) {
		if (n.endsWith("$")) return VariableType.vtSTRING;
		if (n.endsWith("%")) return VariableType.vtINTEGER;
		return VariableType.vtFLOAT;
	}

	private boolean inHook() {
		for (Frame f : Frames) {
			// Any frame that is not a GOSUB means a hook is running.
			if (!f.Gosub) return true;
		}
		return false;
	}

	public boolean ExistsVar(String name) {
		return Local.containsKey(name) || Vars.containsKey(name);
	}

	/** The variable of that name, Local first; null when absent. */
	public Variable GetVar(String name) {
		Variable v = Local.get(name);
		return v != null ? v : Vars.get(name);
	}

	/** Creates a variable; inside a hook it stays in the hook's Local. */
	public void CreateVarLower(String name, Variable v) {
		if (inHook()) Local.put(PasUtil.LowerCase(name), v);
		else Vars.put(PasUtil.LowerCase(name), v);
	}

	public Token ParseTokensForResult(TokenList tl) throws ESyntaxError, EDimensionsInvalid, EIndexOutOfBounds, ERedeclaredConstant, ENotScalar {
		return Dialect.parseTokensForResult(this, tl);
	}

	/** Evaluates the comma-separated expressions between the brackets open..close to whole numbers. */
	public int[] IndicesFromTokens(TokenList tl, String open, String close) throws ESyntaxError, EDimensionsInvalid, EIndexOutOfBounds, ERedeclaredConstant, ENotScalar {
		// Example: "(1,2)" gives {1,2}; "()" and "(1,)" hold an empty part and are SYNTAX ERRORs.
		if (tl.size() < 2 || !tl.lPeek().Content.equals(open) || !tl.rPeek().Content.equals(close)) throw new ESyntaxError("SYNTAX ERROR");
		TokenListArray parts = SplitOnTokenWithBrackets(tl.subList(1, tl.size() - 1), new Token(TokenType.ttSEPARATOR, ','));
		int[] result = new int[parts.size()];
		for (int i = 0; i < result.length; i++) {
			if (parts.get(i).size() == 0) throw new ESyntaxError("SYNTAX ERROR");
			result[i] = ParseTokensForResult(parts.get(i)).asInteger();
		}
		return result;
	}

	/** Splits tl at each sep token outside brackets. */
	public TokenListArray SplitOnTokenWithBrackets(TokenList tl, Token sep) {
		TokenListArray result = new TokenListArray();
		TokenList part = new TokenList();
		int depth = 0;
		for (Token t : tl) {
			if (t.Type == TokenType.ttOBRACKET) depth++;
			if (t.Type == TokenType.ttCBRACKET) depth--;
			if (depth == 0 && t.Type == sep.Type && t.Content.equals(sep.Content)) {
				result.add(part);
				part = new TokenList();
			} else {
				part.push(t);
			}
		}
		result.add(part);
		return result;
	}

	/** Index of the FOR loop on that variable in LoopStack, or -1. */
	public int indexOfLoop(String name) {
		for (int i = 0; i < LoopStack.size(); i++) {
			// Names match regardless of case.
			if (LoopStack.get(i).VarName.equalsIgnoreCase(name)) return i;
		}
		return -1;
	}
}
