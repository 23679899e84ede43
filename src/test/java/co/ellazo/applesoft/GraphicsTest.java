/*
 * Checks lo-res, hi-res, shape drawing and POKE by entering statements on the shared TestMachine
 * and then reading the video mode, text window, memory and hi-res pixels directly rather than the
 * screen text. Most tests start and reset the machine themselves and end with TEXT to restore the
 * text display. The last two build a BabbleScreenModel and a DecalDuck directly to check how they
 * take cell colours.
 */
package co.ellazo.applesoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.ellazo.TestMachine;
import co.ellazo.applehardware.AppleHiRES;
import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.VideoPalette;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Model;

import java.lang.reflect.Field;

import org.junit.Test;

import peldetro.BabbleScreenModel;
import peldetro.DecalDuck;
import peldetro.IndexedVideoBuffer;

/** Lo-res, hi-res, shapes and POKE, typed at the prompt as a user would. */
public class GraphicsTest {

	private static AppleVDU vdu() {
		return TestMachine.vdu();
	}

	private static int mem(int a) {
		return TestMachine.entity().Memory[a];
	}

	private static int hscrn(int page, int x, int y) {
		// Pixel colour at (x, y) on hi-res page 0 or 1, read from that page's bitmap.
		return AppleHiRES.hgrScreen(vdu().BitmapMemory[page], x, y);
	}

	private static void assertError(String line, String msg) {
		// HOME first, so the check can only match the message from this line.
		TestMachine.enter("HOME");
		TestMachine.enter(line);
		assertTrue(line + " gives " + msg, TestMachine.screen().contains("?" + msg));
	}

	@Test
	public void grPlotsBlocksThatScrnReadsBack() {
		TestMachine.start();
		TestMachine.reset();
		TestMachine.enter("GR");
		assertEquals(vdu().VideoModes.get(6), vdu().VideoMode);
		assertEquals(20, vdu().Window.Top);
		assertEquals(23, vdu().Window.Bottom);
		// Memory 34 and 35 mirror the window top and the row below its bottom, 23 + 1 = 24.
		assertEquals(20, mem(34));
		assertEquals(24, mem(35));
		TestMachine.enter("COLOR=9: PLOT 10,11: HLIN 30,20 AT 30: VLIN 2,39 AT 5");
		assertEquals(9, vdu().colorAt(10, 11));
		assertEquals(0, vdu().colorAt(10, 10));
		assertEquals(9, vdu().colorAt(20, 30));
		// HLIN 30,20 with its ends reversed still fills 20 through 30 and stops there.
		assertEquals(9, vdu().colorAt(30, 30));
		assertEquals(0, vdu().colorAt(31, 30));
		assertEquals(9, vdu().colorAt(5, 2));
		// VLIN includes both end rows, 2 and 39.
		assertEquals(9, vdu().colorAt(5, 39));
		assertEquals(0, vdu().colorAt(5, 1));
		TestMachine.enter("COLOR=2: PLOT 10,10: PRINT \"S=\";SCRN(10,10);SCRN(10,11)");
		// SCRN(10,10) is the new 2 and SCRN(10,11) the earlier 9, printed together as 29.
		assertTrue(TestMachine.screen(), TestMachine.screen().contains("S=29"));
		// GR clears the graphics again.
		TestMachine.enter("GR");
		assertEquals(0, vdu().colorAt(10, 11));
		// Lo-res x runs 0 to 39, so 40 fails; y 48 is likewise refused, and VLIN without AT is a
		// syntax error.
		assertError("PLOT 40,0", "ILLEGAL QUANTITY ERROR");
		assertError("HLIN 0,39 AT 48", "ILLEGAL QUANTITY ERROR");
		assertError("VLIN 0,10", "SYNTAX ERROR");
		TestMachine.enter("TEXT");
	}

	@Test
	public void modesFollowTheColumnWidth() {
		TestMachine.start();
		TestMachine.reset();
		TestMachine.enter("PR#3");
		assertEquals(80, vdu().VideoMode.Columns);
		TestMachine.enter("GR");
		// In 80 columns GR picks mode 1 instead of the 40-column mode 6, and memory 33 holds the
		// window width 80.
		assertEquals(vdu().VideoModes.get(1), vdu().VideoMode);
		assertEquals(80, mem(33));
		TestMachine.enter("HGR2");
		assertEquals(vdu().VideoModes.get(4), vdu().VideoMode);
		TestMachine.enter("TEXT");
		TestMachine.enter("PR#0");
		// PR#0 returns to 40 columns, in mode 5.
		assertEquals(vdu().VideoModes.get(5), vdu().VideoMode);
	}

