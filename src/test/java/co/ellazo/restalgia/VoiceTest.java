/*
 * Tests for the sound code: synth voices, the audio device's pacing, the WAVE file writer and the
 * SoundManager cache. Each voice is set up from an Instrument string, then sampled one value at a
 * time at 44100 Hz to check its pitch, level and silence. The WAVE test writes into byte arrays
 * and reads them back as little-endian data. The cache test fills SoundManager's public maps
 * directly and records each dispose call through proxy Sound objects.
 */
package co.ellazo.restalgia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import co.ellazo.TestMachine;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import peldetro.SoundManager;

public class VoiceTest {

    /**
     * The sample rate passed to every nextSample call; the loops use fractions of it as durations,
     * so RATE / 10 is 0.1 s.
     */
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
                // Counts crossings from negative to non-negative; 441 Hz over 4410 samples is 44.1
                // cycles, so 44 ± 1 rising edges are expected for both waveforms.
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
        // RATE / 50 is 882 samples, or 20 ms; at least one of them must be nonzero.
        for (int i = 0; i < RATE / 50; i++) sounded |= v.nextSample(RATE) != 0;   // 20 ms
        assertTrue(sounded);
        for (int i = 0; i < RATE / 50; i++) v.nextSample(RATE);
        // After another 20 ms, every sample over the next 0.1 s must be exactly 0.0, since the
        // tolerance is zero.
        for (int i = 0; i < RATE / 10; i++) assertEquals(0.0, v.nextSample(RATE), 0.0);
    }

    @Test
    public void outputIsPacedWithoutADevice() {
        BabbleAudioDevice dev = new BabbleAudioDevice(RATE, 8, 1);
        int blocks = 0;
        // process is called until the buffer is full, with at most 50 calls as a guard; filling in
        // under 20 blocks shows output keeps moving with no device attached.
        while (!dev.audio.isFull() && blocks < 50) {
            dev.process();
            blocks++;
        }
        assertTrue(blocks < 20);
    }

    @Test
    public void waveFileWritesEveryChannelAndTheRiffSize() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        WAVEFile w = new WAVEFile(8000, (short) 2, (short) 16);
        w.attachPCMOutputStream(new DataOutputStream(data));
        w.attachHDROutputStream(new DataOutputStream(header));
        w.addSquareWave(1000, 1.0, 0.0);    // 8 frames: 4 resting, 4 active
        w.addSilence(500, 1.0);             // 4 frames
        w.writeHeader();
        ByteBuffer d = ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // Stereo 16-bit is 4 bytes a frame, so 8 square-wave frames plus 4 silent frames make 48
        // bytes.
        assertEquals(12 * 4, d.capacity());
        // Offset / 4 gives the frame: offset 12 is frame 3, still resting; offsets 16 and 18 are
        // both channels of frame 4, the first active one; offset 44 is frame 11, in the silence.
        assertEquals(0, d.getShort(12));
        assertEquals(32767, d.getShort(16));
        assertEquals(32767, d.getShort(18));
        assertEquals(0, d.getShort(44));
        ByteBuffer h = ByteBuffer.wrap(header.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 is 36 plus the 48 data bytes, which is 84; offset 40 holds the
        // data size alone.
        assertEquals(36 + 48, h.getInt(4));
        assertEquals(48, h.getInt(40));

        data.reset();
        w = new WAVEFile(8000, (short) 1, (short) 8);
        w.attachPCMOutputStream(new DataOutputStream(data));
        w.addSquareWave(1000, 1.0, -1.0);
        w.addSilence(125, 1.0);
        // 8-bit samples are unsigned, with 128 as silence: four frames at 1, four at 255, then the
        // single silent frame.
        assertArrayEquals(new byte[] {1, 1, 1, 1, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 128}, data.toByteArray());
    }

    @Test
    public void soundCacheReleasesWhatItDropsAndTheSameMusicPlaysOn() throws Exception {
        TestMachine.start();
        // A 44-byte all-zero file is placed in the disk folder so playMusic has a file to open.
        Files.write(new File(TestMachine.home(), "DiscoRunner/disk/tune.wav").toPath(), new byte[44]);
        SoundManager.playMusic("tune.wav", "");
        Music m = SoundManager.music;
        SoundManager.playMusic("tune.wav", "");
        // Playing the same name again must keep the existing Music instance instead of loading a
        // new one.
        assertSame(m, SoundManager.music);
        SoundManager.stopMusic("tune.wav", "");

        List<String> disposed = new ArrayList<>();
        SoundManager.handles.put("old", sound("old", disposed));
        SoundManager.times.put("old", 0L);
        SoundManager.handles.put("new", sound("new", disposed));
        SoundManager.times.put("new", Long.MAX_VALUE);
        // Only the entry with time 0 is disposed; the one with Long.MAX_VALUE survives the purge.
        SoundManager.purge();
        assertEquals(Arrays.asList("old"), disposed);
        SoundManager.clear();
        // clear then disposes the remaining entry, so the list reads old, new.
        assertEquals(Arrays.asList("old", "new"), disposed);
    }

    /** A Sound that notes its release. */
    private static Sound sound(String name, List<String> disposed) {
        return (Sound) Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class<?>[] {Sound.class}, (proxy, m, a) -> {
            if (m.getName().equals("dispose")) disposed.add(name);
            // Methods returning long get 0L, because a null return cannot be unboxed to a
            // primitive long; all other methods get null.
            return m.getReturnType() == long.class ? 0L : null;
        });
    }
}
