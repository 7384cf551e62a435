/*
 * Builds an upper-case, toneless pinyin key from a string, one char at a time.
 */
package com.zenvivik.android.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

    public static String toPinyin(String src) {

        HanyuPinyinOutputFormat pFormat = new HanyuPinyinOutputFormat();
        pFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        pFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        StringBuilder sb = new StringBuilder();
        char[] arr = src.toCharArray();

        for (char c: arr) {
            // Whitespace is dropped entirely.
            if (Character.isWhitespace(c)) continue;

            // A CJK char in U+4E00 to U+9FA5 maps to its first reading; a null or empty result
            // appends "#", and a format error appends the empty placeholder.
            if (Character.toString(c).matches("[\\u4E00-\\u9FA5]+")) {
                String[] ss = {""};
                try {
                    ss = PinyinHelper.toHanyuPinyinStringArray(c, pFormat);
                    sb.append(ss != null && ss.length > 0 ? ss[0] : "#");
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                    sb.append(ss[0]);
                }
            } else if (Character.toString(c).matches("^[a-zA-Z]*")) {
                sb.append(c);
            } else {
                sb.append("#");
            }

        }
        return sb.toString();
    }
}
