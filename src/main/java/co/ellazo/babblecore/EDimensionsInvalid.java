/*
 * Checked exception that carries only a message; parseTokensForResult declares it.
 */
package co.ellazo.babblecore;

public class EDimensionsInvalid extends Exception {

	private static final long serialVersionUID = 1L;

	public EDimensionsInvalid(String message) {
		super(message);
	}

}
