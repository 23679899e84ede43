package co.ellazo.applesoft;

import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.CoreFunction;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.TStringList;
import co.ellazo.babblecore.Token;
import co.ellazo.babblecore.TokenList;
import co.ellazo.babblecore.TokenType;
import co.ellazo.utils.PasUtil;

public class StandardFunctionPEEK extends CoreFunction {

	public StandardFunctionPEEK(int minParams, int maxParams, Entity entity) {
		super(minParams, maxParams, entity);
	}

	public TStringList functionParams() {
		return params("a");
	}

	/**
	 * PEEK(a): the byte at address a (a negative a counts from 65536). The soft switches act as read:
	 * 49152 the keyboard latch, 49168 clears its strobe, 49200 clicks the speaker, 49249..49251 the
	 * buttons.
	 */
	public void functionExecute(TokenList params) throws ESyntaxError {
		checkParams(params);
		int result = 0;
		int a = params.get(0).asInteger();
		// For example, -16384 becomes 49152. Anything below -65536 stays negative and fails the
		// next check.
		if (a < 0) a += 65536;
		if (a < 0 || a > 65535) throw new ESyntaxError("ILLEGAL QUANTITY ERROR");
		int[] mem = Entity.Memory;
		// The latch is filled before mem[a] is read, so this same PEEK returns the new keyboard
		// byte.
		if (a == 49152) Entity.FillLatch();
		// Bit 7 of the keyboard byte is cleared, so a later PEEK(49152) sees the key as already
		// read.
		if (a == 49168) mem[49152] = mem[49152] & 0x7F;
		if (a == 49200) ((AppleVDU) Entity.VDU).processCPUEvent(mem, 0xAD, 49200);
		// These three addresses never read memory: they give 128 while the button is held and 0
		// otherwise.
		if (a >= 49249 && a <= 49251)
			result = Entity.VDU.PaddleButtons[a - 49249] ? 128 : 0;
		else
			result = mem[a];
		Stack.push(new Token(TokenType.ttINTEGER, PasUtil.IntToStr(result)));
	}
}
