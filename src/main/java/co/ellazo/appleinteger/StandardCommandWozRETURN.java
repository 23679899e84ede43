package co.ellazo.appleinteger;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;

public class StandardCommandWozRETURN extends CoreCommand {

    /**
     * Tokens after RETURN are not read.
     */
    public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {

        int result = 0;
        // Goes on after the newest GOSUB; without one, Integer BASIC stops with BAD RETURN.
        if (!caller.Return()) throw new ESyntaxError("BAD RETURN ERR");
        return result;
    }

    public String syntax() {
        return "RETURN";
    }


}
