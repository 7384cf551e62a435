package com.zenvivik.android.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji are plain Unicode characters in the text. The panel offers the 60 faces from U+1F600 in
 * pages of 20 plus a delete key, and parse() draws every emoji of a text at a given size.
 */
public class EmojiParser {
    private static final EmojiParser instance = new EmojiParser();
    private static final int PAGE_SIZE = 20;

    /** Panel pages, filled by load(). */
    public List<List<EmojiItem>> emojiLists = new ArrayList<List<EmojiItem>>();

    public static EmojiParser getInstance() {
        return instance;
    }

    public void load(Context context) {
        for (int i = 0; i < 3 * PAGE_SIZE; i += PAGE_SIZE) {
            List<EmojiItem> page = new ArrayList<EmojiItem>();
            for (int k = 0; k < PAGE_SIZE; k++) {
                page.add(new EmojiItem(0, new String(Character.toChars(0x1F600 + i + k))));
            }
            page.add(new EmojiItem(R.drawable.face_del_icon, ""));
            emojiLists.add(page);
        }
    }

    /**
     * Spans each emoji of text (with a following variation selector) with its character drawn
     * sizeDp high; align is an ImageSpan alignment (0 bottom, 1 baseline).
     */
    public SpannableString parse(Context context, CharSequence text, int sizeDp, int align) {
        SpannableString s = new SpannableString(text);
        int size = ActivityNavigator.dpToPx(context, sizeDp);
        for (int i = 0; i < s.length(); ) {
            int cp = Character.codePointAt(s, i);
            int end = i + Character.charCount(cp);
            if (cp >= 0x1F300 && cp <= 0x1FAFF || cp >= 0x2600 && cp <= 0x27BF) {
                if (end < s.length() && s.charAt(end) == '\uFE0F') end++;
                s.setSpan(new ImageSpan(new EmojiDrawable(s.subSequence(i, end).toString(), size), align),
                        i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = end;
        }
        return s;
    }

    /** The drawable of an emoji key is its character, so resId is not needed. */
    public SpannableString createFaceSpan(Context context, int resId, String character) {
        return parse(context, character, 20, DynamicDrawableSpan.ALIGN_BOTTOM);
    }

    /** Draws one emoji character in a square of the given size. */
    private static class EmojiDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String text;

        EmojiDrawable(String text, int size) {
            this.text = text;
            paint.setTextSize(size * 0.85f);
            paint.setTextAlign(Paint.Align.CENTER);
            setBounds(0, 0, size, size);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawText(text, getBounds().exactCenterX(), getBounds().bottom - paint.descent(), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
