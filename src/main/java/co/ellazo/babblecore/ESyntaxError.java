/*
 * Checked error with a message such as SYNTAX ERROR, passed to handleException.
 */
package co.ellazo.babblecore;

public class ESyntaxError extends Exception {

	private static final long serialVersionUID = 1L;

	public ESyntaxError(String message) {
		super(message);
	}

}
