/*
 * Parses a colon-separated spec into a waveform, a volume and four envelope times, which apply()
 * then copies onto a Voice.
 */
package co.ellazo.restalgia;

import java.util.Locale;

/**
 * A voice setting written as "WAVE=PULSE:VOLUME=1.0:ADSR=a,d,s,r" (ADSR in ms); missing or
 * unreadable parts keep their defaults.
 */
public class Instrument {

  public Oscillator.WAVEFORM Wave = Oscillator.WAVEFORM.SINE;
  public double Volume = 1.0;
  public double[] ADSR = new double[]{ 0, 0, 100, 10 };

  public Instrument(String spec) {
    for (String part : spec.split(":")) {
      int eq = part.indexOf('=');
      // Parts without '=' are skipped; keys ignore case and surrounding spaces.
      if (eq < 0) continue;
      String key = part.substring(0, eq).trim().toUpperCase(Locale.ROOT);
      String val = part.substring(eq + 1).trim();
      // valueOf and parseDouble both throw IllegalArgumentException types on bad text, so one
      // catch keeps the default for that part.
      try {
        if (key.equals("WAVE")) {
          Wave = Oscillator.WAVEFORM.valueOf(val.toUpperCase(Locale.ROOT));
        } else if (key.equals("VOLUME")) {
          Volume = Double.parseDouble(val);
        } else if (key.equals("ADSR")) {
          String[] v = val.split(",");
          // Fewer than four numbers change only the leading times: ADSR=5,20 sets attack and decay
          // and keeps sustain 100 and release 10.
          for (int i = 0; i < v.length && i < 4; i++) ADSR[i] = Double.parseDouble(v[i].trim());
        }
      } catch (IllegalArgumentException e) {
        // keep the default for this part
      }
    }
  }

  /**
   * Every oscillator gets the waveform, and Voice.setADSR clamps negative times to 0.
   */
  public void apply(Voice voice) {
    for (Oscillator o : voice.OSC) o.Wave = Wave;
    voice.setVolume(Volume);
    voice.setADSR(ADSR[0], ADSR[1], ADSR[2], ADSR[3]);
  }
}
