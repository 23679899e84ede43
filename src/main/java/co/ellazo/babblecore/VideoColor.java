package co.ellazo.babblecore;

import com.badlogic.gdx.graphics.Color;

/** One palette colour, each component 0..255. */
public class VideoColor {
	public int Red;
	public int Green;
	public int Blue;
	public int Alpha;

	public VideoColor(int r, int g, int b, int a) {
		Red = r;
		Green = g;
		Blue = b;
		Alpha = a;
	}

	/** A new libGDX Color on every call, so the caller may change it. */
	public Color toColor() {
		// Each component is divided by 255, so 255 becomes 1.0 and 128 about 0.502. Values outside
		// 0..255 are passed on unclamped.
		return new Color(Red / 255f, Green / 255f, Blue / 255f, Alpha / 255f);
	}
}
