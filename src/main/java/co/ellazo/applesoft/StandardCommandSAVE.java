package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.utils.FileUtil;
import co.ellazo.utils.PasUtil;

import com.badlogic.gdx.Gdx;

import java.util.Map;

/** SAVE name: writes the program's lines as text, "n text" one a line, to the disk folder. */
public class StandardCommandSAVE extends CoreCommand {

	public StandardCommandSAVE() {
		// The name is taken raw, not evaluated, as with LOAD.
		NoTokens = true;
	}

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		// The name is checked first, so a bad name writes nothing.
		String name = fileName(tokens);
		StringBuilder text = new StringBuilder();
		for (Map.Entry<Integer, String> e : caller.Program.range(0, Integer.MAX_VALUE).entrySet()) {
			text.append(PasUtil.IntToStr(e.getKey())).append(' ').append(e.getValue()).append('\n');
		}
		// With append false, an existing file of that name is replaced.
		Gdx.files.external(FileUtil.STORAGE + caller.WorkDir + name).writeString(text.toString(), false);
		return result;
	}

	/**
	 * The file name given after the command, lower-cased. A name that climbs out of the disk
	 * folder (a/../../b) is not found, as the dialects' DOS commands have it.
	 */
	static String fileName(TokenList tokens) throws ESyntaxError {
		// Only the first token is used; lower-casing makes SAVE and LOAD find the same file
		// whatever case is typed.
		String name = tokens.size() == 0 ? "" : tokens.get(0).Content.trim().toLowerCase();
		if (name.length() == 0) throw new ESyntaxError("SYNTAX ERROR");
		int depth = 0;
		// Both / and \ separate folders.
		for (String seg : name.split("[/\\\\]")) {
			// Each real segment counts +1 and .. counts -1; empty and . segments count nothing.
			// For a/../../b the count goes 1, 0, -1.
			if (seg.equals("..")) depth--;
			else if (seg.length() > 0 && !seg.equals(".")) depth++;
			// Checked at every step, so ../a fails even though it ends at depth 0.
			if (depth < 0) throw new ESyntaxError("FILE NOT FOUND");
		}
		return name;
	}

	public String syntax() {
		return "SAVE name";
	}
}
