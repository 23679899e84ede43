package co.ellazo.babblecore;

import java.util.ArrayList;
import java.util.Iterator;

public class TokenList implements Iterable<Token> {
	private final ArrayList<Token> items = new ArrayList<Token>();

	public void push(Token t) {
		items.add(t);
	}

	/** Removes and returns the last token, or null when empty. */
	public Token pop() {
		if (items.isEmpty()) return null;
		return items.remove(items.size() - 1);
	}

	/** Removes and returns the first token, or null when empty. */
	public Token shift() {
		if (items.isEmpty()) return null;
		// Removing index 0 shifts every remaining token down one place.
		return items.remove(0);
	}

	public void unShift(Token t) {
		items.add(0, t);
	}

	public Token lPeek() {
		if (items.isEmpty()) return null;
		return items.get(0);
	}

	public Token rPeek() {
		if (items.isEmpty()) return null;
		return items.get(items.size() - 1);
	}

	/**
	 * Unlike pop, shift and the peeks, this throws IndexOutOfBoundsException for a bad index
	 * instead of returning null.
	 */
	public Token get(int i) {
		return items.get(i);
	}

	public int size() {
		return items.size();
	}

	public Token remove(int i) {
		return items.remove(i);
	}

	public void insert(int i, Token t) {
		items.add(i, t);
	}

	public TokenList subList(int from, int to) {
		TokenList result = new TokenList();
		// Bounds are clipped rather than rejected. A negative from starts at 0, a to past the end
		// stops at the end, and from >= to gives an empty list. The result holds the same Token
		// objects, so changes to them show in both lists.
		for (int i = Math.max(0, from); i < to && i < items.size(); i++) {
			result.push(items.get(i));
		}
		return result;
	}

	/** Index of the first token of that type whose content matches, ignoring case; -1 if none. */
	public int indexOf(TokenType type, String content) {
		for (int i = 0; i < items.size(); i++) {
			Token t = items.get(i);
			if (t.Type == type && t.Content.equalsIgnoreCase(content)) return i;
		}
		return -1;
	}

	/** A copy with new Token objects, so changes to it leave this list alone. */
	public TokenList copy() {
		TokenList result = new TokenList();
		for (Token t : items) {
			result.push(new Token(t.Type, t.Content));
		}
		return result;
	}

	@Override
	public Iterator<Token> iterator() {
		return items.iterator();
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
