/*
 * Provides Pascal-style string and number helpers that take 1-based positions and map them onto
 * Java's 0-based String methods. It also offers ASCII case and bit-mask transforms and pulls
 * numeric text out of a string. A random source is seeded on first use, and Random and SeedRandom
 * share the static rnd field, so another SeedRandom call reseeds it from the clock.
 */
package co.ellazo.utils;

import java.util.Random;

public class PasUtil {

    public final static String CRLF = "\r\n";
    private static float m_constant = (float)-7.453345E010;
    private static float a_constant = (float)-9.474456E-010;
    private static float lastval = (float) Math.random();
    private static Random rnd = null;


    /**
     * start is 1-based, so Copy("hello",2,3) gives sindex 1 and eindex 4, returning "ell".
     * Copy("hello",4,10) is clipped to "lo". A start past the end or a negative len gives "".
     */
    public static String Copy(String str, int start, int len)
    {
        int sindex = start-1;
        int eindex = sindex + len;

        if (sindex >= str.length()) {
            return "";
        }

        if (eindex < sindex) {
            return "";
        }

        if (eindex > str.length()) {
            eindex = str.length();
        }

        return str.substring(sindex,eindex);

    }

    /**
     * indexOf's -1 becomes 0 for "not found", and Pos("l","hello") gives 3.
     */
    public static int Pos(String substr, String str)
    {
        return str.indexOf(substr) + 1;
    }

    public static int Pos(char substr, String str)
    {
        return str.indexOf(substr) + 1;
    }

    public static String IntToStr(int i)
    {
        return Integer.toString(i);
    }

    public static String FloatToStr(double i)
    {
        return Double.toString(i);
    }

    /**
     * Removes len characters from 1-based start, so Delete("hello",2,3) keeps "h" and "o", giving
     * "ho".
     */
    public static String Delete(String str, int start, int len)
    {
        int sindex = start-1;
        int eindex = sindex + len;

        return str.substring(0,sindex) + str.substring(eindex, str.length());
    }

    public static String UpperCase(String str) {
        return str.toUpperCase();
    }
    public static String LowerCase(String str) {
        return str.toLowerCase();
    }

    public static String Trim(String str) {
        return str.trim();
    }

    public static int StrToInt(String s) {
        return Integer.parseInt(s);
    }

    public static double StrToFloat(String s) {
        return Double.parseDouble(s);
    }


    public static String FormatFloat(String fmt, double v) {

        // fmt is ignored; a trailing ".0" is stripped
        String s = FloatToStr(v);

        if (s.endsWith(".0")) {
            // For example, 3.0 gives "3.0" and then Copy(s,1,1) returns "3", while 2.5 stays
            // "2.5".
            s = Copy(s,1, s.length()-2);
        }
        return s;
    }

    // swap the case of each ASCII letter: the keyboard path swaps it back
    public static String SwapCase(String str) {

        char[] chars = str.toCharArray();

        for (int i=0;i<chars.length;i++) {
            // 32 is the ASCII gap between upper and lower case letters, and characters that are
            // not letters are left as they are.
            if (chars[i] >= 'A' && chars[i] <= 'Z') chars[i] += 32;
            else if (chars[i] >= 'a' && chars[i] <= 'z') chars[i] -= 32;
        }

        return new String(chars);
    }

    // clear the high bit of each character
    public static String Flatten7Bit(String str) {

        char[] chars = str.toCharArray();

        for (int i=0;i<chars.length;i++) {
            // Masking with 127 keeps the low seven bits, so 'é' (233) becomes 'i' (105).
            chars[i] = (char)(chars[i] & 127);
        }

        return new String(chars);
    }

    /**
     * Mixes the bits of the stored float, fixes the exponent, then keeps only the fractional part,
     * so the result lies in [0,1) and is also stored in lastval for the next call.
     */
    private static float RandomOld() {

        float t;
        t = lastval * m_constant + a_constant;
        int bits = Float.floatToIntBits(t);


        int sign = (bits >> 31) & 1;
        int exponent = (bits >> 23) & 255;
        int mantissa = bits & 8388607;

        int lo = bits & 255;
        int hi = (bits >> 23) & 255;
        int mid = (bits >> 8) & 127;

        mantissa = (exponent << 23) | (lo << 15) | (mid << 8) | hi;

        mantissa = mantissa >> 8 & 8388607;
        exponent = 125;

        int newbits = exponent << 23 | mantissa;
        lastval = (Float.intBitsToFloat(newbits) - 0.407f) * 10000f;
        lastval -= Math.floor(lastval);

        return lastval;
    }

    private static void SeedRandomOld() {

        lastval =  (float) Math.random();
    }

    public static void SeedRandom() {

        // Seeded from the current millisecond, so two seedings in the same millisecond give the
        // same sequence.
        rnd = new Random(System.currentTimeMillis());
    }

    public static float Random() {

        // Seeds lazily, so callers need not call SeedRandom first.
        if (rnd == null) {
            PasUtil.SeedRandom();
        }

        return rnd.nextFloat();

    }

    /**
     * Keeps digits and the characters - e E + ., skips spaces, and stops at the first other
     * character, so " 12.5kg" gives "12.5" and "1 2x" gives "12".
     */
    public static String NumberPart(String value) {

        String out = "";

        for (char ch: value.toCharArray()) {

            if (ch >= '0' && ch <= '9') {
                out += ch;
            } else {
                if (ch == '-' || ch == 'e' || ch == 'E' || ch == '+' || ch == '.') {
                    out += ch;
                } else {
                    if (ch != ' ') {
                        break;
                    }
                }
            }
        }

        return out;
    }




}
