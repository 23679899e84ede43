package co.ellazo.restalgia;

public class WaveformNOISE extends Waveform {

  private double lastValue = (2.0 * Math.random()) - 1.0;

  public WaveformNOISE(Oscillator osc) {
    super(osc);
  }

  /**
   * Sample-and-hold noise: at 1000 Hz there is a 10% chance per call of a new value, and from
   * 10000 Hz upward a new value every call.
   */
  public double valueForInputSignal(double z) {
    // Hold the last value, replacing it at random with a chance tied to the frequency
    double chance = getOscillator().getFrequency() / 10000.0;
    double r = Math.random();
    double amp = lastValue;
    if (r < chance) {
      amp = (2.0 * Math.random()) - 1.0;
      this.lastValue = amp;
    }
    return amp;
  }

  public Oscillator.WAVEFORM bitValue(){
    return Oscillator.WAVEFORM.NOISE;
  }

}
