package com.zenvivik.android.richedittext;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * EditText with bold, italic and underline, kept as the spans Html reads and writes. A style
 * switched on covers the selection and what is typed next; moving the cursor takes the styles of
 * the character before it.
 */
public class RichEditText extends EditText {
    public static final int BOLD = Typeface.BOLD;
    public static final int ITALIC = Typeface.ITALIC;
    public static final int UNDERLINE = 4;
    private static final int[] STYLES = {BOLD, ITALIC, UNDERLINE};
    private int typingStyles;
    private boolean settingText;

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpanEnabled(int style, boolean enabled) {
        typingStyles = enabled ? typingStyles | style : typingStyles & ~style;
        if (getSelectionStart() < getSelectionEnd())
            setStyle(getText(), style, getSelectionStart(), getSelectionEnd(), enabled);
    }

    /** A span of each style that typed text gets now. */
    List<CharacterStyle> typingSpans() {
        List<CharacterStyle> spans = new ArrayList<CharacterStyle>();
        for (int style : STYLES)
            if ((typingStyles & style) != 0)
                spans.add(style == UNDERLINE ? new UnderlineSpan() : new StyleSpan(style));
        return spans;
    }

    private static boolean isStyle(Object span, int style) {
        return style == UNDERLINE ? span instanceof UnderlineSpan
                : span instanceof StyleSpan && ((StyleSpan) span).getStyle() == style;
    }

    /** Puts style on start..end, joined with touching spans of it, or takes it off there. */
    private static void setStyle(Editable text, int style, int start, int end, boolean on) {
        int from = on ? Math.max(0, start - 1) : start;
        int to = on ? Math.min(text.length(), end + 1) : end;
        for (CharacterStyle span : text.getSpans(from, to, CharacterStyle.class)) {
            if (!isStyle(span, style))
                continue;
            int s = text.getSpanStart(span);
            int e = text.getSpanEnd(span);
            text.removeSpan(span);
            if (on) {
                start = Math.min(start, s);
                end = Math.max(end, e);
            } else {
                if (s < start)
                    text.setSpan(span, s, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (e > end)
                    text.setSpan(style == UNDERLINE ? new UnderlineSpan() : new StyleSpan(style), end, e,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (on)
            text.setSpan(style == UNDERLINE ? new UnderlineSpan() : new StyleSpan(style), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Text set as a whole keeps its own spans
        settingText = true;
        super.setText(text, type);
        settingText = false;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        Editable editable = getEditableText();
        if (settingText || lengthAfter == 0 || editable == null)
            return;
        for (int style : STYLES)
            setStyle(editable, style, start, start + lengthAfter, (typingStyles & style) != 0);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        Editable editable = getEditableText();
        typingStyles = 0;
        if (editable == null || selStart <= 0)
            return;
        for (CharacterStyle span : editable.getSpans(selStart - 1, selStart, CharacterStyle.class))
            for (int style : STYLES)
                if (isStyle(span, style))
                    typingStyles |= style;
    }
}
