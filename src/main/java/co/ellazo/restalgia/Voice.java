package co.ellazo.restalgia;

/**
 * One sounding note: an oscillator shaped by an ADSR envelope given in milliseconds. Attack rises
 * to full level, decay falls to the sustain level, which is held for the sustain time, and release
 * falls to silence. A zero release holds the note at the sustain level after its sustain time
 * until the voice's volume is set to 0 or it is played again; such a held note follows the volume
 * as it changes, while a timed note keeps the volume it was started with.
 */
public class Voice {

  public static final double SUSTAIN_LEVEL = 0.8;

  public Oscillator[] OSC = new Oscillator[]{ new Oscillator() };
  public double Attack = 0;
  public double Decay = 0;
  public double Sustain = 100;
  public double Release = 10;

  private double volume = 1.0;
  private double noteVolume;
  private long position;
  private boolean playing;

  public synchronized void setADSR(double a, double d, double s, double r) {
    Attack = Math.max(0, a);
    Decay = Math.max(0, d);
    Sustain = Math.max(0, s);
    Release = Math.max(0, r);
  }

  /** Restarts the envelope at the current frequency. */
  public synchronized void play() {
    position = 0;
    // A timed note keeps the volume it had at this moment.
    noteVolume = volume;
    playing = true;
  }

  public synchronized void play(double freq) {
    for (Oscillator o : OSC) o.setFrequency(freq);
    play();
  }

  public synchronized double getVolume() {
    return volume;
  }

  public synchronized void setVolume(double v) {
    volume = v;
  }

  /** The envelope level at a time in ms since the note started, or -1 once the note is over. */
  private double envelope(double t) {
    // A zero attack or decay skips its stage, because t < 0 is never true, which also avoids a
    // division by zero.
    if (t < Attack) return t / Attack;
    t -= Attack;
    if (t < Decay) return 1.0 - (1.0 - SUSTAIN_LEVEL) * t / Decay;
    t -= Decay;
    // A zero release holds the sustain level for ever.
    if (t < Sustain || Release == 0) return SUSTAIN_LEVEL;
    t -= Sustain;
    if (t < Release) return SUSTAIN_LEVEL * (1.0 - t / Release);
    return -1;
  }

  /** The next sample (about -1..1) of this voice at the given sample rate; 0 when silent. */
  public synchronized double nextSample(int sampleRate) {
    if (!playing) return 0;
    double level = Release == 0 ? volume : noteVolume;
    // Position counts samples, converted here to ms. At 44100 Hz, sample 441 is 10 ms.
    double env = envelope(position++ * 1000.0 / sampleRate);
    // A held note ends when its volume reaches 0.
    if (env < 0 || level == 0 && Release == 0) {
      playing = false;
      return 0;
    }
    double v = 0;
    for (Oscillator o : OSC) v += o.nextSample(sampleRate);
    // Averaged over the oscillators, then scaled by the envelope and the volume.
    return v / OSC.length * env * level;
  }
}
