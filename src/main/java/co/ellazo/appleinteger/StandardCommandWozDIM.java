/*
 * Runs a DIM statement: declares one or more arrays on the calling entity, each from a name with
 * optional bracketed sizes, separated by commas outside brackets. Sizes are taken as highest
 * indices, and a name that already holds a scalar passes that value to the new array variable.
 */
package co.ellazo.appleinteger;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenListArray;
import co.ellazo.babblecore.TokenType;
import co.ellazo.babblecore.Variable;
import co.ellazo.babblecore.VariableType;
import co.ellazo.utils.PasUtil;

public class StandardCommandWozDIM extends CoreCommand {

    public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {

        int result = 0;
        // The first token must be a variable or keyword token, or the whole statement is rejected.
        if (!(tokens.size() >= 1 && (tokens.lPeek().Type == TokenType.ttVARIABLE || tokens.lPeek().Type == TokenType.ttKEYWORD))) {
            throw new ESyntaxError("SYNTAX ERROR");
        }

        Token v;
        // Commas inside brackets don't split, so DIM A(2,3),B$ gives two parts, A(2,3) and B$.
        TokenListArray tla = caller.SplitOnTokenWithBrackets(tokens, new Token(TokenType.ttSEPARATOR, ','));
        int[] dims;
        int[] defaultDims = new int[1];
        defaultDims[0] = 10;
        for (TokenList tl : tla) {
            v = tl.shift();

            if (!(v.Type == TokenType.ttVARIABLE || v.Type == TokenType.ttKEYWORD)) throw new ESyntaxError("DIM expects variable");
            // A bare name gets one dimension of 10. A copy is made because the loop below
            // increments dims in place, and without it defaultDims would grow with every bare
            // name.
            if (tl.size() == 0) {
                dims = new int[defaultDims.length];
                System.arraycopy(defaultDims, 0, dims, 0, defaultDims.length);
            } else {
                dims = caller.IndicesFromTokens(tl, "(", ")");
                if (dims.length == 0) throw new ESyntaxError("Invalid indices for array");
            }
            // Each size becomes a length by adding one, so A(5) holds indices 0 to 5 and a bare
            // name holds 11 elements.
            for (int i = 0; i <= dims.length - 1; i++) {
                dims[i]++;
            }
            String s = "";
            // An array of the same name is rejected; a scalar is replaced, and its content is
            // passed to the new variable.
            if (caller.ExistsVar(PasUtil.LowerCase(v.Content))) {
                Variable vv = caller.GetVar(PasUtil.LowerCase(v.Content));
                if (vv.IsArray()) {
                    throw new ESyntaxError("Cannot re-DIM array");
                } else {
                    s = vv.getContentScalar();
                }
            }
            VariableType vt = VariableType.vtFLOAT;
            // The type comes from the name's last character. An unsuffixed name, ! and # give a
            // float array; N$ is string, N% integer and OK@ boolean.
            char ch = v.Content.charAt(v.Content.length() - 1);
            switch (ch) {
                case '$':
                    vt = VariableType.vtSTRING;
                    break;
                case '%':
                    vt = VariableType.vtINTEGER;
                    break;
                case '!':
                    vt = VariableType.vtFLOAT;
                    break;
                case '#':
                    vt = VariableType.vtFLOAT;
                    break;
                case '@':
                    vt = VariableType.vtBOOLEAN;
                    break;
            }
            Variable vv;
            // String arrays are built with the constructor that takes no dims list.
            if (vt != VariableType.vtSTRING) {
                vv = new Variable(PasUtil.LowerCase(v.Content), vt, s, true, dims);
            } else {
                vv = new Variable(PasUtil.LowerCase(v.Content), vt, s, true);
            }
            vv.Owner = caller.Name;
            caller.CreateVarLower(PasUtil.LowerCase(v.Content), vv);
        }
        return result;
    }

    public String syntax() {
        return "DIM";
    }


}
