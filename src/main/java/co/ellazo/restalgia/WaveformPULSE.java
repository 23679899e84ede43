/*
 * A pulse wave: +1 while the phase is below the oscillator's pulse width in radians, and -1 from
 * there on.
 */
package co.ellazo.restalgia;

public class WaveformPULSE extends Waveform {

  public WaveformPULSE(Oscillator osc) {
    super(osc);
  }

  private double pulseWidth = Math.PI;

  public double valueForInputSignal(double z) {
    if (z<getPulseWidth()) return 1;
    return -1;
  }

  private double getPulseWidth() {
    return getOscillator().getPulseWidthRadians();
  }

  public Oscillator.WAVEFORM bitValue(){
    return Oscillator.WAVEFORM.PULSE;
  }

}
