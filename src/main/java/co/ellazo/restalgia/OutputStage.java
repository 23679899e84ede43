package co.ellazo.restalgia;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioDevice;

/**
 * Hands sample blocks to a libGDX audio device and keeps its own clock: the samples written are
 * compared with System.nanoTime, so isFull() tells when enough is queued ahead of real time even
 * when the device does not block (libGDX's mock audio) or there is no device at all.
 */
public class OutputStage {

  /** How far ahead of real time the written samples may run. */
  public static final long LEAD_NANOS = 60000000L;
  /** Falling further behind than this restarts the clock instead of catching up in a burst. */
  private static final long BEHIND_NANOS = 200000000L;

  private final int sampleRate;
  private final int channels;
  private AudioDevice device;
  private boolean failed;
  private long startNanos;
  private long frames = -1;

  public OutputStage(int sampleRate, int channels) {
    this.sampleRate = sampleRate;
    this.channels = channels;
  }

  private long aheadNanos() {
    if (frames < 0) return 0;
    // Example: 44100 frames at 44100 Hz put the written end 1 s after startNanos.
    return startNanos + frames * 1000000000L / sampleRate - System.nanoTime();
  }

  public boolean isFull() {
    return aheadNanos() >= LEAD_NANOS;
  }

  /** Writes one block of mono samples (-1..1). */
  public void write(float[] mono) {
    // The clock starts on the first write and restarts after falling more than 200 ms behind.
    if (frames < 0 || aheadNanos() < -BEHIND_NANOS) {
      startNanos = System.nanoTime();
      frames = 0;
    }
    // Frames are counted even with no device or a failed one, so isFull() still paces the caller.
    frames += mono.length;
    if (failed) return;
    try {
      if (device == null) {
        // With no audio backend nothing is marked failed, so the next write tries again.
        if (Gdx.audio == null) return;
        device = Gdx.audio.newAudioDevice(sampleRate, channels == 1);
      }
      if (channels == 1) {
        device.writeSamples(mono, 0, mono.length);
      } else {
        float[] out = new float[mono.length * channels];
        // Each mono sample is repeated once per channel. In stereo, out[0] and out[1] are both
        // mono[0].
        for (int i = 0; i < out.length; i++) out[i] = mono[i / channels];
        device.writeSamples(out, 0, out.length);
      }
    } catch (Throwable t) {
      // Any failure disables the device for good. The clock keeps running.
      failed = true;
      device = null;
    }
  }
}
