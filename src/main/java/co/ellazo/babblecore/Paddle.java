package co.ellazo.babblecore;

/** Turns a paddle modifier into the paddle change of one update. */
public class Paddle {
	/** The largest change in one update. */
	public static final int MAX_STEP = 8;

	/** The modifier rounded to a whole step and clipped to +/-MAX_STEP; 0 for 0. */
	public static int valueForFloat(float f) {
		// Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
		int step = Math.round(f);
		if (step > MAX_STEP) step = MAX_STEP;
		if (step < -MAX_STEP) step = -MAX_STEP;
		return step;
	}
}
