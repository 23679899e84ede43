package co.ellazo.babblecore;

import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * The lines of one program in line-number order. Each line keeps its text as typed (without the
 * number) and its statements; statements may be left null, to be tokenized when first run.
 */
public class Algorithm {
	private final TreeMap<Integer, String> Text = new TreeMap<Integer, String>();
	private final TreeMap<Integer, TokenListArray> Statements = new TreeMap<Integer, TokenListArray>();

	/**
	 * Both maps take the same key, so a line has text exactly when it has a statements entry.
	 * Putting an existing line replaces it.
	 */
	public synchronized void put(int line, String text, TokenListArray statements) {
		Text.put(line, text);
		Statements.put(line, statements);
	}

	/**
	 * Only the statements change and the text stays as typed, so tokenizing a line later leaves
	 * LIST output alone.
	 */
	public synchronized void setStatements(int line, TokenListArray statements) {
		Statements.put(line, statements);
	}

	public synchronized void remove(int line) {
		Text.remove(line);
		Statements.remove(line);
	}

	public synchronized void clear() {
		Text.clear();
		Statements.clear();
	}

	public synchronized boolean hasLine(int line) {
		return Text.containsKey(line);
	}

	public synchronized String getText(int line) {
		return Text.get(line);
	}

	public synchronized TokenListArray getStatements(int line) {
		return Statements.get(line);
	}

	/** The first line number, or -1 when empty. */
	public synchronized int lowIndex() {
		// -1 shares the int range with line numbers, so -1 must never be used as a real line
		// number.
		return Text.isEmpty() ? -1 : Text.firstKey();
	}

	/** The line number after line, or -1 at the end. */
	public synchronized int nextLine(int line) {
		Integer n = Text.higherKey(line);
		return n == null ? -1 : n;
	}

	/** A copy of the lines from..to, both included, with their texts. */
	public synchronized NavigableMap<Integer, String> range(int from, int to) {
		// TreeMap.subMap throws when from is above to; this returns an empty map instead.
		if (from > to) return new TreeMap<Integer, String>();
		// The copy lets a caller iterate without the lock while lines are added or removed.
		return new TreeMap<Integer, String>(Text.subMap(from, true, to, true));
	}
}
