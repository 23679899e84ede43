package co.ellazo.babblecore;

/** A line between two CubeMap cells with its palette colour index. */
public class CubeVector {
	/**
	 * One end is x0,y0,z0 and the other x1,y1,z1; nothing here orders or checks them.
	 */
	public int x0;
	public int y0;
	public int z0;
	public int x1;
	public int y1;
	public int z1;
	public int color;

	public CubeVector(int x0, int y0, int z0, int x1, int y1, int z1, int color) {
		this.x0 = x0;
		this.y0 = y0;
		this.z0 = z0;
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
		this.color = color;
	}
}
