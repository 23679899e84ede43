package co.ellazo.babblecore;

/** How a text cell is shown. */
public enum VideoAttribute {
	vaNORMAL, vaINVERSE, vaBLINK
}
