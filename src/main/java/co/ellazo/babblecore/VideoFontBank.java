package co.ellazo.babblecore;

/** The font reference a video mode holds; AppleVDU draws with its own fonts. */
public class VideoFontBank {
}
