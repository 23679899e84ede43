/*
 * Evaluates the address and value with PLOT's shared parser and stores the byte in the caller's
 * Memory array. It then handles the side effects of a few special addresses on the keyboard,
 * speaker and text window.
 */
package co.ellazo.applesoft;

import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;

/**
 * POKE a,v: v (0..255) into memory a (negative addresses count from 65536). 49168 clears the
 * keyboard strobe, 49200 clicks the speaker, and 32..35 change the text window.
 */
public class StandardCommandPOKE extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		int[] p = StandardCommandPLOT.values(caller, tokens, 2);
		int a = p[0];
		int v = p[1];
		if (a < -65535 || a > 65535 || v < 0 || v > 255) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		// For example, -16368 becomes 49168, so both forms reach the same address.
		if (a < 0) a += 65536;
		caller.Memory[a] = v;
		AppleVDU vdu = (AppleVDU) caller.VDU;
		// Clearing bit 7 of location 49152 drops the key-ready flag there.
		if (a == 49168) caller.Memory[49152] &= 0x7F;
		if (a == 49200) vdu.processCPUEvent(caller.Memory, 0xAD, 49200);
		// The window is rebuilt after the store, so it reads the new byte.
		if (a >= 32 && a <= 35) vdu.regenerateWindow(caller.Memory);
		return result;
	}

	public String syntax() {
		return "POKE address,value";
	}
}
