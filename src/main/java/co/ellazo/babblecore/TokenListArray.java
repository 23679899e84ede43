/*
 * An ArrayList of token lists under its own type name; it adds no members.
 */
package co.ellazo.babblecore;

import java.util.ArrayList;

public class TokenListArray extends ArrayList<TokenList> {

	private static final long serialVersionUID = 1L;

}
