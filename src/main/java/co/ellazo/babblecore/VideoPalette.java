package co.ellazo.babblecore;

import java.util.ArrayList;

/** The colours of a video mode, looked up by index. */
public class VideoPalette {
	public ArrayList<VideoColor> Items = new ArrayList<VideoColor>();

	public void add(VideoColor c) {
		Items.add(c);
	}

	public VideoColor get(int i) {
		// Throws IndexOutOfBoundsException for an index outside 0..size()-1.
		return Items.get(i);
	}

	public int size() {
		return Items.size();
	}
}
