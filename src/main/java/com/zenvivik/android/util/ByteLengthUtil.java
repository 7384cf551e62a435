/*
 * Counts the bytes that an Editable's text takes in GBK encoding. If that charset is unavailable,
 * it estimates two bytes for each char at or above U+0080 and one for each char below it.
 */
package com.zenvivik.android.util;

import android.text.Editable;

import java.io.UnsupportedEncodingException;

public class ByteLengthUtil {

    /**
     * 计算GBK编码下字节数
     */
    public static int getGbkLength(Editable editable){
            int length;
            String str = editable.toString();
            try {
                length = str.getBytes("GBK").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                length = 0;
                char[] chars = str.toCharArray();
                // Each branch below except the last covers only chars at or above U+0080, so "a"
                // plus one Chinese character counts 1 + 2 = 3.
                for (int i = 0; i < chars.length; i++) {
                    if ( chars[i] >= '\u2E80' && chars[i] <= '\uFE4F' )
                        length += 2;        //中日韩文字
                    else if( chars[i] >= '\uA13F' && chars[i] <= '\uAA40' )
                        length += 2;        //彝文等
                    else if( chars[i] >= '\u0080') {
                        length += 2;        //拉丁语系
                    }
                    else
                        length += 1;        //数字、符号、字母
                }
            }
            return length;
    }
}
