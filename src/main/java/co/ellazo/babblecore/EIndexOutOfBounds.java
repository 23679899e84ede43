/*
 * Checked exception that carries only a message; parseTokensForResult declares it.
 */
package co.ellazo.babblecore;

public class EIndexOutOfBounds extends Exception {

	private static final long serialVersionUID = 1L;

	public EIndexOutOfBounds(String message) {
		super(message);
	}

}
