package co.ellazo.restalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VoiceTest {

    private static final int RATE = 44100;

    @Test
    public void sineAndPulseHaveThePlayedPeriod() {
        for (String wave : new String[]{"SINE", "PULSE"}) {
            Voice v = new Voice();
            new Instrument("WAVE=" + wave + ":VOLUME=1.0:ADSR=0,0,200,10").apply(v);
            v.play(441);
            int rising = 0;
            double prev = 0, peak = 0;
            for (int i = 0; i < RATE / 10; i++) {       // 0.1 s = 44.1 cycles
                double s = v.nextSample(RATE);
                if (prev < 0 && s >= 0) rising++;
                prev = s;
                peak = Math.max(peak, Math.abs(s));
            }
            assertEquals(wave, 44, rising, 1);
            assertTrue(wave, peak > 0.5);
        }
    }

    @Test
    public void silentAfterTheEnvelope() {
        Voice v = new Voice();
        new Instrument("WAVE=PULSE:VOLUME=1.0:ADSR=1,1,20,5").apply(v);
        v.play(1000);
        boolean sounded = false;
        for (int i = 0; i < RATE / 50; i++) sounded |= v.nextSample(RATE) != 0;   // 20 ms
        assertTrue(sounded);
        for (int i = 0; i < RATE / 50; i++) v.nextSample(RATE);
        for (int i = 0; i < RATE / 10; i++) assertEquals(0.0, v.nextSample(RATE), 0.0);
    }

    @Test
    public void outputIsPacedWithoutADevice() {
        BabbleAudioDevice dev = new BabbleAudioDevice(RATE, 8, 1);
        int blocks = 0;
        while (!dev.audio.isFull() && blocks < 50) {
            dev.process();
            blocks++;
        }
        assertTrue(blocks < 20);
    }
}
