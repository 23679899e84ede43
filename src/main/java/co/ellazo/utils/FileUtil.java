/*
 * Reads and locates files for the game through libGDX, choosing between packaged internal files
 * and the external user folder. Text readers return a whole file as a list of lines. A path that
 * starts with the user base is read from external storage, and any other path is read from
 * internal files. Program listings are searched first in the packaged listings folder and then in
 * the external disk folder. startupCheck creates the disk and screenshots folders that the other
 * external paths depend on.
 */
package co.ellazo.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

public class FileUtil {

    /**
     * This prefix also acts as the marker readTextFile uses to choose external storage over
     * internal files.
     */
    public final static String USERBASE = "DiscoRunner/";
    public final static String STORAGE = USERBASE + "disk/";
    public final static String SNAPSHOT = USERBASE + "screenshots/";

    public static String resolvePath(String filepath) {

        // For example, "x.txt" becomes "data/x.txt".
        return "data/" + filepath;
    }

    public static ArrayList<String> readTextFile(String filename) throws IOException{

        ArrayList<String> lines = new ArrayList<String>();
        FileHandle file;
        // For example, "DiscoRunner/disk/a.txt" is read externally, while "levels/a.txt" is read
        // from internal files.
        if (filename.startsWith(FileUtil.USERBASE)) {
            file = Gdx.files.external(filename);
        } else {
            file = Gdx.files.internal(filename);
        }
        // The 4096 is the reader's buffer size in characters.
        BufferedReader br = file.reader(4096);

        try {
            String line = br.readLine();

            while (line != null) {
                lines.add(line);
                line = br.readLine();
            }
        } finally {
            // Closing in finally releases the file even when readLine throws, and the IOException
            // still reaches the caller.
            br.close();
        }

        return lines;
    }

    public static ArrayList<String> readLocalTextFile(String filename) throws IOException
    {

        ArrayList<String> lines = new ArrayList<String>();
        // Unlike readTextFile, this always uses external storage and makes no prefix check.
        FileHandle file = Gdx.files.external(filename);

        BufferedReader br = file.reader(4096);

        try {
            String line = br.readLine();

            while (line != null) {
                lines.add(line);
                line = br.readLine();
            }
        } finally {
            br.close();
        }

        return lines;
    }

    // Simple program file search - does not search subfolders.
    public static FileHandle resolveFile(String name, String contextPath) {

        // The lowercased context-plus-name is tried in the listings folder and then in the disk
        // folder, after which the bare name in its original case is tried in the same order, and
        // null is returned if none exists. For example, name "Game.bas" with context "demos/"
        // first tries "listings/demos/game.bas".
        String chunk = (contextPath + name).toLowerCase();
        if (Gdx.files.internal("listings/"+chunk).exists()) {
            return Gdx.files.internal("listings/" + chunk);
        } else if (Gdx.files.external(FileUtil.STORAGE+chunk).exists()) {
            return Gdx.files.external(FileUtil.STORAGE+chunk);
        } else if (Gdx.files.internal("listings/" + name).exists()) {
            return Gdx.files.internal("listings/" + name);
        } else if (Gdx.files.external(FileUtil.STORAGE+name).exists()) {
            return Gdx.files.external(FileUtil.STORAGE+name);
        }
        return null;
    }

    public static void startupCheck() {

        // mkdirs also creates the missing DiscoRunner parent folder.
        if (!Gdx.files.external(FileUtil.STORAGE).exists()) {
            Gdx.files.external(FileUtil.STORAGE).mkdirs();
        }

        if (!Gdx.files.external(FileUtil.SNAPSHOT).exists()) {
            Gdx.files.external(FileUtil.SNAPSHOT).mkdirs();
        }

    }

}
