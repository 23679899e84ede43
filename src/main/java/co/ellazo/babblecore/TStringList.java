/*
 * An ArrayList of strings under its own type name; it adds no members.
 */
package co.ellazo.babblecore;

import java.util.ArrayList;

public class TStringList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

}
