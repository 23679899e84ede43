/*
 * Checked exception that carries only a message; parseTokensForResult declares it.
 */
package co.ellazo.babblecore;

public class ERedeclaredConstant extends Exception {

	private static final long serialVersionUID = 1L;

	public ERedeclaredConstant(String message) {
		super(message);
	}

}