	@Test
	public void hgrKeepsTextAtTheBottomAndHgr2UsesTheWholeScreen() {
		TestMachine.start();
		TestMachine.reset();
		TestMachine.enter("HGR");
		assertEquals(vdu().VideoModes.get(8), vdu().VideoMode);
		assertEquals(20, vdu().Window.Top);
		// HGR keeps text from row 20 down and draws on page 0.
		assertEquals(20, mem(34));
		assertEquals(0, vdu().CurrentPage);
		TestMachine.enter("HGR2");
		assertEquals(vdu().VideoModes.get(9), vdu().VideoMode);
		assertEquals(0, vdu().Window.Top);
		assertEquals(23, vdu().Window.Bottom);
		assertEquals(0, mem(34));
		assertEquals(24, mem(35));
		assertEquals(1, vdu().CurrentPage);
		// HGR2 gives the whole screen to graphics, drawing on and showing page 1.
		assertEquals(1, vdu().DisplayPage);
		TestMachine.enter("HCOLOR=5: HPLOT 7,8");
		assertEquals(5, hscrn(1, 7, 8));
		TestMachine.enter("HGR2");
		// Entering HGR2 again clears page 1.
		assertEquals(0, hscrn(1, 7, 8));
		TestMachine.enter("TEXT");
	}

	@Test
	public void hplotDrawsPointsAndLines() {
		TestMachine.start();
		TestMachine.reset();
		TestMachine.enter("HGR");
		TestMachine.enter("HCOLOR=3: HPLOT 0,0 TO 279,159");
		assertEquals(3, hscrn(0, 0, 0));
		assertEquals(3, hscrn(0, 279, 159));
		// The diagonal from (0,0) to (279,159) passes the middle point (140,80).
		assertEquals(3, hscrn(0, 140, 80));
		assertEquals(0, hscrn(0, 140, 0));
		TestMachine.enter("HCOLOR=6: HPLOT TO 279,0 TO 270,0");
		assertEquals(6, hscrn(0, 279, 80));
		// HPLOT TO starts at the last point, (279,159), so it draws up the right edge then left
		// along the top to 270.
		assertEquals(6, hscrn(0, 275, 0));
		TestMachine.enter("HGR");
		assertEquals(0, hscrn(0, 0, 0));
		assertError("HPLOT 280,0", "ILLEGAL QUANTITY ERROR");
		// Hi-res x runs 0 to 279 and y 0 to 191.
		assertError("HPLOT 0,0 TO 0,192", "ILLEGAL QUANTITY ERROR");
		TestMachine.enter("TEXT");
	}

	@Test
	public void drawAndXdrawAShapeTable() {
		TestMachine.start();
		TestMachine.reset();
		// One shape at 768: count 1, unused byte, offset 4, then "plot right, plot right" and 0.
		TestMachine.enter("POKE 768,1: POKE 769,0: POKE 770,4: POKE 771,0: POKE 772,45: POKE 773,0");
		// Memory 232 and 233 hold the table address low byte first: 0 + 3 * 256 = 768.
		TestMachine.enter("POKE 232,0: POKE 233,3: HGR: HCOLOR=7: SCALE=1: ROT=0");
		TestMachine.enter("DRAW 1 AT 100,50");
		assertEquals(7, hscrn(0, 100, 50));
		assertEquals(7, hscrn(0, 101, 50));
		assertEquals(0, hscrn(0, 102, 50));
		// Memory 234 counts collisions: none on a blank screen, 2 when the same two pixels are
		// drawn again.
		assertEquals(0, mem(234));
		TestMachine.enter("DRAW 1 AT 100,50");
		assertEquals(2, mem(234));
		TestMachine.enter("XDRAW 1 AT 100,50");
		assertEquals(0, hscrn(0, 100, 50));
		assertEquals(0, hscrn(0, 101, 50));
		// XDRAW collides with the two set pixels it erased, and with none on a blank screen.
		assertEquals(2, mem(234));
		TestMachine.enter("XDRAW 1 AT 100,50");
		assertEquals(0, mem(234));
		TestMachine.enter("SCALE=2: HPLOT 10,20: DRAW 1");
		// DRAW with no AT starts at the last HPLOT point; at SCALE=2 the two moves cover x 10 to
		// 13.
		assertEquals(7, hscrn(0, 13, 20));
		assertEquals(0, hscrn(0, 14, 20));
		assertError("DRAW 2 AT 0,0", "ILLEGAL QUANTITY ERROR");
		// Shape numbers run from 1 to the count in the table, here 1.
		assertError("DRAW 0", "ILLEGAL QUANTITY ERROR");
		TestMachine.enter("TEXT");
	}

