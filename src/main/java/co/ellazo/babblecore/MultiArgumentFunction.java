/*
 * Keeps a user function's argument names and expression tokens, and evaluates a call by binding
 * the passed tokens in a temporary copy of the entity's Local.
 */
package co.ellazo.babblecore;

import co.ellazo.utils.PasUtil;

/** A user function made by DECLARE FN name(a,b...) = expression. */
public class MultiArgumentFunction {
	public String Name;
	public TStringList Arguments = new TStringList();
	public TokenList Expression = new TokenList();

	public MultiArgumentFunction(String name, TStringList arguments, TokenList expression) {
		Name = name;
		Arguments = arguments;
		Expression = expression;
	}

	/** Binds the arguments in ent.Local, evaluates the expression and restores Local. */
	public Token evaluate(Entity ent, TokenList params) throws ESyntaxError, EDimensionsInvalid, EIndexOutOfBounds, ERedeclaredConstant, ENotScalar {
		// Each argument takes exactly one token, so a call to F(A,B) must pass two.
		if (params.size() != Arguments.size()) throw new ESyntaxError("SYNTAX ERROR");
		VarMap saved = ent.Local;
		VarMap local = new VarMap(saved.getMaxLength());
		// The copy keeps the caller's variables visible, and an argument of the same name shadows
		// them.
		local.putAll(saved);
		for (int i = 0; i < Arguments.size(); i++) {
			Token p = params.get(i);
			// This runs while Local is still the caller's, so passing X to an argument named X
			// reads the caller's X.
			if (p.Type == TokenType.ttVARIABLE) {
				TokenList one = new TokenList();
				one.push(p);
				p = ent.Dialect.parseTokensForResult(ent, one);
			}
			String n = PasUtil.LowerCase(Arguments.get(i));
			local.put(n, new Variable(n, Entity.kindOfName(n), p.Content, true));
		}
		ent.Local = local;
		try {
			// The copy keeps the stored tokens intact for the next call.
			return ent.Dialect.parseTokensForResult(ent, Expression.copy());
		} finally {
			ent.Local = saved;
		}
	}
}
