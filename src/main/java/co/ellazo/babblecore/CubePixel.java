package co.ellazo.babblecore;

/** One cell of a CubeMap with its palette colour index. */
public class CubePixel {
	/**
	 * Stores the coordinates and colour as given; nothing here checks them against the map's size.
	 */
	public int x;
	public int y;
	public int z;
	public int color;

	public CubePixel(int x, int y, int z, int color) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.color = color;
	}
}
