/*
 * Colours in the target text every case-insensitive occurrence of each single character of a key,
 * then sets the result on a TextView.
 */
package com.zenvivik.android.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.zenvivik.android.R;

public class HighlightUtil {

    public static void highlightKeyword(Context context, TextView view, String target, String key) {
        SpannableStringBuilder builder = new SpannableStringBuilder(target);
        for(int j = 0; j < key.length(); j++) {
            String k = key.substring(j, j+1);
            // The presence check is case-sensitive, but the spans are placed by upper-case
            // matching: for key "a" and target "Abab", "a" is found, and both "A" at 0 and "a" at
            // 2 get coloured.
            if (target.indexOf(k) != -1) {
                int start = target.toUpperCase().indexOf(k.toUpperCase());
                int end = start + k.length();
                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue_button_normal)), start, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                // After the first match, the loop colours at most 99 more occurrences of the same
                // character.
                for(int m = 0; m < 99; m++) {
                    try {
                        start = target.toUpperCase().indexOf(k.toUpperCase(), start + 1);
                        if (start != -1) {
                            end = start + k.length();
                            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue_button_normal)),
                                    start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        } else break;
                    } catch(Exception e){
                        break;
                    }
                }
            }
        }
        view.setText(builder);
    }
}
