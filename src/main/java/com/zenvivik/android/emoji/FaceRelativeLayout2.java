package com.zenvivik.android.emoji;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.ViewListPagerAdapter;
import com.zenvivik.android.richedittext.RichEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji area of the rich editor: fills its ll_facechoose panel with one page of keys per emoji
 * group. EmojiPanel shows and hides that panel.
 */
public class FaceRelativeLayout2 extends RelativeLayout implements AdapterView.OnItemClickListener {
    private RichEditText editText;

    public FaceRelativeLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditText(RichEditText editText) {
        this.editText = editText;
        EmojiParser parser = EmojiParser.getInstance();
        if (parser.emojiLists.size() == 0)
            parser.load(getContext());
        ArrayList<View> pages = new ArrayList<View>();
        for (List<EmojiItem> group : parser.emojiLists) {
            GridView grid = new GridView(getContext());
            grid.setNumColumns(7);
            grid.setAdapter(new EmojiAdapter(getContext(), group));
            grid.setOnItemClickListener(this);
            pages.add(grid);
        }
        ViewPager pager = new ViewPager(getContext());
        pager.setAdapter(new ViewListPagerAdapter(pages));
        ((ViewGroup) findViewById(R.id.ll_facechoose)).addView(pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EmojiItem item = (EmojiItem) parent.getItemAtPosition(position);
        Editable text = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (item.getCharacter().length() > 0) {
            text.replace(start, end, item.getCharacter());
        } else {
            // The delete key removes the selection, or else the character before the cursor
            if (start == end && start > 0)
                start -= Character.charCount(Character.codePointBefore(text, start));
            text.delete(start, end);
        }
    }
}
