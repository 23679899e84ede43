package co.ellazo.babblecore;

/** A text window in character cells; all four bounds are inclusive. */
public class TextWindow {
	/**
	 * The bounds are inclusive, so a full 40-column window has Left 0 and Right 39.
	 */
	public int Left;
	public int Top;
	public int Right;
	public int Bottom;
}
