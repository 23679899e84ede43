/*
 * Runs the & statement by handing address 1013 to CALL's shared routine, where a recognized tone
 * routine is played and other code runs on the 6502.
 */
package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;

/** & jumps to the ampersand vector at 1013, as CALL 1013. */
public class StandardCommandAMPCALL extends CoreCommand {

    public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
        // Any tokens after & are ignored.
        StandardCommandCALL.call(caller, 1013);
        return 0;
    }

    public String syntax() {
        return "&";
    }
}
