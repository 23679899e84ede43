package co.ellazo.babblecore;

/**
 * A display mode: graphics size in pixels, text size in cells, and the text rows shown at the
 * bottom (ActualRows: all rows for text, 4 for mixed, 0 for full graphics).
 */
public class VideoMode {
	public int Width;
	public int Height;
	public int Rows;
	public int Columns;
	public int ActualRows;
	public int Depth;
	public VideoFontBank Font;
	public VideoPalette Palette;
	public int MaxPages;
	public double PixelScale;
	/** Columns 0..Columns-1 and the bottom ActualRows rows, or all rows when ActualRows is 0. */
	public TextWindow DefaultWindow;

	public VideoMode(int width, int height, int rows, int columns, int actualRows, int depth,
			VideoFontBank font, VideoPalette palette, int maxPages, double pixelScale) {
		Width = width;
		Height = height;
		Rows = rows;
		Columns = columns;
		ActualRows = actualRows;
		Depth = depth;
		Font = font;
		Palette = palette;
		MaxPages = maxPages;
		PixelScale = pixelScale;
		DefaultWindow = new TextWindow();
		DefaultWindow.Left = 0;
		// The bounds are inclusive, so the last column is columns - 1.
		DefaultWindow.Right = columns - 1;
		// With 24 rows and actualRows 4, the window is rows 20..23. actualRows 0 gives 0..23
		// rather than an empty window starting at 24.
		DefaultWindow.Top = (actualRows == 0) ? 0 : rows - actualRows;
		DefaultWindow.Bottom = rows - 1;
	}
}
