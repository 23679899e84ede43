package co.ellazo.applesoft;

import co.ellazo.applehardware.AppleCodeRecognizer;
import co.ellazo.applehardware.AppleSnippet;
import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.mos6502.Core6502;

import java.util.HashMap;

public class StandardCommandCALL extends CoreCommand {

    /** About 6 s of 6502 time; a routine that has not returned by then is abandoned. */
    public static final long MAX_INSTRUCTIONS = 2000000L;

    public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
        if (tokens.size() < 1) throw new ESyntaxError("SYNTAX ERROR");
        double a = caller.ParseTokensForResult(tokens).asExtended();
        // Negative addresses count down from 65536: CALL -936 becomes 64600.
        if (a < -65535 || a > 65535) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
        // A fractional address loses its fraction.
        call(caller, (int) a);
        return 0;
    }

    /**
     * The well-known tone routine (LDA $C030 with its pitch and length bytes just before it) is
     * played as a tone; anything else runs on the 6502 until it returns.
     */
    public static void call(Entity caller, int addr) {
        if (addr < 0) addr += 65536;
        AppleVDU vdu = (AppleVDU) caller.VDU;
        AppleSnippet snip = null;
        // This range keeps the bytes the recognizer reads around addr within 0..65535.
        if (addr >= 2 && addr <= 65533) snip = AppleCodeRecognizer.checkCall(caller.Memory, addr);
        if (snip != null) {
            HashMap<String, Integer> p = snip.getParams(caller.Memory, addr);
            // Its loop takes about 10 cycles per pitch count per half wave, and counts 256 loops per
            // length unit (a zero counts as 256) at 1.023 MHz.
            int pitch = p.get("freq") & 0xFF;
            int length = p.get("delay") & 0xFF;
            if (pitch == 0) pitch = 256;
            if (length == 0) length = 256;
            // At 1.023 MHz, pitch 128 gives 1023000 / 2582, about 396 Hz. Length 0 counts as 256,
            // giving about 641 ms.
            int freq = (int) Math.round(Core6502.CLOCK_HZ / (20.0 * pitch + 22.0));
            int ms = (int) Math.round(length * 2560 * 1000.0 / Core6502.CLOCK_HZ);
            vdu.toot(freq, ms);
            // The program goes on when the tone has played, as it would on the machine.
            caller.WaitUntil = System.nanoTime() + ms * 1000000L;
            return;
        }
        // The CPU is set to this entity's memory before every run.
        vdu.CPU.setMemory(caller.Memory);
        // The run stops at MAX_INSTRUCTIONS even if the routine has not returned.
        vdu.CPU.runSubroutine(addr, MAX_INSTRUCTIONS);
    }

    public String syntax() {
        return "CALL address";
    }
}
