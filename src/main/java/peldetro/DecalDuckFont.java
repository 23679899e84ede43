/*
 * Cuts a bitmap font sheet into glyphs and turns each glyph into a 56-by-56 texture made of
 * enlarged dots, with one glyph set for each dot pixmap. Glyphs sit on the sheet in a grid of cpl
 * per line, separated by the spacing values, and are keyed by character code from start to end.
 * draw writes a string onto an array of screen decals by giving each cell a glyph region and the
 * current colour. An 80-column screen takes the glyphs made from the second dot pixmap.
 */
package peldetro;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;

import java.util.ArrayList;
import java.util.HashMap;

public class DecalDuckFont {

	private int cpl = 16;
	private int textWidth = 7;
	private int textHeight = 8;
	private int spacingH = 1;
	private int spacingV = 0;
	private int baseLine = 7;

	private int GlyphHeight=56;
	private int GlyphWidth=56;
	
	/**
	 * Size of one enlarged dot. The constructor recomputes both from the given glyph size, for
	 * example 56/7 = 8 wide and 56/8 = 7 high.
	 */
	private int DotWidth= (GlyphWidth/textWidth); 
	private int DotHeight= (GlyphHeight/textHeight);
	
	private Color col = new Color(1.0f, 1.0f, 1.0f, 1.0f);

	private float scaleX = 1;

	private float scaleY = 1;

	private float scaleZ = 1;

	private Pixmap tex;

	private Pixmap tex80;

	private DecalBatch batch;

	private PerspectiveCamera camera;

	private ArrayList<Decal> used = new ArrayList<Decal>();

	private int batchCount = 0;

	public HashMap<Character, TextureRegion> chars = new HashMap<Character, TextureRegion>();
	public HashMap<Character, TextureRegion> chars80 = new HashMap<Character, TextureRegion>();

	Pixmap pix;
	
	public DecalDuckFont(FileHandle file, int start, int end, int textWidth,
			int textHeight, int hSpace, int vSpace, Pixmap pixel, Pixmap pixel80) {

		pix = new Pixmap(file);
		int width = pix.getWidth();
		int height = pix.getHeight();
		this.textWidth = textWidth;
		this.textHeight = textHeight;

		spacingH = hSpace;
		spacingV = vSpace;

		tex = pixel;
		tex80 = pixel80;
		

		
		DotWidth= (GlyphWidth/this.textWidth); 
		DotHeight= (GlyphHeight/this.textHeight);
		
		// Glyphs per sheet line: a 128-pixel-wide sheet with 7-pixel glyphs and 1 pixel of spacing
		// gives 16.
		cpl = width / (this.textWidth + spacingH);

		loadCharacters(start, end);

		pix.dispose();
	}

	private void loadCharacters(int start, int end) {

		for (int idx = start; idx <= end; idx++) {
			int v = idx - start;
			int ox = ((v % cpl) * (textWidth + spacingH));
			int oy = ((v / cpl) * (textHeight + spacingV));
			// read buffer at ox,oy - size textWidth,textheight
			// and create a texture region from it
			TextureRegion sb = readBuffer(pix, ox, oy, textWidth, textHeight,
					tex);

			chars.put((char) (idx), sb);
			
			TextureRegion sb80 = readBuffer(pix, ox, oy, textWidth, textHeight,
					tex80);
			chars80.put((char) (idx), sb80);
		}
	}

	public TextureRegion readBuffer(Pixmap p, int ox, int oy, int w, int h,
			Pixmap t) {

		Pixmap sb = new Pixmap(GlyphWidth, GlyphHeight,
				Pixmap.Format.RGBA8888);

		sb.setColor(new Color(0, 0, 0, 0));
		sb.fill();
		
		for (int r = 0; r < h; r++) {
			for (int c = 0; c < w; c++) {
				Color cc = new Color(p.getPixel(ox + c, oy + r));
				// Each sheet pixel more than half opaque stamps the whole dot pixmap, scaled to
				// one dot cell. All other cells stay transparent from the fill above.
				if (cc.a > 0.5f) {
					sb.drawPixmap(t, 0, 0, t.getWidth(), t.getHeight(), c * DotWidth,
							r * DotHeight, DotWidth, DotHeight);
				}
			}
		}

		// The region keeps its own texture, so the pixmap can be released once it is uploaded.
		TextureRegion tt = new TextureRegion(new Texture(sb));
		sb.dispose();

		return tt;
	}

	public Color getColor() {
		return col;
	}

	/**
	 * Stores the given Color object itself, and draw hands that same object to each decal it
	 * touches.
	 */
	public void setColor(Color col) {
		this.col = col;
	}

	public float getScaleX() {
		return scaleX;
	}

	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
	}

	public void setScale(float x, float y) {
		this.setScaleX(x);
		this.setScaleY(y);
	}

	public void draw(String text, int c, int r, int w, int h, Decal[] screen) {
		// Only the starting cell is checked against the w-by-h grid. Later characters step c past
		// w, run on into the next row by the linear index, and stop taking effect past the array
		// end.
		if ((c<0) || (c>=w) || (r<0) || (r>=h))
			return;
		
		char[] chh = text.toCharArray();
		for (char ch : chh) {
			TextureRegion sb = chars.get(ch);
			// A character with no glyph is skipped and does not advance the column.
			if (sb == null)
				continue;
			if (w == 80) {
				sb = chars80.get(ch);
			}

			int index = c + (r * w);
			if (index < 0 || index >= screen.length)
				continue;
			Decal decal = screen[index];
			decal.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			decal.setTextureRegion(sb);
			decal.setColor(col);
			c = c + 1;
		}
	}

	private float getScaleZ() {
		return scaleZ;
	}

}