	@Test
	public void pokeWritesMemoryAndTheWindow() {
		TestMachine.start();
		TestMachine.reset();
		TestMachine.enter("POKE 768,200: POKE -1,7: PRINT \"P=\";PEEK(768)");
		assertTrue(TestMachine.screen(), TestMachine.screen().contains("P=200"));
		// A negative address adds 65536, so -1 writes 65535.
		assertEquals(7, mem(65535));
		assertError("POKE 768,256", "ILLEGAL QUANTITY ERROR");
		assertError("POKE 65536,0", "ILLEGAL QUANTITY ERROR");
		TestMachine.enter("POKE 33,20");
		// Memory 33 sets the window width: 20 columns put Window.Right at 19, and the 26 letters
		// wrap after T, the 20th.
		assertEquals(19, vdu().Window.Right);
		TestMachine.enter("PRINT \"ABCDEFGHIJKLMNOPQRSTUVWXYZ\"");
		assertTrue(TestMachine.screen(), TestMachine.screen().contains("ABCDEFGHIJKLMNOPQRST\nUVWXYZ"));
		TestMachine.enter("TEXT");
		assertEquals(39, vdu().Window.Right);
	}

	@Test
	public void screenModelRecoloursOneCellOfALowerRow() throws Exception {
		TestMachine.start();
		VideoPalette p = vdu().VideoModes.get(9).Palette;
		BabbleScreenModel model = new BabbleScreenModel(2, 3, 1, 1, 1, p);
		model.initMesh();
		model.update(1, 2, 5);
		Field f = BabbleScreenModel.class.getDeclaredField("model");
		// The mesh is reached through the private field model.
		f.setAccessible(true);
		Mesh mesh = ((Model) f.get(model)).meshes.first();
		// Vertex size is in bytes; dividing by 4 gives floats per vertex, the stride through the
		// vertex array, and getOffset gives the colour's place in floats.
		int size = mesh.getVertexSize() / 4;
		int colour = mesh.getVertexAttributes().getOffset(Usage.ColorUnpacked);
		float[] v = mesh.getVertices(new float[mesh.getNumVertices() * size]);
		Color c = p.get(5).toColor();
		int recoloured = 0;
		for (int i = 0; i < mesh.getNumVertices(); i++) {
			boolean same = v[i * size + colour] == c.r && v[i * size + colour + 1] == c.g && v[i * size + colour + 2] == c.b;
			// Cell (1,2) is the sixth box of 24 vertices: rows of two cells, row 2 last.
			if (same) assertEquals(5, i / 24);
			if (same) recoloured++;
		}
		// Only the 24 vertices of that one box take colour 5.
		assertEquals(24, recoloured);
	}

	@Test
	public void decalScreenSmallerThanHiResTakesRepaintAndClear() {
		TestMachine.start();
		IndexedVideoBuffer buffer = new IndexedVideoBuffer(4, 2);
		DecalDuck decals = new DecalDuck(4, 2, 1, 1, 1, vdu().VideoModes.get(9).Palette, new TextureRegion(), vdu().camera);
		buffer.fill(3);
		decals.updateViaPublishedChanges(buffer);
		buffer.plot(1, 1, 5);
		buffer.repaint();
		// No assertion: the test passes when both updates, a full fill and then one plotted cell
		// after repaint, run without throwing.
		decals.updateViaPublishedChanges(buffer);
	}
}
