package co.ellazo;

import co.ellazo.applehardware.AppleVDU;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.EntityState;
import co.ellazo.babblecore.ThreadedInterpreter;
import co.ellazo.utils.PasUtil;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The one running program shared by all tests of a JVM: the real DiscoRunner in a HeadlessApplication,
 * drawing into a GL20 stand-in, with user.home in a temporary folder. Keys go in through FeedBuffer,
 * the screen is read back from the AppleVDU text memory.
 */
public class TestMachine {

	private static HeadlessApplication app;
	private static File home;

	/** Starts the program once per JVM and waits for the prompt. */
	public static synchronized void start() {
		// Later calls return at once. All tests share this one app and home folder.
		if (app != null) return;
		try {
			home = Files.createTempDirectory("discorunner-home").toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Removes the temporary home when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(home)));
		// Before anything reads Gdx.files: the headless external path is taken from user.home once.
		System.setProperty("user.home", home.getAbsolutePath());
		Gdx.gl = Gdx.gl20 = glStandIn();
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = 30;
		app = new HeadlessApplication(new DiscoRunner(), config);
		// Waits up to 20 s for an entity and for a row that starts with "]".
		until(20000, () -> !ThreadedInterpreter.getInstance().Entities.isEmpty() && hasPromptLine());
	}

	/**
	 * The stand-in for the graphics device: non-zero ids from glCreate and glGen calls, 1 for the
	 * compile and link status queries, "" from string getters and 0, false or null from the rest.
	 */
	static GL20 glStandIn() {
		AtomicInteger ids = new AtomicInteger();
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (proxy, m, a) -> {
			String n = m.getName();
			// Compile and link queries must report success, or shader setup would treat every
			// shader as broken. Only index 0 of the buffer is written.
			if ((n.equals("glGetShaderiv") || n.equals("glGetProgramiv")) && a[2] instanceof IntBuffer) {
				int q = (Integer) a[1];
				((IntBuffer) a[2]).put(0, (q == GL20.GL_COMPILE_STATUS || q == GL20.GL_LINK_STATUS) ? 1 : 0);
			}
			Class<?> r = m.getReturnType();
			// Ids start at 1, since 0 is the GL name for no object.
			if (r == int.class) return (n.startsWith("glCreate") || n.startsWith("glGen")) ? ids.incrementAndGet() : 0;
			if (r == boolean.class) return false;
			if (r == float.class) return 0f;
			if (r == long.class) return 0L;
			if (r == String.class) return "";
			return null;
		});
	}

	public static Entity entity() {
		return ThreadedInterpreter.getInstance().Entities.get(0);
	}

	public static AppleVDU vdu() {
		return (AppleVDU) entity().VDU;
	}

	/** The temporary user.home; programs go to DiscoRunner/disk/ in it. */
	public static File home() {
		return home;
	}

	/** Feeds s as keys; the case swap undoes the one on the way in, so the program receives s. */
	public static void type(String s) {
		// Earlier keys must drain first, or assigning FeedBuffer would drop them.
		until(10000, () -> vdu().FeedBuffer.isEmpty());
		vdu().FeedBuffer = PasUtil.SwapCase(s);
		until(10000, () -> vdu().FeedBuffer.isEmpty());
	}

	/** Types the line with CR and waits until it has run and the machine waits at the prompt. */
	public static void enter(String line) {
		type(line + "\r");
		int[] stable = {0};
		until(10000, () -> {
			// Idle means stopped, no keys left to feed, and no key waiting in the latch's high
			// bit.
			boolean idle = entity().State == EntityState.esSTOPPED && vdu().FeedBuffer.isEmpty()
					&& (entity().Memory[49152] & 0x80) == 0;
			// Four idle checks in a row, about 20 ms apart, so a brief stop between statements is
			// not taken as finished.
			stable[0] = idle ? stable[0] + 1 : 0;
			return stable[0] >= 4;
		});
		sleep(50);
	}

	/** The text screen, rows joined with "\n", each right-trimmed. */
	public static String screen() {
		AppleVDU v = vdu();
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < v.VideoMode.Rows; r++) {
			StringBuilder row = new StringBuilder();
			for (int c = 0; c < v.VideoMode.Columns; c++)
				row.append((char) v.pokeToAscii(v.TextMemory[v.XYToOffset(c, r)]));
			if (r > 0) b.append('\n');
			// Trims only trailing whitespace. Leading spaces keep the column positions.
			b.append(row.toString().replaceAll("\\s+$", ""));
		}
		return b.toString();
	}

	public static boolean waitFor(String text, long ms) {
		return until(ms, () -> screen().contains(text));
	}

	/** A clean 40-column Applesoft screen with no program. */
	public static void reset() {
		// A key an earlier test left in the latch would be read as typed.
		entity().Memory[49152] &= 0x7F;
		// A program an earlier test left running or waiting is broken first (0x83 = Ctrl-C in the latch).
		if (entity().State != EntityState.esSTOPPED) {
			vdu().FeedBuffer = "";
			entity().Memory[49152] = 0x83;
			until(5000, () -> entity().State == EntityState.esSTOPPED);
		}
		// HOME comes last, so the screen is blank when reset returns.
		enter("NEW");
		enter("TEXT");
		enter("HOME");
	}

	private static boolean hasPromptLine() {
		for (String row : screen().split("\n"))
			if (row.startsWith("]")) return true;
		return false;
	}

	private static void delete(File f) {
		File[] kids = f.listFiles();
		// listFiles returns null for a plain file, which ends the recursion.
		if (kids != null) for (File k : kids) delete(k);
		f.delete();
	}

	private static boolean until(long ms, BooleanSupplier ok) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (ok.getAsBoolean()) return true;
			sleep(5);
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// counts. A timeout returns false rather than throwing.
		return ok.getAsBoolean();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
	}
}
