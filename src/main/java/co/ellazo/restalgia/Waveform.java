/*
 * Base for waveform shapes that map a phase z in radians to a level. Each subclass supplies
 * valueForInputSignal and a WAVEFORM tag. The constructor stores the Oscillator before filling a
 * table with one period of the shape, so subclass fields are not yet initialized during that fill.
 */
package co.ellazo.restalgia;

public abstract class Waveform {

  private static final int bitmapSize = 65536;
  private double bitmap[] = new double[bitmapSize];

  private Oscillator oscillator;

  public abstract double valueForInputSignal(double z);

  public void stimulate(float[] buffer){
  }

  public void initializeBitmap() {
    // The step is 2π/65536, so entry 16384 holds the value at π/2.
    double res = (2.0 * Math.PI) / bitmapSize;
    for (int x=0; x<bitmapSize; x++) {
      bitmap[x] = valueForInputSignal(res * x);
    }
  }

  public Waveform(Oscillator osc) {
    oscillator = osc;
    this.initializeBitmap();
  }

  /* Returns the result of applying the waveform function to an input signal */
  public double value(double z) {
    return valueForInputSignal(z);
  }

  /**
   * Returns the average of each wave's value plus this wave's value, so two waves divide by 3; an
   * empty array returns this wave's value alone.
   */
  public double combinate( Waveform waves[], double z ){
    double values[] = valuesForWaveforms( waves , z );
    return average(values);
  }

  private double[] valuesForWaveforms( Waveform waves[], double z ) {
    double values[] = new double[waves.length+1];
    int s=0;
    for( Waveform w: waves ){
      values[s] = w.valueForInputSignal(z);
      s++;
    }
    values[s] = this.valueForInputSignal(z);
    return values;
  }

  private double average( double values[] ){
    double sum = 0;
    for( double v: values)
      sum=sum+v;
    return sum / values.length;
  }

  abstract public Oscillator.WAVEFORM bitValue();

  public Oscillator getOscillator() {
    return oscillator;
  }

  public void setOscillator(Oscillator oscillator) {
    this.oscillator = oscillator;
  }
}
