/*
 * Checked exception that carries only a message; parseTokensForResult declares it.
 */
package co.ellazo.babblecore;

public class ENotScalar extends Exception {

	private static final long serialVersionUID = 1L;

	public ENotScalar(String message) {
		super(message);
	}

}
