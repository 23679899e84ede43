/*
 * Rises from 0 toward 1 over phases 0..π, then from -1 back toward 0 over π..2π; for example, 3π/2
 * gives -0.5.
 */
package co.ellazo.restalgia;

public class WaveformSAWTOOTH extends Waveform {

  public WaveformSAWTOOTH(Oscillator osc){
    super(osc);
  }

  public double valueForInputSignal(double z) {
    if (z<Math.PI) return z/Math.PI;
    else return ((z-Math.PI)/Math.PI)-1;
  }

  public Oscillator.WAVEFORM bitValue(){
    return Oscillator.WAVEFORM.SAWTOOTH;
  }

}
