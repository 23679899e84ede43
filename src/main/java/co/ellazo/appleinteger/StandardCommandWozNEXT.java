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
import co.ellazo.babblecore.TokenListArray;
import co.ellazo.babblecore.TokenType;
import co.ellazo.babblecore.Variable;
import co.ellazo.utils.PasUtil;

public class StandardCommandWozNEXT extends CoreCommand {

    /**
     * NEXT [V1[,V2...]]: without a name the newest loop. A loop that goes on jumps back to its body;
     * a finished one is dropped with the loops opened inside it, and the next name is tried.
     */
    public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {

        int result = 0;
        TokenListArray tla = caller.SplitOnTokenWithBrackets(tokens, new Token(TokenType.ttSEPARATOR, ','));
        for (TokenList tl : tla) {
            int idx;
            // A bare NEXT takes the newest loop; with no loops idx is -1 and gives BAD NEXT ERR.
            // "NEXT A," has an empty name and is a syntax error.
            if (tl.size() == 0 && tla.size() == 1) {
                idx = caller.LoopStack.size() - 1;
            } else {
                if (tl.size() != 1 || tl.lPeek().Type != TokenType.ttVARIABLE) throw new ESyntaxError("SYNTAX ERR");
                idx = caller.indexOfLoop(PasUtil.LowerCase(tl.lPeek().Content));
            }
            if (idx == -1) throw new ESyntaxError("BAD NEXT ERR");
            // Loops opened after this one end here.
            while (caller.LoopStack.size() > idx + 1) {
                caller.LoopStack.remove(caller.LoopStack.size() - 1);
            }
            LoopState ls = caller.LoopStack.get(idx);
            Variable v = caller.GetVar(ls.VarName);
            // The step is added to the variable's current value; if the variable is not found, the
            // new value is the step alone.
            double value = ls.Step;
            if (v != null) value += new Token(TokenType.ttNUMBER, v.getContentScalar()).asExtended();

            // The new value goes through the dialect's assignment, as in WozFOR.
            TokenList clause = new TokenList();
            clause.push(new Token(TokenType.ttVARIABLE, ls.VarName));
            clause.push(new Token(TokenType.ttASSIGNMENT, '='));
            clause.push(new Token(TokenType.ttNUMBER, PasUtil.FormatFloat("", value)));
            caller.Dialect.executeDirectCommand(clause, caller, Scope, LPC);

            // With FOR I = 1 TO 3, NEXT jumps back at 2 and at 3 and ends at 4. A step of 0 counts
            // as upward.
            if ((ls.Step >= 0 && value <= ls.Finish) || (ls.Step < 0 && value >= ls.Finish)) {
                caller.Jump(ls.Entry);
                // While this loop goes on, the names after it are not handled.
                return result;
            }
            // After the trimming above this loop is the newest, so removing it leaves the older
            // loops in place.
            caller.LoopStack.remove(idx);
        }
        return result;
    }

    public String syntax() {
        return "NEXT [VN[,VN]]";
    }


}
