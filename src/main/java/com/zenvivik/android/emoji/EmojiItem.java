package com.zenvivik.android.emoji;

/**
 * One key of the emoji panel: the text it types and its drawable, 0 when the text itself is drawn.
 */
public class EmojiItem {
    private final int resId;
    private final String character;

    public EmojiItem(int resId, String character) {
        this.resId = resId;
        this.character = character;
    }

    public int getResId() {
        return resId;
    }

    public String getCharacter() {
        return character;
    }
}
