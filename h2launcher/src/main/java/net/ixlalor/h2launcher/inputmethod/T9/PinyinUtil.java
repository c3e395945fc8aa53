/*
 * Cuts a name into units in a single left-to-right pass, and the units feed the keypad matcher.
 * Each Chinese character that the helper can spell becomes its own unit at once. All other
 * characters gather into a pending word that starts at wordStart. That word is flushed as a unit
 * when a Chinese character, whitespace, a word boundary or the end of the string is reached. Units
 * are appended to the caller's list in string order, each keeping its offset in the name.
 */
package net.ixlalor.h2launcher.inputmethod.T9;

import android.content.Context;

import java.util.List;

/**
 * Cuts a name into {@link PinyinUnit}s: each Chinese character is one unit carrying its pinyin
 * readings; other characters are grouped into words (a new word starts at an upper-case letter
 * after a lower-case one, and where letters and digits meet), so "GoogleMaps" gives "google" and
 * "maps", and "360安全" gives "360", "安", "全".
 */
public class PinyinUtil {

    private PinyinUtil() {
    }

    /**
     * Appends to pinyinUnits and never clears it; a null string or list adds nothing. With a null
     * helper, or a character the helper can't spell, Chinese characters join the surrounding word
     * instead of becoming units.
     */
    public static void chineseStringToPinyinUnit(Context context, String chineseString,
            List<PinyinUnit> pinyinUnits, HanyuPinyinHelper helper) {
        if (chineseString == null || pinyinUnits == null) {
            return;
        }
        final int length = chineseString.length();
        // -1 means no word is pending; otherwise it is the offset where the pending word began.
        int wordStart = -1;
        for (int i = 0; i < length; i++) {
            char c = chineseString.charAt(i);
            String[] pinyins = helper != null && isChinese(c) ? helper.getHanyuPinyins(c) : null;
            if (pinyins != null && pinyins.length > 0) {
                if (wordStart >= 0) {
                    addWord(chineseString, wordStart, i, pinyinUnits);
                    wordStart = -1;
                }
                PinyinUnit unit = new PinyinUnit(true, i, String.valueOf(c));
                for (String pinyin : pinyins) {
                    unit.addSpelling(pinyin);
                }
                pinyinUnits.add(unit);
            } else if (Character.isWhitespace(c)) {
                if (wordStart >= 0) {
                    addWord(chineseString, wordStart, i, pinyinUnits);
                    wordStart = -1;
                }
            } else {
                // i - 1 is always inside the pending word here, because Chinese characters and
                // whitespace reset wordStart; so wordStart >= 0 also ensures i >= 1.
                if (wordStart >= 0 && startsNewWord(chineseString.charAt(i - 1), c)) {
                    addWord(chineseString, wordStart, i, pinyinUnits);
                    wordStart = -1;
                }
                if (wordStart < 0) {
                    wordStart = i;
                }
            }
        }
        // Flushes a word that runs to the end of the string, as in "Maps" at the end of
        // "GoogleMaps".
        if (wordStart >= 0) {
            addWord(chineseString, wordStart, length, pinyinUnits);
        }
    }

    /**
     * The unit's text keeps the original case for display, and only its spelling is lower-cased.
     * start is the word's offset in the full string.
     */
    private static void addWord(String s, int start, int end, List<PinyinUnit> units) {
        String text = s.substring(start, end);
        PinyinUnit unit = new PinyinUnit(false, start, text);
        unit.addSpelling(text.toLowerCase());
        units.add(unit);
    }

    /**
     * "eM" splits (lower then upper), and "0安" never reaches here. "a1" and "1a" split because
     * exactly one side is a digit. "a-b" stays one word because '-' is not a letter or digit.
     */
    private static boolean startsNewWord(char previous, char c) {
        if (Character.isLowerCase(previous) && Character.isUpperCase(c)) {
            return true;
        }
        return Character.isDigit(previous) != Character.isDigit(c)
                && Character.isLetterOrDigit(previous) && Character.isLetterOrDigit(c);
    }

    /**
     * Only these three blocks count. Characters in any other block go into words even if the
     * helper could spell them.
     */
    private static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
    }
}
