/*
 * Turns a string into pinyin one character at a time through pinyin4j, using one shared instance
 * whose output format is set once in the constructor.
 */
package com.wk.mobilesign.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * A name's pinyin (lower case, no tones), for sorting file names; other characters stay as they are.
 */
public class HanziToPinyinUtils {
    private static final HanziToPinyinUtils instance = new HanziToPinyinUtils();
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private HanziToPinyinUtils() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static HanziToPinyinUtils getInstance() {
        return instance;
    }

    public String getPinyin(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            String[] py = null;
            try {
                // A character with several readings gives only its first; null, an empty array or
                // an ignored exception keeps the character itself, so "文件A.pdf" becomes
                // "wenjianA.pdf".
                py = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception ignored) {
            }
            sb.append(py != null && py.length > 0 ? py[0] : String.valueOf(c));
        }
        return sb.toString();
    }
}
