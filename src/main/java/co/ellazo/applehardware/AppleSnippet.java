package co.ellazo.applehardware;

import java.util.HashMap;

public class AppleSnippet {

/* Structure holding the machine code snippet information */

    public int[] pattern = new int[]{0xAD, 0x30, 0xC0};
    public String ID = "MLSOUNDROUTINE";
    public String[] paramNames = new String[]{"freq", "delay"};
    public int[] paramOffsets = new int[]{-2, -1};

    public AppleSnippet(int[] pattern, String id, String[] paramNames, int[] paramOffsets) {
        super();
        this.pattern = pattern;
        ID = id;
        this.paramNames = paramNames;
        this.paramOffsets = paramOffsets;
    }

    /**
     * Each param is read at addr plus its offset. With offsets -2 and -1, these are the two cells
     * just before addr, so addr must be at least 2. A repeated name keeps the later value.
     */
    public HashMap<String, Integer> getParams(int[] memory, int addr) {

/* For the current addr on memory, works out the params for the current code call */
        HashMap<String, Integer> p = new HashMap<String, Integer>();
        int i;
        String n;
        int v;
        for (i = 0; i < paramNames.length; i++) {
            n = paramNames[i];
            v = memory[addr + paramOffsets[i]];
            p.put(n, v);
        }
        return p;
    }

    /**
     * Compares pattern.length cells starting at addr. addr + pattern.length must not exceed
     * memory.length, or the array read throws. An empty pattern matches anywhere.
     */
    public boolean isMatch(int[] memory, int addr) {

/* Checks that the memory provided matches the pattern for this snippet */
        int i = 0;
        for (i = 0; i < pattern.length; i++) {
            if (memory[addr + i] != pattern[i]) return false;
        }
        return true;
    }
}
