/*
 * Declares arrays for DIM. The argument list is split on top-level commas, and each item's name
 * and bracketed bounds are read. Every bound is turned into a size one larger, and a fresh array
 * filled with "" or 0 is created and owned by the caller. An existing array with the same name
 * stops the statement with REDIM'D ARRAY ERROR.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;
import co.ellazo.babblecore.Variable;
import co.ellazo.babblecore.VariableType;
import co.ellazo.utils.PasUtil;

public class StandardCommandDIM extends CoreCommand {

	/**
	 * DIM A(5), B$(3,4): each item declares an array with bound+1 elements per dimension.
	 */
	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		if (tokens.size() == 0) throw new ESyntaxError("SYNTAX ERROR");
		for (TokenList tl : caller.SplitOnTokenWithBrackets(tokens, new Token(TokenType.ttSEPARATOR, ','))) {
			// Fewer than three tokens cannot hold a name plus its bracketed bounds, so a bare DIM
			// A is a SYNTAX ERROR.
			if (tl.size() < 3) throw new ESyntaxError("SYNTAX ERROR");
			Token v = tl.shift();
			if (v.Type != TokenType.ttVARIABLE && v.Type != TokenType.ttKEYWORD) throw new ESyntaxError("SYNTAX ERROR");
			int[] dims = caller.IndicesFromTokens(tl, "(", ")");
			for (int i = 0; i < dims.length; i++) {
				if (dims[i] < 0) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
				// Bounds become sizes, so DIM A(5) gives 6 elements with indices 0..5.
				dims[i]++;
			}
			String name = PasUtil.LowerCase(v.Content);
			Variable old = caller.GetVar(name);
			if (old != null && old.IsArray()) throw new ESyntaxError("REDIM'D ARRAY ERROR");
			VariableType kind = Entity.kindOfName(name);
			Variable vv = new Variable(name, kind, kind == VariableType.vtSTRING ? "" : "0", true, dims);
			vv.Owner = caller.Name;
			caller.CreateVarLower(name, vv);
		}
		return result;
	}

	public String syntax() {
		return "DIM VAR(N[,M...])[, ...]";
	}
}
