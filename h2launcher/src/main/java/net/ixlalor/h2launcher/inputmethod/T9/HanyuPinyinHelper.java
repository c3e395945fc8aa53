package net.ixlalor.h2launcher.inputmethod.T9;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hands the pinyin of a Chinese character on to pinyin4j: lower case, no tones, "ü" written "v"
 * (as on a keypad). Readings are kept per character, since names repeat characters a lot.
 */
public class HanyuPinyinHelper {
    private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();
    private final HashMap<Character, String[]> mCache = new HashMap<>();

    public HanyuPinyinHelper(Context context) {
        mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * The distinct readings of c, or an empty array if c is not a Chinese character that pinyin4j
     * knows.
     */
    public synchronized String[] getHanyuPinyins(char c) {
        String[] pinyins = mCache.get(c);
        if (pinyins != null) {
            return pinyins;
        }
        List<String> list = new ArrayList<>();
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
            if (readings != null) {
                for (String reading : readings) {
                    if (reading != null && !reading.isEmpty() && !list.contains(reading)) {
                        list.add(reading);
                    }
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // The format above is a valid combination; nothing to match then.
        }
        pinyins = list.toArray(new String[0]);
        mCache.put(c, pinyins);
        return pinyins;
    }
}
