package co.ellazo.babblecore;

public abstract class CoreCommand {
	/** True makes the tokenizer keep the rest of the statement as one ttUNSTRING token. */
	public boolean NoTokens = false;
	/** Nanoseconds to wait after an assignment (the dialect's ImpliedAssign), scaled by 100/Throttle. */
	public int Cost = 0;

	public abstract int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception;

	/**
	 * The text returned is the usage shown to the user; XLIST, for example, returns "XLIST
	 * [A][,B]".
	 */
	public abstract String syntax();
}
