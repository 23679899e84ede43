/*
 * Carries out Integer BASIC assignment. It finds the =, evaluates the right side and stores the
 * value into a string, a whole number or an array element. When GetVar finds no variable, one is
 * created in the caller's scope. After storing, it passes the name, the numeric value and the
 * stored text to StandardCommandIMPLIEDASSIGN.assigned, which is shared with the Applesoft
 * assignment.
 */
package co.ellazo.appleinteger;

import co.ellazo.applesoft.StandardCommandIMPLIEDASSIGN;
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

public class StandardCommandWozIMPLIEDASSIGN extends CoreCommand {

    /**
     * NAME [ (i[,j]) ] = expression, also reached as LET. Numbers are whole. Strings DIM'd by WozDIM
     * are scalars: A$(i) = X$ keeps the first i-1 characters and appends X$.
     */
    public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {

        int result = 0;
        int eq_idx = caller.Dialect.findAssignmentSymbol(tokens);
        // A name must come before the = and a value after it, so an = at index 0 or as the last
        // token is a syntax error.
        if (eq_idx < 1 || eq_idx == tokens.size() - 1) throw new ESyntaxError("SYNTAX ERR");
        Token tvar = tokens.get(0);
        if (!(tvar.Type == TokenType.ttVARIABLE || tvar.Type == TokenType.ttKEYWORD)) throw new ESyntaxError("SYNTAX ERR");
        // Tokens between the name and the = form the subscript; A(3)=5 gives the list ( 3 ).
        TokenList index = tokens.subList(1, eq_idx);
        Token value = caller.ParseTokensForResult(tokens.subList(eq_idx + 1, tokens.size()));
        String name = PasUtil.LowerCase(tvar.Content);
        boolean str = name.endsWith("$");
        // Integer BASIC keeps numbers and strings apart: a mismatch is a syntax error.
        if (value.Type == TokenType.ttINVALID || str != (value.Type == TokenType.ttSTRING)) throw new ESyntaxError("SYNTAX ERR");

        int[] idx = null;
        if (index.size() > 0) idx = caller.IndicesFromTokens(index, "(", ")");
        Variable v = caller.GetVar(name);
        String s;
        if (str) {
            if (v == null) {
                v = new Variable(name, VariableType.vtSTRING, "", true);
                v.Owner = caller.Name;
                caller.CreateVarLower(name, v);
            }
            s = value.Content;
            if (idx != null) {
                // Only one index, starting at 1, is allowed. With A$ = "HELLO", A$(3) = "Y" keeps
                // "HE" and stores "HEY".
                if (idx.length != 1 || idx[0] < 1) throw new ESyntaxError("RANGE ERR");
                s = PasUtil.Copy(v.getContentScalar(), 1, idx[0] - 1) + s;
            }
            v.setContentScalar(s);
        } else {
            // Scalars and array elements both store the text of the whole value.
            s = PasUtil.IntToStr(value.asInteger());
            // A new number is a float holding whole-number text, the kind WozFOR accepts.
            if (v == null) {
                if (idx == null) {
                    v = new Variable(name, VariableType.vtFLOAT, s, true);
                } else {
                    // An array met for the first time gets the dialect's default size in each
                    // dimension it is indexed with, so two indices make a two-dimensional array.
                    int[] dims = new int[idx.length];
                    for (int i = 0; i < dims.length; i++) {
                        dims[i] = caller.Dialect.ArrayDimDefault;
                    }
                    v = new Variable(name, VariableType.vtFLOAT, "0", true, dims);
                }
                v.Owner = caller.Name;
                caller.CreateVarLower(name, v);
            }
            if (idx == null) {
                v.setContentScalar(s);
            } else {
                // The element is chosen by idx, and the dialect's default and maximum dimension
                // sizes are passed along with it.
                v.setContentByIndex(caller.Dialect.ArrayDimDefault, caller.Dialect.ArrayDimMax, idx, s);
            }
        }

        // A string reports 0 as its number, while a number reports its whole value; s carries the
        // stored text in both cases.
        StandardCommandIMPLIEDASSIGN.assigned(caller, tvar, str ? 0 : value.asInteger(), s, LPC);
        return result;
    }

    public String syntax() {
        return "[LET] VN[(N1[,N2])] = EXPRESSION";
    }


}
