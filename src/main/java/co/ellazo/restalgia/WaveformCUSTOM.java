/*
 * Plays back a float array given to stimulate, returning one stored value per call and ignoring
 * the phase. It returns 0 once the array runs out or before any array has been given.
 */
package co.ellazo.restalgia;

public class WaveformCUSTOM extends Waveform {

  private float buffer[] = new float[0];
  private int buffptr = 1;

  public WaveformCUSTOM(Oscillator osc) {
    super(osc);
  }

  public double valueForInputSignal(double z) {
    //  Read from the buffer here
    float v = 0;
    // buffer is still null when the Waveform constructor calls this method, which is why the null
    // check is needed.
    if (buffer!=null && buffptr < buffer.length)
      v = buffer[buffptr++];
    return v;
  }

  public Oscillator.WAVEFORM bitValue(){
    return Oscillator.WAVEFORM.CUSTOM;
  }

  public void stimulate(float[] b){
    this.buffer = b;
    buffptr = 0;
  }
}
