package co.ellazo.restalgia;

/**
 * The synthesiser: a few voices mixed into one stream. process() is called in a loop by an audio
 * thread; it adds one block whenever the output stage is not full.
 */
public class BabbleAudioDevice {

  public static final int BLOCK = 512;
  private static final double MASTER = 0.5;

  public Voice[] VOICE = new Voice[]{ new Voice(), new Voice() };
  public OutputStage audio;
  public int SampleRate;

  private final float[] block = new float[BLOCK];

  public BabbleAudioDevice(int sampleRate, int bits, int channels) {
    SampleRate = sampleRate;
    audio = new OutputStage(sampleRate, channels);
  }

  public void process() {
    // A full stage skips the whole block, so the caller's loop never blocks here.
    if (audio.isFull()) return;
    for (int i = 0; i < BLOCK; i++) {
      double s = 0;
      for (Voice v : VOICE) s += v.nextSample(SampleRate);
      s *= MASTER;
      // Two voices of about ±1 each, halved by MASTER, stay near ±1. The clamp catches any
      // overshoot.
      block[i] = (float) Math.max(-1.0, Math.min(1.0, s));
    }
    audio.write(block);
  }
}
