/*
 * Starts a FOR loop: evaluates the start, end and optional step expressions, assigns the start
 * value to the loop variable and pushes a LoopState that records where the loop body begins. Any
 * earlier loop on the same variable is dropped first, so running FOR again restarts that loop
 * instead of nesting it.
 */
package co.ellazo.appleinteger;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.LoopState;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;
import co.ellazo.babblecore.Variable;
import co.ellazo.babblecore.VariableType;
import co.ellazo.utils.PasUtil;

public class StandardCommandWozFOR extends CoreCommand {

    public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {

        int result = 0;
        // The shortest form, I = 1 TO 9, is five tokens.
        if (tokens.size() < 5) throw new ESyntaxError("Syntax Error");
        double step = 1.0;
        int eq_idx = tokens.indexOf(TokenType.ttASSIGNMENT, "=");
        int to_idx = tokens.indexOf(TokenType.ttKEYWORD, "TO");
        int step_idx = tokens.indexOf(TokenType.ttKEYWORD, "STEP");
        // The variable is taken from the first token; the start expression is everything between =
        // and TO.
        Token tvar = tokens.get(0);
        Token tto = tokens.get(to_idx);
        TokenList fromtok = tokens.subList(eq_idx + 1, to_idx);
        Token tlo = caller.ParseTokensForResult(fromtok);
        // STEP is handled before the TO expression because step_idx marks where the end value
        // stops. Without STEP it is set to the token count, so the end expression runs to the end
        // of the list.
        if (step_idx != -1) {
            TokenList steptok = tokens.subList(step_idx + 1, tokens.size());
            Token stepv = caller.ParseTokensForResult(steptok);
            step = stepv.asExtended();
        } else {
            step_idx = tokens.size();
        }

        TokenList totok = tokens.subList(to_idx + 1, step_idx);
        Token thi = caller.ParseTokensForResult(totok);

        String forvarname = PasUtil.LowerCase(tvar.Content);
        int idx = caller.indexOfLoop(forvarname);
        if (idx > -1) {
            caller.LoopStack.remove(idx);
        }


        // A new loop variable is created as a float holding 0; an existing one of another kind is
        // rejected.
        if (!caller.ExistsVar(PasUtil.LowerCase(tvar.Content))) {
            caller.CreateVarLower(PasUtil.LowerCase(tvar.Content), new Variable(PasUtil.LowerCase(tvar.Content), VariableType.vtFLOAT, "0", true));
            caller.GetVar(PasUtil.LowerCase(tvar.Content)).Owner = caller.Name;
        } else {
            if (caller.GetVar(PasUtil.LowerCase(tvar.Content)).Kind != VariableType.vtFLOAT) {
                throw new ESyntaxError("FOR variable must be a NUMBER");
            }
        }
        TokenList clause = new TokenList();
        clause.push(tvar);
        clause.push(new Token(TokenType.ttASSIGNMENT, '='));
        clause.push(tlo);
        // The start value is stored by running a built assignment through the dialect's direct
        // command path rather than by writing the variable directly.
        caller.Dialect.executeDirectCommand(clause, caller, Scope, LPC);

        LoopState ls = new LoopState();
        ls.VarName = PasUtil.LowerCase(tvar.Content);
        ls.Start = tlo.asExtended();
        ls.Finish = thi.asExtended();
        ls.Step = step;
        ls.Code = Scope;
        // Entry is the statement after this FOR, the point where the loop body starts.
        ls.Entry = caller.GetNextStatement(LPC);
        caller.LoopStack.add(ls);

        // The latest loop's name and step are also kept on the caller.
        caller.LoopVariable = ls.VarName;
        caller.LoopStep = ls.Step;
        return result;
    }

    public String syntax() {
        return "FOR VN == N1 TO N2 [STEP N3]";
    }


}
