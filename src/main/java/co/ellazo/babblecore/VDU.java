/*
 * Models a text display with graphics on top, kept as three parallel cell arrays (characters,
 * packed colours, attributes) indexed as x + Columns * y, with a cursor confined to a TextWindow.
 * Text written with put or putStr is stored at the cursor straight away, while text queued in
 * OutputBuffer is drained in chunks by doOutput and flush; both paths end in realPut. Typed input
 * goes into Buffer and is read by getKey or getString. Plotting and line drawing go to a CubeMap
 * with y flipped, and four paddles keep clamped values and buttons that release on a timer.
 * initDisplay must run before the text methods, because it creates Window.
 */
package co.ellazo.babblecore;

import co.ellazo.utils.PasUtil;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public abstract class VDU {
	public VideoMode VideoMode;
	/**
	 * Cell row y, column x is at index x + VideoMode.Columns * y; setVideoMode sizes it to Rows *
	 * Columns.
	 */
	public char[] CharMem;
	public int CursorY;
	public int CursorX;
	public TextWindow Window;
	public VideoAttribute Attribute;
	/**
	 * The current Foreground Colour.
	 */
	public int FGColour = 15;
	/**
	 * The current Background Colour.
	 */
	public int BGColour = 0;
	/**
	 * Memory for colour and attribute information (analogous the normal text memory).
	 */
	public int[] ColourMem;
	/**
	 * Parallel to CharMem and ColourMem, one attribute per cell.
	 */
	public VideoAttribute[] AttrMem;
	public VideoModeList VideoModes;
	public int CurrentPage;
	public int DisplayPage;
	/**
	 * Pending text that doOutput writes at most Speed + 1 characters at a time; hasOutput treats
	 * null as empty.
	 */
	public volatile String OutputBuffer;
	/**
	 * Typed input waiting to be read, capped at BUFFER_CHARS by insertCharToBuffer.
	 */
	public volatile String Buffer;
	public int Speed;
	public int LastX;
	public int LastY;
	public int LastZ;
	public double Scale;
	public boolean PenDown;
	public boolean Echo;
	public int LastC;
	public String Prompt;
	public int[] PaddleValues = new int[4];
	public boolean[] PaddleButtons = new boolean[4];
	public volatile CubeMap Cubes = null;
	public int TabWidth = 16;
	public int Memory[];
	private long[] LastPaddleTime = new long[4];
	public float[] PaddleModifier = new float[4];
	private long[] LastButtonPress = new long[4];
	/** Should the cursor be drawn on this device. */
	private boolean cursorVisible = true;
	/** Return whether the cursor should be drawn on this device*/
	public boolean isCursorVisible() {
		return cursorVisible;
	}
	/** Set whether the cursor should be drawn on this device*/
	public void setCursorVisible(boolean v) {
		cursorVisible = v;
	}

	/**
	 * The index is folded with % 4, so 5 addresses paddle 1; it must not be negative, because
	 * Java's remainder keeps the sign. The press time recorded here starts the auto-release
	 * timeout used by pollPaddleButtons.
	 */
	public void setPaddleButton(int index, boolean value) {
		LastButtonPress[index % 4] = System.currentTimeMillis();
		PaddleButtons[index % 4] = value;
	}

	public void pollPaddleButtons() {
		for (int i = 0; i < PaddleButtons.length; i++) {
			// A button still down more than PADDLE_PRESS_TIME ms (1000 by default) after its last
			// press is released.
			if (System.currentTimeMillis() - LastButtonPress[i] > PADDLE_PRESS_TIME)
				if (PaddleButtons[i])
					PaddleButtons[i]=false;
		}
	}

	public void setPaddleModifier(int index, float value) {
		LastPaddleTime[index % 4] = System.currentTimeMillis();
		PaddleModifier[index % 4] = value;
	}

	/** Applies the paddle modifiers to the paddle values, clamped to 0..255.*/
	public void updatePaddleValues() {
		for (int i = 0; i < 4; i++) {
			PaddleValues[i] += Paddle.valueForFloat(PaddleModifier[i]);
			if (PaddleValues[i] > 0xff) PaddleValues[i] = 0xff;
			if (PaddleValues[i] < 0) PaddleValues[i] = 0x0;
		}
	}
	/**
	 * Returns 15 for any non-space cell and 0 for a space or for coordinates off screen, not the
	 * character itself.
	 */
	public int charAt(int x, int y) {
		int result = 0;
		if (x < 0) return result;
		if (x >= VideoMode.Columns) return result;
		if (y < 0) return result;
		if (y >= VideoMode.Rows) return result;
		char ch = CharMem[x + (VideoMode.Columns * y)];
		if (ch != ' ') {
			result = 15;
		}
		return result;
	}
	public void processKeyBuffer(Entity ent) {

	}
	public abstract void saveVDUState();
	public abstract void restoreVDUState();

	public void processAudio() {

	}
	/**
	 * Blanks from the cursor to Window.Right on the cursor row, using the current colours and
	 * attribute; the cursor does not move.
	 */
	public void clearToEOL() {
		int r = CursorY;
		int c = CursorX;
		for (c = CursorX; c <= Window.Right; c++) {
			int i = c + (VideoMode.Columns * r);
			CharMem[i] = ' ';
			ColourMem[i] = FGColour + (16 * BGColour);
			AttrMem[i] = Attribute;
		}
	}
	public void clearLine() {
		int r = CursorY;
		int c = CursorX;
		// Covers the full window width of the cursor row, whatever CursorX is.
		for (c = Window.Left; c <= Window.Right; c++) {
			int i = c + (VideoMode.Columns * r);
			CharMem[i] = ' ';
			ColourMem[i] = FGColour + (16 * BGColour);
			AttrMem[i] = Attribute;
		}
	}
	/**
	 * Blanks from the cursor to the end of the window: the first row starts at CursorX, and each
	 * later row runs Window.Left to Window.Right until the row passes Window.Bottom.
	 */
	public void clearToBottom() {
		int r = CursorY;
		int c = CursorX;
		for (; r <= Window.Bottom; ) {
			int i = c + (VideoMode.Columns * r);
			CharMem[i] = ' ';
			ColourMem[i] = FGColour + (16 * BGColour);
			AttrMem[i] = Attribute;
			c++;
			if (c > Window.Right) {
				c = Window.Left;
				r++;
			}
		}

	}
	public static final char CSR_LEFT = (char) 0xe000;
	public static final char CSR_RIGHT = (char) 0xe001;
	public static final char CSR_UP = (char) 0xe002;
	public static final char CSR_DOWN = (char) 0xe003;
	public static final char PAGE_UP = (char) 0xe004;
	public static final char PAGE_DOWN = (char) 0xe005;
	public static final char END = (char) 0xe006;
	public static final char HOME = (char) 0xe007;
	public static final char ALT_LEFT = (char) 0xe010;
	public static final char ALT_RIGHT = (char) 0xe011;
	public static final char CTRL_LEFT = (char) 0xe012;
	public static final char CTRL_RIGHT = (char) 0xe013;
	public static final char SHIFT_LEFT = (char) 0xe014;
	public static final char SHIFT_RIGHT = (char) 0xe015;
	public static final char F1 = (char) 0xe021;
	public static final char F2 = (char) 0xe022;
	public static final char F3 = (char) 0xe023;
	public static final char F4 = (char) 0xe024;
	public static final char F5 = (char) 0xe025;
	public static final char F6 = (char) 0xe026;
	public static final char F7 = (char) 0xe027;
	public static final char F8 = (char) 0xe028;
	public static final char F9 = (char) 0xe029;
	public static final char F10 = (char) 0xe02A;
	public static final char F11 = (char) 0xe02B;
	public static final char F12 = (char) 0xe02C;

	public static final int BUFFER_CHARS = 16;


	public void gfxClear(int idx) {

	}
	public long PADDLE_PRESS_TIME = 1000;
	public String CharacterCapture = "";
	public String OutChannel = "";
	public volatile String FeedBuffer = "";
	public volatile boolean breakFlag = false;
	public VideoMode lastGraphicsMode = null;
	public Variable PaddleVar = null;
	/**
	 * Matches by identity (==), not equals, and returns the position in VideoModes, or -1 if the
	 * current mode object is not in the list.
	 */
	public int currentMode() {
		int result = -1;
		int i = 0;
		for (VideoMode vm : VideoModes) {
			if (vm == VideoMode) {
				result = i;
				break;
			}
			i++;
		}
		return result;
	}
	public void handleEvent(Event e) {

	}

	public void bold() {

	}
	public void normal() {

	}
	/**
	 * Only the window's columns move: each row from Top + 1 to Bottom is copied up by one, so with
	 * Top 0 and Bottom 23 row 1 goes to row 0 and row 23 to row 22. The bottom row is then blanked
	 * with the current colours.
	 */
	public void scroll() {
		int c;
		for (int r = Window.Top + 1; r <= Window.Bottom; r++) {
			for (c = Window.Left; c <= Window.Right; c++) {
				CharMem[((r - 1) * VideoMode.Columns) + c] = CharMem[(r * VideoMode.Columns) + c];
				ColourMem[((r - 1) * VideoMode.Columns) + c] = ColourMem[(r * VideoMode.Columns) + c];
				AttrMem[((r - 1) * VideoMode.Columns) + c] = AttrMem[(r * VideoMode.Columns) + c];
			}
		}
		int r = Window.Bottom;
		for (c = Window.Left; c <= Window.Right; c++) {
			CharMem[(r * VideoMode.Columns) + c] = ' ';
			ColourMem[(r * VideoMode.Columns) + c] = FGColour + (16 * BGColour);
			AttrMem[(r * VideoMode.Columns) + c] = Attribute;
		}
	}
	public void cursorUp() {
		// The cursor stops at Window.Top; moving up never scrolls.
		if (CursorY > Window.Top) {
			CursorY--;
		}
		reposition();
	}

	public void cursorDown() {
		CursorY++;
		// Stepping past Window.Bottom scrolls the window instead of leaving it.
		if (CursorY > Window.Bottom) {
			scroll();
			CursorY = Window.Bottom;
		}
		reposition();
	}

	public void cursorLeft() {
		CursorX--;
		// Wrapping left goes to Window.Right of the row above; on the top row, X wraps but Y stays
		// put.
		if (CursorX < Window.Left) {
			CursorX = Window.Right;
			cursorUp();
		}
		reposition();
	}

	public void cursorRight() {
		CursorX++;
		// Wrapping past the right edge moves to the next line, which may scroll.
		if (CursorX > Window.Right) {
			CursorX = Window.Left;
			cursorDown();
		}
		reposition();
	}

	public boolean hasOutput() {
		if (OutputBuffer == null) OutputBuffer = "";
		return OutputBuffer.length() > 0;
	}
	public void doOutput() {
		int mx = OutputBuffer.length();
		// Caps a chunk at Speed + 1 characters: with Speed 255, a 300-character queue drains as
		// 256 and then 44.
		if (Speed + 1 < mx) {
			mx = Speed + 1;
		}
		String s = PasUtil.Copy(OutputBuffer, 1, mx);
		OutputBuffer = PasUtil.Delete(OutputBuffer, 1, mx);
		for (char ch : s.toCharArray()) {
			realPut(ch);
		}
	}
	public void put(char ch) {
		realPut(ch);
	}
	public void realPut(char ch) {
		int ox = CursorX;
		int oy = CursorY;
		reposition();
		// Control characters move the cursor; any other character is stored at the cursor with the
		// current colours and attribute, and the cursor then advances with wrap and scroll.
		switch (ch) {
		case '\n':
			lF();
			break;
		case '\r':
			cR();
			break;
		case '\b':
			backspace();
			break;
		case '\t':
			tAB();
			break;
		default:
			int i = CursorX + (CursorY * VideoMode.Columns);
			CharMem[i] = ch;
			// The colour is packed as foreground plus 16 times background, for example foreground
			// 2 on background 1 gives 18.
			ColourMem[i] = FGColour + (16 * BGColour);
			AttrMem[i] = Attribute;
			cursorRight();
		}
	}
	public synchronized void flush() {
		while (hasOutput()) {
			doOutput();
		}
	}
	public synchronized void putStr(String s) {
		if (s == null) return;
		// The literal text "null" only prints a stack trace; it is still written out below.
		if (s.equals("null")) {
			try {
				throw new ESyntaxError("NULL TO OUTPUT ERROR");
			} catch (ESyntaxError e) {
				e.printStackTrace();
			}
		}
		for (char ch : s.toCharArray()) {
			put(ch);
		}
	}
	public void backspace() {
		// Pending queued output is drained first so that the cursor moves after it; the cell under
		// the cursor is not erased.
		while (hasOutput()) {
			doOutput();
		}
		cursorLeft();
	}
	public void dump() {
	}
	public void setVideoMode(VideoMode vm) {
		VideoMode = vm;
		CurrentPage = 0;
		DisplayPage = 0;
		// The window is reset to the new mode's default window.
		Window.Top = vm.DefaultWindow.Top;
		Window.Bottom = vm.DefaultWindow.Bottom;
		Window.Left = vm.DefaultWindow.Left;
		Window.Right = vm.DefaultWindow.Right;
		int size = (vm.Rows * vm.Columns);
		int[] rcol = ColourMem;
		char[] rchar = CharMem;
		VideoAttribute[] rattr = AttrMem;
		ColourMem = new int[size];
		CharMem = new char[size];
		AttrMem = new VideoAttribute[size];
		// Old cells are copied in linear index order up to the smaller size, not row by row, so
		// changing the column count re-wraps them: going from 40 to 80 columns, index 40 (row 1,
		// column 0) becomes row 0, column 40.
		if (rcol != null) {
			for (int ii = 0; ii < Math.min(rcol.length, size); ii++) {
				ColourMem[ii] = rcol[ii];
				CharMem[ii] = rchar[ii];
				AttrMem[ii] = rattr[ii];
			}
		}
		FGColour = 15;
		BGColour = 0;
		// The graphics pen is centred in the new mode.
		LastX = vm.Width / 2;
		LastY = vm.Height / 2;
		LastZ = 0;
		CursorX = Window.Left;
		if (CursorY < Window.Top) {
			CursorY = Window.Top;
		}
		if (CursorY > Window.Bottom) {
			CursorY = Window.Bottom;
		}

		// wide modes get unit cubes, narrow modes get 4x7x10 cubes
		if (vm.Width > 50) {
			Cubes = new CubeMap(1, 1, 1, vm.Palette);
		} else {
			Cubes = new CubeMap(4, 7, 10, vm.Palette);
		}

		// Rows differing from ActualRows marks a graphics mode; a mode wider than 50 also gets the
		// whole screen as its text window.
		if (vm.ActualRows != vm.Rows) {
			//in graph mode
			lastGraphicsMode = vm;
			if (vm.Width > 50) {
				Window.Top = 0;
				Window.Bottom = vm.Rows - 1;
				Window.Left = 0;
				Window.Right = vm.Columns - 1;
			}
		}
	}
	public void render(SpriteBatch batch, OrthographicCamera ocam) {

	}
	/**
	 * Returns one string per screen row across the full width, ignoring the window.
	 */
	public TStringList getStrings() {
		TStringList result = new TStringList();
		for (int r = 0; r <= VideoMode.Rows - 1; r++) {
			String s = "";
			for (int c = 0; c <= VideoMode.Columns - 1; c++) {
				s = s + CharMem[(r * VideoMode.Columns) + c];
			}
			result.add(s);
		}
		return result;
	}
	public void scrollGFX() {

	}
	public void clear() {
		flush();
		// Only the window is blanked, and the attribute is reset to vaNORMAL rather than the
		// current Attribute.
		for (int r = Window.Top; r <= Window.Bottom; r++) {
			for (int c = Window.Left; c <= Window.Right; c++) {
				int i = c + (r * VideoMode.Columns);
				CharMem[i] = ' ';
				ColourMem[i] = FGColour + (16 * BGColour);
				AttrMem[i] = VideoAttribute.vaNORMAL;
			}
		}
	}

	public void home() {
		// Queued output is flushed first so that it lands before the cursor moves.
		flush();
		CursorX = Window.Left;
		CursorY = Window.Top;
	}

	public void clrHome() {
		clear();
		home();
	}

	public void initDisplay(VideoMode vm) {
		Scale = 1;
		PenDown = true;
		Echo = false;
		// Window must exist before setVideoMode, which writes its fields.
		Window = new TextWindow();
		setVideoMode(vm);
		FGColour = 15;
		BGColour = 0;
		clrHome();
		reposition();
		LastC = 7;
		Buffer = "";
		Prompt = "]";
		Attribute = VideoAttribute.vaNORMAL;
		Speed = 255;
		DisplayPage = 0;
		CurrentPage = 0;
		// Paddles start centred at 128 with a zero modifier, overriding the 1.0 set in the
		// constructor.
		PaddleValues[0] = 128;
		PaddleValues[1] = 128;
		PaddleValues[2] = 128;
		PaddleValues[3] = 128;
		PaddleModifier[0] = 0;
		PaddleModifier[1] = 0;
		PaddleModifier[2] = 0;
		PaddleModifier[3] = 0;
		PaddleButtons[0] = false;
		PaddleButtons[1] = false;
		PaddleButtons[2] = false;
		PaddleButtons[3] = false;
		this.OutputBuffer = "";
		this.Buffer = "";
	}

	public VDU(VideoMode vm) {
		for (int i = 0; i < 4; i++) {
			LastPaddleTime[i] = System.currentTimeMillis();
			PaddleModifier[i] = 1.0f;
		}
	}

	public void cR() {
		CursorX = Window.Left;
		reposition();
	}
	public void lF() {
		cursorDown();
		reposition();
	}
	public void windowOn() {


	}
	public void reposition() {

	}
	public boolean ctrlBreak() {
		return false;
	}

	/**
	 * Returns the oldest buffered character as a one-character string, or "" if Buffer is empty.
	 */
	public String getKey() {
		String result = "";
		if (Buffer.length() > 0) {
			result = PasUtil.Copy(Buffer, 1, 1);
			Buffer = PasUtil.Delete(Buffer, 1, 1);
		}
		return result;
	}
	public String getString() {
		reposition();
		String result = "";
		// Returns a line only once a carriage return has arrived: Buffer "RUN\rX" gives "RUN",
		// drops four characters to leave "X", and echoes a new line. Without a CR it returns ""
		// and leaves Buffer alone.
		if (PasUtil.Pos('\r', Buffer) > 0) {
			result = PasUtil.Copy(Buffer, 1, PasUtil.Pos('\r', Buffer) - 1);
			Buffer = PasUtil.Delete(Buffer, 1, result.length() + 1);
			putStr("\r\n");
		}
		return result;
	}
	public void tAB() {
		// At least one space is always written, then more until the column is a multiple of
		// TabWidth from Window.Left: with Left 0 and TabWidth 16, column 5 goes to 16 and column
		// 16 goes to 32. Wrapping to Window.Left also ends the loop.
		realPut(' ');
		while ((CursorX - Window.Left) % TabWidth != 0) {
			realPut(' ');
		}
	}
	public void insertCharToBuffer(Entity ent, char ch) {
		// NUL characters are ignored.
		if (ch == 0x00) {
			return;
		}
		if (ch == '\n') {
			// On Android a newline becomes a carriage return, which getString treats as the end of
			// a line.
			if (Gdx.app.getType() == Application.ApplicationType.Android) {
				ch = '\r';
			}
		}
		Buffer += ch;
		// Only the newest BUFFER_CHARS characters are kept: a 17th character drops the oldest one.
		if (Buffer.length() > BUFFER_CHARS) {
			Buffer = PasUtil.Delete(Buffer, 1, Buffer.length() - BUFFER_CHARS);
		}
	}

	public void doPrompt() {
		putStr(Prompt);
	}

	public void plot(int x, int y, int c) {
		LastX = x;
		LastY = y;
		// Screen y runs downward and CubeMap y upward, so with Height 48 a y of 0 maps to 47. The
		// colour wraps modulo the palette size.
		Cubes.plot(x, VideoMode.Height - y - 1, 0, c % VideoMode.Palette.size());
	}
	public synchronized void plot3(int x, int y, int z, int c) {
		LastX = x;
		LastY = y;
		LastZ = z;
		Cubes.plot(x, VideoMode.Height - y - 1, z, c % VideoMode.Palette.size());
	}
	public void vectorLineXOR3(int x0, int y0, int z0, int x1, int y1, int z1, int c) {
		c = c % VideoMode.Palette.size();
		VideoMode.Palette.get(c);
		LastX = x1;
		LastY = y1;
		LastZ = z1;
		// If the same vector is already present, it is drawn in colour 0 instead, so drawing a
		// line twice toggles it off.
		if (Cubes.vectorAt(x0, VideoMode.Height - y0 - 1, z0, x1, VideoMode.Height - y1 - 1, z1) != null) c = 0;
		Cubes.vector(x0, VideoMode.Height - y0 - 1, z0, x1, VideoMode.Height - y1 - 1, z1, c % VideoMode.Palette.size());
	}
	public void vectorLine3(int x0, int y0, int z0, int x1, int y1, int z1, int c) {
		c = c % VideoMode.Palette.size();
		VideoMode.Palette.get(c);
		LastX = x1;
		LastY = y1;
		LastZ = z1;
		Cubes.vector(x0, VideoMode.Height - y0 - 1, z0, x1, VideoMode.Height - y1 - 1, z1, c % VideoMode.Palette.size());
	}

	public void line3(int x0, int y0, int z0, int x1, int y1, int z1, int c) {
		c = c % VideoMode.Palette.size();
		VideoMode.Palette.get(c);
		LastX = x1;
		LastY = y1;
		LastZ = z1;
		Cubes.vector(x0, VideoMode.Height - y0 - 1, z0, x1, VideoMode.Height - y1 - 1, z1, c % VideoMode.Palette.size());
	}

	private void Swap(Integer a, Integer b) {
		Integer c = a;
		a = b;
		b = c;
	}

	public synchronized void bresenham3dLine(int startX, int startY, int startZ, int endX, int endY, int endZ, int col) {
		// 3D Bresenham line: the dominant axis is swapped into x, stepped
		// one unit at a time, and swapped back before plotting.

		int x1 = endX;
		int x0 = startX;
		int y1 = endY;
		int y0 = startY;
		int z1 = endZ;
		int z0 = startZ;

		int lcx = 0;
		int lcy = 0;
		int lcz = 0;

		int delta_x;
		int delta_y;
		int delta_z;
		int drift_xy;
		int drift_xz;
		int cx, cy, cz;
		int step_x, step_y, step_z;
		int swap;
		boolean swap_xy;
		boolean swap_xz;

		// After both swaps x holds the largest delta, and the swaps are undone in reverse order
		// (xz, then xy) before each plot.
		swap_xy = Math.abs(y1 - y0) > Math.abs(x1 - x0);

		if (swap_xy) {
			swap = x0;
			x0 = y0;
			y0 = swap;

			swap = x1;
			x1 = y1;
			y1 = swap;

		}
		swap_xz = Math.abs(z1 - z0) > Math.abs(x1 - x0);
		if (swap_xz) {
			swap = x0;
			x0 = z0;
			z0 = swap;

			swap = x1;
			x1 = z1;
			z1 = swap;
		}

		delta_x = Math.abs(x1 - x0);
		delta_y = Math.abs(y1 - y0);
		delta_z = Math.abs(z1 - z0);

		drift_xy = delta_x / 2;
		drift_xz = delta_x / 2;

		step_x = 1;
		if (x0 > x1) {
			step_x = -1;
		}
		step_y = 1;
		if (y0 > y1) {
			step_y = -1;
		}
		step_z = 1;
		if (z0 > z1) {
			step_z = -1;
		}

		int y = y0;
		int z = z0;
		int x = x0;

		for (int c = 0; c <= Math.abs(x1 - x0); c++) {

			cx = x;
			cy = y;
			cz = z;

			if (swap_xz) {
				swap = cx;
				cx = cz;
				cz = swap;
			}

			if (swap_xy) {
				swap = cx;
				cx = cy;
				cy = swap;
			}
			plot3(cx, cy, cz, col);

			// Each minor axis steps when its drift goes negative. For (0,0,0) to (4,2,1), delta_x
			// is 4 and both drifts start at 2, giving (0,0,0), (1,0,0), (2,1,0), (3,1,1), (4,2,1).
			drift_xy = drift_xy - delta_y;
			drift_xz = drift_xz - delta_z;


			if (drift_xy < 0) {
				y = y + step_y;
				drift_xy = drift_xy + delta_x;
			}
			if (drift_xz < 0) {
				z = z + step_z;
				drift_xz = drift_xz + delta_x;
			}
			x = x + step_x;
		}
	}


	/**
	 * A 2D Bresenham line always in colour 7. Steep lines swap axes and swap back when plotting,
	 * and the endpoints are ordered so that x increases.
	 */
	public void lineComplement(int x0, int y0, int x1, int y1) {

		final boolean steep = (Math.abs(y1 - y0) > Math.abs(x1 - x0));
		int t;
		if (steep) {
			t = x0; x0 = y0; y0 = t;
			t = x1; x1 = y1; y1 = t;
		}
		if (x0 > x1) {
			t = x0; x0 = x1; x1 = t;
			t = y0; y0 = y1; y1 = t;
		}
		double deltax = x1 - x0;
		double deltay = Math.abs(y1 - y0);
		double error = deltax / 2;
		int y = y0;
		int ystep;
		if (y0 < y1) {
			ystep = 1;
		} else {
			ystep = -1;
		}
		for (int x = x0; x <= x1; x++) {
			if (steep) {
				plot(y, x, 7);
			} else {
				plot(x, y, 7);
			}
			error -= deltay;
			if (error < 0) {
				y = y + ystep;
				error += deltax;
			}
		}
	}

	public void line(int x1, int y1, int x2, int y2, int c) {
		VideoMode.Palette.get(c);
		LastX = x2;
		LastY = y2;

	}

	public void setPage(int i) {
		// Page numbers wrap, so with MaxPages 2 page 3 selects page 1.
		CurrentPage = i % VideoMode.MaxPages;
	}

	public void setDisplayPage(int i) {
		DisplayPage = i % VideoMode.MaxPages;
	}

	// this simulates a paddle rotation.
	// rolls that follow each other within 150ms increase the
	// modifier by one each time, so quick rolls move the paddle
	// faster; otherwise the modifier resets to 1.
	// the value is clamped to 0..255.
	public void rollPaddle(int i, int amount) {
		int idx = i % 4;
		long ms_since = System.currentTimeMillis() - LastPaddleTime[idx];
		if (ms_since < 150) {
			PaddleModifier[idx] += 1.0f;
		} else {
			PaddleModifier[idx] = 1.0f;
		}
		// Three rolls of 3 within 150 ms of each other use modifiers 1, 2 and 3, adding 3, 6 and
		// 9. The float product is truncated by the compound assignment.
		PaddleValues[idx] += amount * PaddleModifier[idx];
		if (PaddleValues[idx] > 0xff) {
			PaddleValues[idx] = 0xff;
		}
		if (PaddleValues[idx] < 0) {
			PaddleValues[idx] = 0;
		}
		LastPaddleTime[idx] = System.currentTimeMillis();
	}
	public void paddleButton(int i) {
		int idx = i % 4;
		LastButtonPress[idx] = System.currentTimeMillis();
		// The button is released by pollPaddleButtons once PADDLE_PRESS_TIME has passed.
		PaddleButtons[idx] = true;
	}

}
