/*
 * Returns the sine of the phase in radians, tagged as the SINE waveform.
 */
package co.ellazo.restalgia;

public class WaveformSINE extends Waveform {

  public WaveformSINE(Oscillator osc) {
    super(osc);
  }

  public double valueForInputSignal(double z) {
    return Math.sin(z);
  }

  public Oscillator.WAVEFORM bitValue(){
    return Oscillator.WAVEFORM.SINE;
  }

}
