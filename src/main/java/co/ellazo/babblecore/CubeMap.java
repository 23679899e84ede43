package co.ellazo.babblecore;

import java.util.HashMap;

import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;

/**
 * The plotted cells and vectors of a mode, and the drawing of one cell as a box of
 * CubeWidth x CubeHeight x CubeDepth. Colour 0 is the background: plotting or drawing a vector in
 * it removes the entry.
 */
public class CubeMap {
	public int CubeWidth;
	public int CubeHeight;
	public int CubeDepth;
	public VideoPalette Palette;
	/** Plotted cells by "x:y:z". */
	public HashMap<String, CubePixel> Pixels = new HashMap<String, CubePixel>();
	/** Vectors by their two end points, the lesser point first. */
	public HashMap<String, CubeVector> Vectors = new HashMap<String, CubeVector>();

	/**
	 * The order is height before width, unlike the field order; swapping the arguments swaps the
	 * box's sides.
	 */
	public CubeMap(int height, int width, int depth, VideoPalette palette) {
		CubeHeight = height;
		CubeWidth = width;
		CubeDepth = depth;
		Palette = palette;
	}

	private static String key(int x, int y, int z) {
		// The colons keep coordinates apart, negatives included. (1,-2,3) gives "1:-2:3", and
		// (12,3,4) never collides with (1,23,4).
		return x + ":" + y + ":" + z;
	}

	private static String vectorKey(int x0, int y0, int z0, int x1, int y1, int z1) {
		String a = key(x0, y0, z0);
		String b = key(x1, y1, z1);
		// The two keys are ordered as strings, not numbers, only so that both directions give one
		// key. (2,0,0)-(10,0,0) gives "10:0:0-2:0:0".
		return (a.compareTo(b) <= 0) ? a + "-" + b : b + "-" + a;
	}

	public synchronized void plot(int x, int y, int z, int c) {
		// A put on an existing key replaces the cell, so plotting again just changes its colour.
		if (c == 0) Pixels.remove(key(x, y, z));
		else Pixels.put(key(x, y, z), new CubePixel(x, y, z, c));
	}

	public synchronized void vector(int x0, int y0, int z0, int x1, int y1, int z1, int c) {
		String k = vectorKey(x0, y0, z0, x1, y1, z1);
		if (c == 0) Vectors.remove(k);
		else Vectors.put(k, new CubeVector(x0, y0, z0, x1, y1, z1, c));
	}

	/** The vector between these points (either way round), or null. */
	public synchronized CubeVector vectorAt(int x0, int y0, int z0, int x1, int y1, int z1) {
		return Vectors.get(vectorKey(x0, y0, z0, x1, y1, z1));
	}

	public synchronized void clear() {
		Pixels.clear();
		Vectors.clear();
	}

	private void color(CubePixel cp, ImmediateModeRenderer20 gl) {
		// floorMod keeps negative or oversized colours in range. With 16 colours, -1 picks 15 and
		// 17 picks 1.
		VideoColor vc = Palette.get(Math.floorMod(cp.color, Palette.size()));
		// Channels are stored 0..255 and scaled to the 0..1 the renderer takes.
		gl.color(vc.Red / 255f, vc.Green / 255f, vc.Blue / 255f, vc.Alpha / 255f);
	}

	private void tri(ImmediateModeRenderer20 gl, CubePixel cp, float[] a, float[] b, float[] c) {
		// The colour is set before each vertex, because the renderer pairs every vertex with the
		// colour last set.
		color(cp, gl);
		gl.vertex(a[0], a[1], a[2]);
		color(cp, gl);
		gl.vertex(b[0], b[1], b[2]);
		color(cp, gl);
		gl.vertex(c[0], c[1], c[2]);
	}

	/** Two triangles a-b-c and a-c-d. */
	private void face(ImmediateModeRenderer20 gl, CubePixel cp, float[] a, float[] b, float[] c, float[] d) {
		tri(gl, cp, a, b, c);
		// Both triangles share the diagonal a-c, so the four corners must be given in order around
		// the face.
		tri(gl, cp, a, c, d);
	}

	/**
	 * A box of 12 triangles from (x*CubeWidth, y*CubeHeight) to one cube further in x and y, its
	 * front face at z*CubeDepth and its back one CubeDepth behind.
	 */
	public void drawCube(CubePixel cp, ImmediateModeRenderer20 gl) {
		float x0 = cp.x * CubeWidth, x1 = x0 + CubeWidth;
		float y0 = cp.y * CubeHeight, y1 = y0 + CubeHeight;
		// For z=2 and CubeDepth 10, the front is at 20 and the back at 10, so z=0 puts the box
		// behind the plane.
		float z1 = cp.z * CubeDepth, z0 = z1 - CubeDepth;
		float[] a = {x0, y0, z1}, b = {x1, y0, z1}, c = {x1, y1, z1}, d = {x0, y1, z1};
		float[] e = {x0, y0, z0}, f = {x1, y0, z0}, g = {x1, y1, z0}, h = {x0, y1, z0};
		// Every face is listed counterclockwise seen from outside, so its normal points outward;
		// back-face culling depends on keeping that order.
		face(gl, cp, a, b, c, d); // front
		face(gl, cp, f, e, h, g); // back
		face(gl, cp, e, a, d, h); // left
		face(gl, cp, b, f, g, c); // right
		face(gl, cp, d, c, g, h); // top
		face(gl, cp, e, f, b, a); // bottom
	}

	/** The front face of drawCube's box: two triangles. */
	public void drawQuad(CubePixel cp, ImmediateModeRenderer20 gl) {
		float x0 = cp.x * CubeWidth, x1 = x0 + CubeWidth;
		float y0 = cp.y * CubeHeight, y1 = y0 + CubeHeight;
		float z = cp.z * CubeDepth;
		// These are the same corners and order as drawCube's front face, so the two render the
		// front identically.
		face(gl, cp, new float[] {x0, y0, z}, new float[] {x1, y0, z}, new float[] {x1, y1, z},
				new float[] {x0, y1, z});
	}

	/** One vertex at the cell's corner. */
	public void drawPoint(CubePixel cp, ImmediateModeRenderer20 gl) {
		color(cp, gl);
		// This is only the low corner of the cell: cell (2,3,1) with 8x8x8 cubes gives vertex
		// (16,24,8).
		gl.vertex(cp.x * CubeWidth, cp.y * CubeHeight, cp.z * CubeDepth);
	}
}
