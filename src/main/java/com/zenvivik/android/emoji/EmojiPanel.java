package com.zenvivik.android.emoji;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.zenvivik.android.richedittext.RichEditText;

/**
 * Lets the emoji panel and the soft keyboard take turns under a rich editor. The trigger switches
 * between them and shows the icon of the other one; a tap on the editor brings the keyboard back.
 * Built with builder(activity).setPanel(..).setTrigger(..).setEditText(..).setIcons(..).build().
 */
public class EmojiPanel {
    private Activity activity;
    private View panel;
    private View trigger;
    private RichEditText editText;
    private ImageView emojiIcon;
    private ImageView keyboardIcon;

    public static EmojiPanel builder(Activity activity) {
        EmojiPanel emojiPanel = new EmojiPanel();
        emojiPanel.activity = activity;
        return emojiPanel;
    }

    public EmojiPanel setPanel(View panel) {
        this.panel = panel;
        return this;
    }

    public EmojiPanel setTrigger(View trigger) {
        this.trigger = trigger;
        return this;
    }

    public EmojiPanel setEditText(RichEditText editText) {
        this.editText = editText;
        return this;
    }

    public EmojiPanel setIcons(ImageView emojiIcon, ImageView keyboardIcon) {
        this.emojiIcon = emojiIcon;
        this.keyboardIcon = keyboardIcon;
        return this;
    }

    public EmojiPanel build() {
        trigger.setOnClickListener(v -> toggleIcons(emojiIcon, keyboardIcon));
        editText.setOnClickListener(v -> {
            if (panel.getVisibility() == View.VISIBLE)
                toggleIcons(emojiIcon, keyboardIcon);
        });
        panel.setVisibility(View.GONE);
        emojiIcon.setVisibility(View.VISIBLE);
        keyboardIcon.setVisibility(View.GONE);
        return this;
    }

    public void toggleIcons(ImageView emojiIcon, ImageView keyboardIcon) {
        boolean open = panel.getVisibility() != View.VISIBLE;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (open) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } else {
            editText.requestFocus();
            imm.showSoftInput(editText, 0);
        }
        panel.setVisibility(open ? View.VISIBLE : View.GONE);
        emojiIcon.setVisibility(open ? View.GONE : View.VISIBLE);
        keyboardIcon.setVisibility(open ? View.VISIBLE : View.GONE);
    }
}
