package net.ixlalor.h2launcher.inputmethod.T9;

import java.util.List;

/**
 * Matches keypad digits against a name cut into {@link PinyinUnit}s. Each unit's spelling (the
 * pinyin of a Chinese character, or a word of letters/digits) is turned into keypad digits, and
 * the typed digits must run through consecutive units, taking a non-empty prefix of one spelling
 * of each unit: the initial ("zs" for 张三), the whole pinyin ("zhangsan"), or a mix ("zhangs").
 * The match may begin at any unit and may end inside a unit. Letters typed instead of digits are
 * turned into their keys first.
 */
public class T9MatchPinyinUnits {

    private static final String KEYS = "22233344455566677778889999";

    private T9MatchPinyinUnits() {
    }

    /**
     * @param pinyinUnits units made from baseData by {@link PinyinUtil}
     * @param baseData the name the units were made from
     * @param search the typed keypad digits
     * @param keyword receives the characters of baseData that the digits matched
     * @return true if search matches the name
     */
    public static boolean matchPinyinUnits(List<PinyinUnit> pinyinUnits, String baseData,
            String search, StringBuffer keyword) {
        if (pinyinUnits == null || search == null) {
            return false;
        }
        String digits = toDigits(search.toLowerCase());
        if (digits.isEmpty() || pinyinUnits.isEmpty()) {
            return false;
        }
        final int count = pinyinUnits.size();
        boolean[][] failed = new boolean[count + 1][digits.length() + 1];
        StringBuilder matched = new StringBuilder();
        for (int start = 0; start < count; start++) {
            matched.setLength(0);
            if (matchFrom(pinyinUnits, start, digits, 0, matched, failed)) {
                if (keyword != null) {
                    keyword.setLength(0);
                    keyword.append(matched);
                }
                return true;
            }
        }
        return false;
    }

    private static boolean matchFrom(List<PinyinUnit> units, int index, String digits, int pos,
            StringBuilder matched, boolean[][] failed) {
        if (index >= units.size() || failed[index][pos]) {
            return false;
        }
        PinyinUnit unit = units.get(index);
        String text = unit.getText();
        int mark = matched.length();
        for (String spelling : unit.getDigits()) {
            int max = Math.min(spelling.length(), digits.length() - pos);
            // Longest prefix first, so the whole spelling is preferred to its initial.
            for (int k = max; k >= 1; k--) {
                if (!digits.regionMatches(pos, spelling, 0, k)) {
                    continue;
                }
                matched.append(unit.isPinyin() ? text : text.substring(0, Math.min(k, text.length())));
                if (pos + k == digits.length()
                        || matchFrom(units, index + 1, digits, pos + k, matched, failed)) {
                    return true;
                }
                matched.setLength(mark);
            }
        }
        failed[index][pos] = true;
        return false;
    }

    /**
     * Turns letters into the digits of their keypad keys ("zhang" gives "94264"); digits and any
     * other character stay as they are.
     */
    public static String toDigits(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            if (c >= 'a' && c <= 'z') {
                sb.append(KEYS.charAt(c - 'a'));
            } else if (c == '\u00fc') {
                sb.append('8');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
