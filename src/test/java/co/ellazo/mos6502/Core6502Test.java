package co.ellazo.mos6502;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.ellazo.TestMachine;
import org.junit.Test;

public class Core6502Test {

    /** Puts hex bytes into the running program's memory at 768 and CALLs them. */
    private static int[] callMachine(String hex) {
        TestMachine.start();
        int[] mem = TestMachine.entity().Memory;
        String[] b = hex.split(" ");
        // Bytes go straight into the memory array, and the same array is returned, so results can
        // be read after the CALL.
        for (int i = 0; i < b.length; i++) mem[768 + i] = Integer.parseInt(b[i], 16);
        TestMachine.enter("CALL 768");
        return mem;
    }

    @Test
    public void pokedRoutineAddsTwoNumbers() {
        TestMachine.start();
        // CLC; LDA $06; ADC $07; STA $08; RTS
        TestMachine.enter("POKE 768,24:POKE 769,165:POKE 770,6:POKE 771,101:POKE 772,7:POKE 773,133:POKE 774,8:POKE 775,96");
        // 25 + 17 = 42, stored at $08.
        TestMachine.enter("POKE 6,25:POKE 7,17:CALL 768:PRINT \"S=\";PEEK(8)");
        assertTrue(TestMachine.screen(), TestMachine.waitFor("S=42", 2000));
    }

    @Test
    public void loopAndBranches() {
        // sum 10..1 into $FB, then $FC = 1 if it is 55 (CMP/BEQ), else 2
        int[] m = callMachine("A9 00 A2 0A 18 86 FA 65 FA CA D0 F8 85 FB C9 37 F0 04 A9 02 D0 02 A9 01 85 FC 60");
        // 10 + 9 + ... + 1 = 55, which is $37, the value the CMP checks for.
        assertEquals(55, m[0xFB]);
        assertEquals(1, m[0xFC]);
    }

    @Test
    public void decimalMode() {
        // SED; $58+$46 -> $FB, carry -> $FC; $12-$21 -> $FD; CLD
        int[] m = callMachine("F8 18 A9 58 69 46 85 FB A9 00 69 00 85 FC 38 A9 12 E9 21 85 FD D8 60");
        // In decimal mode 58 + 46 = 104, leaving 04 and a carry of 1.
        assertEquals(0x04, m[0xFB]);
        assertEquals(1, m[0xFC]);
        // With carry set, 12 - 21 borrows and gives 112 - 21 = 91.
        assertEquals(0x91, m[0xFD]);
    }

    @Test
    public void speakerLoopAndToneRoutineSetTheSpeakerVoice() {
        // LDX #100; loop: LDA $C030; LDY #100; (DEY; BNE); DEX; BNE loop; RTS -> ~510 cycles a half wave
        callMachine("A2 64 AD 30 C0 A0 64 88 D0 FD CA D0 F5 60");
        double f = TestMachine.vdu().audio.VOICE[0].OSC[0].getFrequency();
        // about 1 kHz; the last half wave alone sets it, so a pause of the test machine may lower it
        assertTrue("speaker at " + f, f > 50 && f < 2000);
        // the tone routine (LDA $C030 first) at 770 with pitch 50, length 10 before it: a toot
        TestMachine.enter("POKE 768,50:POKE 769,10:POKE 770,173:POKE 771,48:POKE 772,192:CALL 770");
        assertEquals(1001, TestMachine.vdu().audio.VOICE[0].OSC[0].getFrequency(), 0.5);
    }

    @Test
    public void speakerAccessesReachTheListenerInRealTime() {
        int[] mem = new int[65536];
        int[] clicks = new int[1];
        Core6502 cpu = new Core6502(mem, 0, 0, 0, 65532, 2, 445, null);
        // Only an absolute LDA (opcode $AD) of $C030, which is 49200, counts as a click.
        cpu.setListener((m, opc, addr) -> { if (addr == 49200 && opc == 0xAD) clicks[0]++; });
        // LDY #0; LDX #5; loop: LDA $C030; (inner: DEY; BNE inner); DEX; BNE loop; RTS
        String[] b = "A0 00 A2 05 AD 30 C0 88 D0 FD CA D0 F7 60".split(" ");
        for (int i = 0; i < b.length; i++) mem[0x300 + i] = Integer.parseInt(b[i], 16);
        long t = System.nanoTime();
        assertTrue(cpu.runSubroutine(0x300, 100000));
        long ms = (System.nanoTime() - t) / 1000000;
        assertEquals(5, clicks[0]);
        // The 4 ms bound stays below the expected 6.3 ms, so it checks pacing without being tight.
        assertTrue("took " + ms + " ms", ms >= 4);        // 5 x 256 x 5 cycles ~ 6.3 ms at 1.023 MHz
        assertEquals(0xBD, cpu.SP);
    }
}
