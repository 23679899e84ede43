package co.ellazo.applesoft;

/** XDRAW n [AT x,y]: DRAW that inverts the pixels under the shape, so a second XDRAW removes it. */
public class StandardCommandXDRAW extends StandardCommandDRAW {

	public StandardCommandXDRAW() {
		// Everything else, including the AT x,y handling, comes from DRAW.
		UseColour = false;
	}

	public String syntax() {
		return "XDRAW n [AT x,y]";
	}
}
