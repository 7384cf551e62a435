package com.zenvivik.android.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps only letters, digits and Chinese characters of what is typed.
 */
public class TextInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String typed = source.subSequence(start, end).toString();
        String kept = typed.replaceAll("[^a-zA-Z0-9\u4E00-\u9FA5]", "");
        return kept.equals(typed) ? null : kept;
    }
}
