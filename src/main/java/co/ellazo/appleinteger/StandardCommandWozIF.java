/*
 * Runs an IF statement: evaluates the tokens before THEN and, on a non-zero result, executes the
 * tokens after THEN, or the tokens after ELSE when the result is zero and an ELSE exists. A false
 * IF with no ELSE moves the counter on to the next statement, skipping the rest of this one.
 */
package co.ellazo.appleinteger;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.EntityState;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;

public class StandardCommandWozIF extends CoreCommand {

    public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {

        int result = 0;
        int then_pos = tokens.indexOf(TokenType.ttKEYWORD, "THEN");
        int else_pos = tokens.indexOf(TokenType.ttKEYWORD, "ELSE");
        CodeRef cr;

        if (then_pos == -1) throw new ESyntaxError("IF without THEN");
        TokenList conditions = tokens.subList(0, then_pos);
        Token res = caller.ParseTokensForResult(conditions);

        // Which counter moves depends on state: PC while the program runs, LPC otherwise. Token 0
        // starts the next statement at its first token.
        if (res.asInteger() == 0 && else_pos == -1) {
            if (caller.State == EntityState.esRUNNING) {
                cr = caller.GetNextStatement(caller.PC);
                caller.PC.Line = cr.Line;
                caller.PC.Statement = cr.Statement;
                caller.PC.Token = 0;
            } else {
                cr = caller.GetNextStatement(caller.LPC);
                caller.LPC.Line = cr.Line;
                caller.LPC.Statement = cr.Statement;
                caller.LPC.Token = 0;
            }
            return result;
        }

        // The branch runs from THEN to the end, is cut at ELSE when true, or is taken from after
        // ELSE when false; IF A THEN 10 ELSE 20 with A equal to 0 yields 20.
        int to_index = tokens.size();
        int from_index = then_pos + 1;

        if (res.asInteger() != 0 && else_pos != -1) {
            to_index = else_pos;
        } else if (res.asInteger() == 0 && else_pos != -1) {
            from_index = else_pos + 1;
        }

        TokenList clause = tokens.subList(from_index, to_index);
        if (clause.size() == 0) {
            throw new ESyntaxError("Badly formed IF statement");
        }
        // A lone line number becomes a jump, so IF A THEN 100 runs goto 100.
        if (clause.size() == 1 && (clause.get(0).Type == TokenType.ttNUMBER || clause.get(0).Type == TokenType.ttINTEGER)) {
            clause.unShift(new Token(TokenType.ttKEYWORD, "goto"));
        }
        caller.Dialect.executeDirectCommand(clause, caller, Scope, LPC);

        return result;
    }

    public String syntax() {
        return "IF";
    }


}
