package co.ellazo.applesoft;

/** One shape's bytes, read from memory at start up to and including its closing 0 (new ShapeEntry(mem, addr)). */
public class ShapeEntry {
	private final int[] bytes;

	public ShapeEntry(int[] memory, int start) {
		int end = start;
		// A start outside memory gives an entry of size 0.
		if (start < 0 || start >= memory.length) end = start - 1; // nothing to read
		else while (end < memory.length - 1 && (memory[end] & 0xff) != 0) end++;
		bytes = new int[end - start + 1];
		// Each value is kept to 0..255.
		for (int i = 0; i < bytes.length; i++) bytes[i] = memory[start + i] & 0xff;
	}

	public int size() {
		return bytes.length;
	}

	public int get(int i) {
		return bytes[i];
	}
}
