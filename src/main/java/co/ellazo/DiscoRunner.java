package co.ellazo;

import co.ellazo.applehardware.AppleVDU;
import co.ellazo.applesoft.DiaApplesoft;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.ThreadedInterpreter;
import co.ellazo.babblecore.VDU;
import co.ellazo.utils.FileUtil;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Starts one Apple II machine (AppleVDU and an Applesoft entity) and feeds it keys and mouse.
 */
public class DiscoRunner extends ApplicationAdapter {

	private AppleVDU vdu;
	private Entity ent;
	private SpriteBatch batch;
	private OrthographicCamera ocam;
	/**
	 * The last mouse position; the paddles move by the change since the previous event.
	 */
	private int lastX, lastY;
	// Ctrl is tracked from the key events, which can arrive after the keys are already up.
	private boolean ctrl, ctrlLetter;

	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("DiscoRunner");
		config.setWindowedMode(640, 480);
		new Lwjgl3Application(new DiscoRunner(), config);
		// The window is closed; the program ends with it.
		System.exit(0);
	}

	@Override
	public void create() {
		FileUtil.startupCheck();
		vdu = new AppleVDU(null);
		batch = new SpriteBatch();
		ocam = new OrthographicCamera();
		// Sets the camera and the batch projection before the first frame is drawn.
		resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		ent = new Entity(vdu, new DiaApplesoft());
		ThreadedInterpreter.getInstance().Entities.add(ent);
		ThreadedInterpreter.getInstance().start();
		Gdx.input.setInputProcessor(new InputAdapter() {
			@Override
			public boolean keyDown(int keycode) {
				char ch = 0;
				if (keycode == Keys.CONTROL_LEFT || keycode == Keys.CONTROL_RIGHT) ctrl = true;
				// Recomputed on every key down, so any other key clears it and keyTyped sends
				// characters again.
				ctrlLetter = ctrl && keycode >= Keys.A && keycode <= Keys.Z;
				if (keycode == Keys.LEFT) ch = VDU.CSR_LEFT;
				if (keycode == Keys.RIGHT) ch = VDU.CSR_RIGHT;
				if (keycode == Keys.UP) ch = VDU.CSR_UP;
				if (keycode == Keys.DOWN) ch = VDU.CSR_DOWN;
				// Keys.A to Keys.Z are consecutive, so Ctrl+A gives 1, Ctrl+C gives 3 and Ctrl+Z
				// gives 26.
				if (ctrlLetter) ch = (char) (keycode - Keys.A + 1);
				// Keys without a code here are left to keyTyped.
				if (ch == 0) return false;
				type(ch);
				return true;
			}

			@Override
			public boolean keyUp(int keycode) {
				if (keycode == Keys.CONTROL_LEFT || keycode == Keys.CONTROL_RIGHT) ctrl = false;
				return false;
			}

			@Override
			public boolean keyTyped(char ch) {
				// A Ctrl+letter was already sent by keyDown; Backspace arrives here as 8.
				if (ctrlLetter) return true;
				// Enter arrives as '\n'; the Apple II takes Return as carriage return, 13.
				if (ch == '\n') ch = '\r';
				type(ch);
				return true;
			}

			@Override
			public boolean mouseMoved(int x, int y) {
				// Paddle 0 follows horizontal movement and paddle 1 vertical movement, each by the
				// difference from the last position.
				vdu.rollPaddle(0, x - lastX);
				vdu.rollPaddle(1, y - lastY);
				// rollPaddle leaves its speed-up in the modifier, which each frame would add
				// again; the mouse moves the paddles only when it moves.
				vdu.setPaddleModifier(0, 0);
				vdu.setPaddleModifier(1, 0);
				lastX = x;
				lastY = y;
				return true;
			}

			@Override
			public boolean touchDragged(int x, int y, int pointer) {
				// Dragging with a button held moves the paddles as plain movement does.
				return mouseMoved(x, y);
			}

			@Override
			public boolean touchDown(int x, int y, int pointer, int button) {
				return button(button, true);
			}

			@Override
			public boolean touchUp(int x, int y, int pointer, int button) {
				return button(button, false);
			}

			// The entity's lock keeps the key buffer whole while the interpreter takes keys from it.
			private void type(char ch) {
				synchronized (ent) {
					vdu.insertCharToBuffer(ent, ch);
				}
			}

			private boolean button(int button, boolean pressed) {
				// The left button is paddle 0's button and the right is paddle 1's; other buttons
				// are consumed and do nothing.
				if (button == Buttons.LEFT) vdu.setPaddleButton(0, pressed);
				if (button == Buttons.RIGHT) vdu.setPaddleButton(1, pressed);
				return true;
			}
		});
	}

	@Override
	public void render() {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		vdu.render(batch, ocam);
	}

	@Override
	public void resize(int width, int height) {
		// Window pixels, centred, a little in front of the text decals at z = 0.
		ocam.setToOrtho(false, width, height);
		ocam.position.z = 1;
		ocam.update();
		batch.setProjectionMatrix(ocam.combined);
	}
}
