package co.ellazo.restalgia;

/**
 * A phase-driven tone source: the phase runs 0..2π once per cycle and the chosen waveform turns it
 * into a sample.
 */
public class Oscillator {

  public enum WAVEFORM { SINE, SAWTOOTH, PULSE, NOISE, CUSTOM }

  /**
   * Frequency and Wave are volatile so that changes made on another thread reach the audio thread.
   * Phase is only advanced by nextSample.
   */
  public volatile double Frequency = 440.0;
  public double Phase = 0;
  public double PulseWidth = Math.PI;
  public volatile WAVEFORM Wave = WAVEFORM.SINE;

  private final WaveformCUSTOM wfCUSTOM = new WaveformCUSTOM(this);
  /** Indexed by WAVEFORM.ordinal(). */
  private final Waveform[] waves = new Waveform[]{
    new WaveformSINE(this), new WaveformSAWTOOTH(this), new WaveformPULSE(this),
    new WaveformNOISE(this), wfCUSTOM };

  public double getFrequency() {
    return Frequency;
  }

  public void setFrequency(double f) {
    Frequency = f;
  }

  public double getPulseWidthRadians() {
    return PulseWidth;
  }

  public WaveformCUSTOM getWfCUSTOM() {
    return wfCUSTOM;
  }

  /**
   * Returns the sample at the current phase, then advances the phase by one sample at the given
   * rate.
   */
  public double nextSample(int sampleRate) {
    // The waves array must stay in WAVEFORM declaration order.
    double v = waves[Wave.ordinal()].valueForInputSignal(Phase);
    // For example, 440 Hz at 44100 Hz advances the phase by about 0.0627 radians per sample.
    Phase += 2.0 * Math.PI * Frequency / sampleRate;
    // Also handles negative frequencies. The modulo runs only when the phase leaves 0..2π.
    if (Phase >= 2.0 * Math.PI || Phase < 0) {
      Phase = Phase % (2.0 * Math.PI);
      if (Phase < 0) Phase += 2.0 * Math.PI;
    }
    return v;
  }
}
