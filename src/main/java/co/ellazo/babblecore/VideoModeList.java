package co.ellazo.babblecore;

import java.util.ArrayList;

/** The modes of a VDU; the index is the mode number. */
public class VideoModeList extends ArrayList<VideoMode> {
	private static final long serialVersionUID = 1L;
}
