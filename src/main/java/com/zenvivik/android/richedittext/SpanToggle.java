package com.zenvivik.android.richedittext;

import android.text.Editable;
import android.text.style.CharacterStyle;

/**
 * Tells whether one kind of span covers the whole selection of a RichEditText or, with nothing
 * selected, whether text typed at the cursor gets it.
 */
public class SpanToggle<S extends CharacterStyle> {
    private final Class<S> type;

    public SpanToggle(Class<S> type) {
        this.type = type;
    }

    protected boolean matches(Object span) {
        return type.isInstance(span);
    }

    public boolean isApplied(RichEditText editText) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start == end) {
            for (CharacterStyle span : editText.typingSpans())
                if (matches(span))
                    return true;
            return false;
        }
        Editable text = editText.getText();
        for (int i = start; i < end; i++) {
            boolean covered = false;
            for (S span : text.getSpans(i, i + 1, type))
                covered |= matches(span);
            if (!covered)
                return false;
        }
        return true;
    }
}
