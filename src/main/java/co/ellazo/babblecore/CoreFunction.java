package co.ellazo.babblecore;

public abstract class CoreFunction {
	public String Name = "";
	/** True hands the argument tokens over unevaluated. */
	public boolean Raw = false;
	public Entity Entity;
	/** The result of functionExecute is pushed here. */
	public TokenList Stack = new TokenList();

	public CoreFunction(int minParams, int maxParams, Entity entity) {
		Entity = entity;
	}

	/** The declared parameter names. */
	public abstract TStringList functionParams();

	/** Checks the arguments, computes and pushes one result token on Stack. */
	public abstract void functionExecute(TokenList params) throws ESyntaxError, EDimensionsInvalid, EIndexOutOfBounds, ERedeclaredConstant, ENotScalar;

	/** Throws SYNTAX ERROR unless the argument count is one of the allowed counts (default: the declared ones). */
	protected void checkParams(TokenList params, int... counts) throws ESyntaxError {
		// With no counts given, the declared parameter count is the only one accepted. MID$ passes
		// 2, 3 to make its last argument optional.
		if (counts.length == 0) counts = new int[] { functionParams().size() };
		for (int c : counts) {
			if (params.size() == c) return;
		}
		// Any count not listed fails, including zero arguments for a one-parameter function.
		throw new ESyntaxError("SYNTAX ERROR");
	}

	/** Builds a parameter list from names, for functionParams. */
	protected static TStringList params(String... names) {
		TStringList result = new TStringList();
		// The order is kept, so the names line up with argument positions.
		for (String n : names) result.add(n);
		return result;
	}
}
