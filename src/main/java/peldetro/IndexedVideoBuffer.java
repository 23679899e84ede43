/*
 * Stores an 8-bit indexed frame, packing four pixels into each int, and logs which ints change.
 * Pixel i, counted row-major, lives in int i/4 at byte i%4, counting from the top byte. Each
 * change goes into a map from int address to new packed value, with -1 marking a fill and -2 a
 * full repaint. getTransactions hands that map to a reader and starts a new one.
 */
package peldetro;

import java.util.HashMap;

public class IndexedVideoBuffer {

	public final static int BitsPerPixel = 8;
	public final static int ByteSize = 32;

	public final static int[] OffsetMask = { 0xFF000000, 0x00FF0000,
			0x0000FF00, 0x000000FF };

	public final static int[] OffsetMaskClear = { 0x00FFFFFF, 0xFF00FFFF,
			0xFFFF00FF, 0xFFFFFF00 };

	public final static int[] OffsetRotate = { 24, 16, 8, 0 };

	private int[] data;

	private int width = 280;
	private int height = 192;

	private HashMap<Integer, Integer> txns = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> duplicate = new HashMap<Integer, Integer>();

	public int[] getData() {
		return data;
	}

	public IndexedVideoBuffer(int width, int height) {
		this.width = width;
		this.height = height;
		// One int per four pixels: 280 by 192 gives 13440 ints.
		data = new int[width * height / 4];
	}

	public int colorAt(int x, int y) {
		if (x < 0 || x >= width || y < 0 || y >= height)
			return 0;

		int chunkaddr = (((y) * width + x) / 4);

		int chunk = data[chunkaddr];

		int byteoffset = ((y) * width + x) % 4;

		// For width 280 at (5, 0): pixel 5 is in int 1 at byte 1, masked with 0x00FF0000 and
		// shifted right by 16. The >>> keeps the top byte from sign-extending.
		chunk = ((chunk & OffsetMask[byteoffset]) >>> OffsetRotate[byteoffset]);

		return chunk;
	}

	public void plot(int x, int y, int c) {
		// if the pixel is off screen, don't draw
		if (x < 0 || x >= width || y < 0 || y >= height)
			return;

		c = (c & 0xFF);// limit to 8 bits per color

		int chunkaddr = (((y) * width + x) / 4);

		int chunk = data[chunkaddr];

		int byteoffset = ((y) * width + x) % 4;

		// Clears only this pixel's byte and ORs in the new index, so the int's other three pixels
		// stay as they were.
		chunk = (((chunk & OffsetMaskClear[byteoffset]))
				| (c << OffsetRotate[byteoffset]));
		data[chunkaddr] = chunk;

		logPixel(chunkaddr, chunk, x, y, c);

	}

	private void checkDuplicate(int x, int y, int c) {
	}

	public void fill(int c) {
		c = (c & 0xFF);// limit to 8 bits per color
		int chunk = (c << 24) | (c << 16) | (c << 8) | (c << 0);
		for (int i = 0; i < data.length; i++) {
			data[i] = chunk;
		}
		clearTransactions();
		// After a fill, the log holds only the -1 entry, with the fill index repeated in all four
		// bytes.
		logPixel(-1, chunk, -1, -1, c);

	}

	public void logPixel(int chunkaddr, int chunk, int x, int y, int c) {

		if (x != -1) {
			checkDuplicate(x, y, c);
		}

		synchronized (txns) {
			// One entry per int address, so several plots into the same int keep only the latest
			// packed value.
			txns.put(chunkaddr, chunk);
		}
	}

	public void clearTransactions() {
		synchronized (txns) {
			txns.clear();
		}
	}

	public boolean hasTransactions() {
		return !(txns.size() == 0);
	}

	public HashMap<Integer, Integer> getTransactions() {
		HashMap<Integer, Integer> old;

		synchronized (txns) {
			// Swaps in an empty map instead of copying, so the caller owns the returned map and
			// later plots land in the new one.
			old = txns;
			txns = new HashMap<Integer, Integer>();
		}
		return old;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int[] unpackPixels(int chunk) {
		int[] r = new int[4];
		for (int i = 0; i < 4; i++) {
			// Returns the four indices in screen order, top byte first.
			r[i] = ((chunk & OffsetMask[i]) >>> OffsetRotate[i]);
		}
		return r;
	}

	public void repaint() {
		synchronized (txns) {
			txns.clear();
			// -2 marks a full repaint
			txns.put(-2,0);
		}
		
	}

}
