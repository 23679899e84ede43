package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.utils.FileUtil;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.Arrays;
import java.util.Comparator;

/**
 * CAT / CATALOG: lists the files of the disk folder, each with its type: B for binary (.s), T for
 * text (.d), A for a program. Any tokens after it are ignored.
 */
public class StandardCommandCAT extends CoreCommand {

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		FileHandle[] files = Gdx.files.external(FileUtil.STORAGE + caller.WorkDir).list();
		// Sorted by name, since list() promises no order.
		Arrays.sort(files, Comparator.comparing(FileHandle::name));
		// Output still waiting is flushed first, so the cursor position read next is current.
		caller.VDU.flush();
		// The list starts on a fresh line unless the cursor is at the window's left edge.
		if (caller.VDU.CursorX != caller.VDU.Window.Left) caller.VDU.putStr("\r\n");
		for (FileHandle f : files) {
			if (f.isDirectory()) continue;
			String type = "A";
			String name = f.name();
			// Binary and text files are named without their extension, as BLOAD and READ take them.
			if (f.extension().equals("s")) type = "B";
			if (f.extension().equals("d")) type = "T";
			if (!type.equals("A")) name = f.nameWithoutExtension();
			// For example, game.s is listed as "B GAME".
			caller.VDU.putStr(type + " " + name.toUpperCase() + "\r\n");
		}
		return result;
	}

	public String syntax() {
		return "CATALOG";
	}
}
