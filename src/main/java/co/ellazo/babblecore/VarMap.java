/*
 * A HashMap of variables that rewrites each key through generateCompliantName on put, get,
 * containsKey and remove. As a result, names that share their first MaxLength characters and their
 * type suffix address the same entry. A MaxLength of -1 turns this off.
 */
package co.ellazo.babblecore;

import java.util.Arrays;
import java.util.HashMap;

public class VarMap extends HashMap<String, Variable> {

	private static final long serialVersionUID = 1L;
	
	
	/* Any names added to this list will not be checked by maxlength */
	private static final String [] Preserve = {
		"color",
		"hcolor",
		"scale",
		"rot",
	};
	private int MaxLength =-1;
	
	public int getMaxLength() {
		return MaxLength;
	}

	public void setMaxLength(int maxLength) {
		MaxLength = maxLength;
	}

	/**
	 * Truncates the name but keeps a trailing $ or %: with MaxLength 2, "COUNT$" becomes "CO$".
	 * Names in Preserve are returned whole. The key must be a non-empty String, since its last
	 * character is read.
	 */
	public String generateCompliantName(String v) {
		if (MaxLength==-1) return v; // nothing to do
		if (Arrays.asList(Preserve).contains(v)) return v;
		String suffix="";
		if (v.charAt(v.length()-1)=='$'|| v.charAt(v.length()-1)=='%') {
			suffix=""+v.charAt(v.length()-1);
			v=v.substring(0, v.length()-1);
		}
		if (v.length()>MaxLength) {			
			v=v.substring(0, MaxLength);			
		}		
		return v+suffix;
	}

	@Override
	public Variable put(String key, Variable value) {
		return super.put(generateCompliantName(key), value);
	}

	@Override
	public Variable get(Object key) {
		return super.get(generateCompliantName((String) key));
	}
	
	@Override
	public boolean containsKey(Object key) {		
		return super.containsKey(generateCompliantName((String) key));
	}

	@Override
	public Variable remove(Object key) {
		return super.remove(generateCompliantName((String) key));
	}

	public VarMap(int maxlength) {		
		this.MaxLength=maxlength;
	}
	
}
