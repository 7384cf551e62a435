package com.zenvivik.android.richedittext;

import android.text.style.StyleSpan;

/**
 * SpanToggle for one Typeface style (BOLD or ITALIC).
 */
public class StyleToggle extends SpanToggle<StyleSpan> {
    private final int style;

    public StyleToggle(int style) {
        super(StyleSpan.class);
        this.style = style;
    }

    @Override
    protected boolean matches(Object span) {
        return super.matches(span) && ((StyleSpan) span).getStyle() == style;
    }
}
