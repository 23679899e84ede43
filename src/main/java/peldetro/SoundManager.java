package peldetro;

import co.ellazo.utils.FileUtil;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static cache of sounds keyed by filename. Context is only used to resolve the file.
 */
public class SoundManager {

	public final static int MAX_SOUNDS = 16;

	public final static long EXPIRY_MS = 30000; // 30 second expiry policy

	public static final float DEFAULT_VOL = 1.0f;

	public static final float DEFAULT_MUSIC_VOL = 0.40f;

	public static HashMap<String, Sound> handles = new HashMap<String, Sound>();
	public static HashMap<String, Long> times = new HashMap<String, Long>();

	public static Music music = null;
	public static String musicFile="";

	public static void play(String filename, String context) {
		play(filename,context,DEFAULT_VOL);
	}
	
	public static void play(String filename, String context,float volume) {

		Sound s = handles.get(filename);
		if (s == null) {

			// Sound not in cache, resolve and load it
			FileHandle fh = FileUtil.resolveFile(filename, context);
			// An unresolved file plays nothing and isn't cached, so it is tried again on the next
			// call.
			if (fh != null) {
				handles.put(filename, Gdx.audio.newSound(fh));
				s = handles.get(filename);
			}
		}
		if (s != null) {
			s.play(volume);
			// Every play pushes the expiry 30 seconds past now.
			times.put(filename, System.currentTimeMillis() + EXPIRY_MS);

		}
	}

	public static void clear() {
		for (Sound s : handles.values()) s.dispose();
		handles.clear();
		times.clear();
	}

	/**
	 * Drops and releases cache entries whose last play is more than 30 seconds old. A later play
	 * loads them again.
	 */
	public static void purge() {
		// scan the pointers->expiry times

		ArrayList<String> items = new ArrayList<String>();
		for (String key : times.keySet()) {
			long ms = times.get(key);
			if (ms < System.currentTimeMillis()) {
				// this item can be killed
				items.add(key);
			}
		}
		for (String i : items) {
			handles.remove(i).dispose();
			times.remove(i);
		}
	}

	public static void stop(String filename, String context) {

		Sound s = handles.get(filename);
		if (s == null) {
			return;
		}

		if (s != null) {
			s.stop();
		}
	}

	/**
	 * Both arguments are ignored: any current music is stopped and released.
	 */
	public static void stopMusic(String filename, String context) {

		if (music!=null)
		{
			music.stop();
			music.dispose();
			music=null;
		}
		musicFile="";
		
	}

	public static void playMusic(String filename, String context,
			float volume) {

		// A different filename stops and releases the current music before loading the new one; the
		// same one keeps playing.
		if (!filename.equals(musicFile))
		{
			stopMusic("", "");
			if (music!=null)
			{
				music.dispose();
				music=null;
			}

			FileHandle fh = FileUtil.resolveFile(filename, context);
			if (fh != null) {
				music=Gdx.audio.newMusic(fh);
				musicFile=filename;
			}
		}

		if (music != null) {
			music.setVolume(volume);
			music.play();
		}
	}
	public static void playMusic(String s, String dir) {
		playMusic(s, dir, DEFAULT_MUSIC_VOL);
		
	}

}
