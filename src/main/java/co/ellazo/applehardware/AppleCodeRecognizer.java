package co.ellazo.applehardware;

import java.util.HashMap;

public class AppleCodeRecognizer {

/* Code recognizer for Apple ][ games. Keeps a list of subroutine */
// call patterns - when detected, the corresponding pattern is returned;
// if not detected, `null' is returned.
// Each recognised call carries the offsets of the params that can be
// read from memory around it.

    public static boolean loaded = false;
    public static HashMap<String, AppleSnippet> patterns = new HashMap<String, AppleSnippet>();

    public static void loadPatterns() {

/* add the patterns to the HashMap. */
        AppleSnippet sound = new AppleSnippet(new int[]{0xAD, 0x30, 0xC0}, "MLSOUNDROUTINE", new String[]{"freq", "delay"}, new int[]{-2, -1});
        // Snippets are keyed by ID, so adding a second snippet with the same ID replaces the
        // first.
        patterns.put(sound.ID, sound);

    }

    /**
     * Snippets are tried in HashMap iteration order. If two patterns could match at one address,
     * which one is returned is unspecified. Returns null when none match.
     */
    public static AppleSnippet checkCall(int[] memory, int addr) {

/* Takes an `address' in `memory' and looks to see if it is a known machine code routine. */
// If it is, it returns the matching snippet, otherwise it returns null.

        if (!loaded) loadPatterns();
        int x;
        String k;
        AppleSnippet snip;
        for (x = 0; x < patterns.keySet().size(); x++) {
            k = patterns.keySet().toArray(new String[patterns.keySet().size()])[x];
            snip = patterns.get(k);
            // isMatch reads memory from addr onward, so addr must leave room for each pattern's
            // length.
            if (snip.isMatch(memory, addr)) {
                return snip;
            }
        }
        return null;
    }


}
