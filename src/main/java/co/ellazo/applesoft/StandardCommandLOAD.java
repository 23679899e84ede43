package co.ellazo.applesoft;

import co.ellazo.babblecore.Algorithm;
import co.ellazo.babblecore.CodeRef;
import co.ellazo.babblecore.CoreCommand;
import co.ellazo.babblecore.ESyntaxError;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.EntityState;
import co.ellazo.babblecore.Interpreter;
import co.ellazo.babblecore.TokenList;
import co.ellazo.utils.FileUtil;

import com.badlogic.gdx.files.FileHandle;

/**
 * LOAD name: NEW, then each numbered line of the file is entered as if typed. The disk folder is
 * searched, and the bundled listings.
 */
public class StandardCommandLOAD extends CoreCommand {

	public StandardCommandLOAD() {
		// The name is read as raw text from the first token, not evaluated as an expression.
		NoTokens = true;
	}

	public int execute(Interpreter env, Entity caller, TokenList tokens, Algorithm Scope, CodeRef LPC) throws Exception {
		int result = 0;
		// fileName rejects a name that climbs out of the disk folder before any file is looked up.
		FileHandle fh = FileUtil.resolveFile(StandardCommandSAVE.fileName(tokens), caller.WorkDir);
		if (fh == null || fh.isDirectory()) throw new ESyntaxError("FILE NOT FOUND");
		// Splits on LF or CR LF, so files with either line ending load the same way.
		String[] lines = fh.readString().split("\r?\n");
		// A running program is replaced, so it ends here.
		if (caller.State == EntityState.esRUNNING) caller.Halt();
		// New runs only after the file has been read, so a missing file leaves the current program
		// as it was.
		caller.New();
		for (String line : lines) {
			String s = line.trim();
			// Leading spaces are trimmed first; blank lines and lines not starting with a digit
			// are skipped.
			if (s.length() > 0 && Character.isDigit(s.charAt(0))) caller.EnterLine(s);
		}
		return result;
	}

	public String syntax() {
		return "LOAD name";
	}
}
