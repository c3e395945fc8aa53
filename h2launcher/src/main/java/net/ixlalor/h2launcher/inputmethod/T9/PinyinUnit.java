package net.ixlalor.h2launcher.inputmethod.T9;

import java.util.ArrayList;
import java.util.List;

/**
 * One matchable piece of a name: a single Chinese character with its pinyin readings, or a run
 * of other characters (one word of letters, or one run of digits) with its lower-case text.
 * {@link #getStart()} is the index of the piece in the name it was cut from.
 */
public class PinyinUnit {
    private final boolean mPinyin;
    private final int mStart;
    private final String mText;
    /** Readings for a Chinese character (several for a polyphone), else the lower-case text. */
    private final List<String> mSpellings = new ArrayList<>();
    /** The keypad digits of each entry of mSpellings, in the same order. */
    private final List<String> mDigits = new ArrayList<>();

    PinyinUnit(boolean pinyin, int start, String text) {
        mPinyin = pinyin;
        mStart = start;
        mText = text;
    }

    void addSpelling(String spelling) {
        if (spelling == null || spelling.isEmpty() || mSpellings.contains(spelling)) {
            return;
        }
        mSpellings.add(spelling);
        mDigits.add(T9MatchPinyinUnits.toDigits(spelling));
    }

    /** True if this unit is a Chinese character matched by its pinyin. */
    public boolean isPinyin() {
        return mPinyin;
    }

    public int getStart() {
        return mStart;
    }

    /** The characters of the name this unit stands for. */
    public String getText() {
        return mText;
    }

    List<String> getDigits() {
        return mDigits;
    }

    @Override
    public String toString() {
        return mText + mSpellings;
    }
}
