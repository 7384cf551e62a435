package com.zenvivik.android.util;

import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats input while it is typed.
 */
public class InputFormatter {

    /**
     * Called from onTextChanged: spaces the number as "138 0000 0000" and keeps the cursor after
     * the same digit. The watcher is taken off while the text is replaced.
     */
    public static void formatPhoneNumber(CharSequence s, int start, int before, int count, EditText edit, TextWatcher watcher) {
        String digits = s.toString().replace(" ", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i == 3 || i == 7) {
                sb.append(' ');
            }
            sb.append(digits.charAt(i));
        }
        String formatted = sb.toString();
        if (formatted.equals(s.toString())) {
            return;
        }
        int typed = s.subSequence(0, Math.min(start + count, s.length())).toString().replace(" ", "").length();
        int cursor = typed + (typed > 3 ? 1 : 0) + (typed > 7 ? 1 : 0);
        edit.removeTextChangedListener(watcher);
        edit.setText(formatted);
        edit.setSelection(Math.min(cursor, formatted.length()));
        edit.addTextChangedListener(watcher);
    }
}
